/*
 * Checks the payment bridge apart from shop and migration: sign-in, per-app user ids, age records,
 * HMAC signing, error lookup, device checks, and the inert state before initializePayment.
 * startGame resets the singletons and takes a new bridge without initializing it. Each test
 * therefore calls initialize itself, and doesNothingBeforeInitialize can skip it. Results are read
 * as the last Unity message under each reply's name.
 */
package net.talveren.gamelib.ggllibraryunity;

import static net.talveren.gamelib.ggllibraryunity.UnityGame.data;
import static net.talveren.gamelib.ggllibraryunity.UnityGame.failureCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginPaymentTest {

    private Activity mActivity;
    private UnityPluginPayment mPlugin;

    @Before
    public void startGame() throws Exception {
        mActivity = UnityGame.start();
        // Left uninitialized on purpose; doesNothingBeforeInitialize relies on that.
        mPlugin = UnityPluginPayment.instance();
    }

    private void initialize() {
        mPlugin.initializePayment(mActivity, "1234", "client-1", new HashMap<>());
    }

    @Test
    public void signsInAndOut() throws Exception {
        initialize();
        // Initializing alone leaves the bridge signed out, but the app id given to it is already
        // kept.
        assertFalse(mPlugin.isAuthorized());
        assertEquals("1234", mPlugin.getAppId());

        // authorize answers under payment_initialized with a success that carries no data.
        mPlugin.authorize("authz-1");
        assertNull(data("payment_initialized"));
        assertTrue(mPlugin.isAuthorized());
        mPlugin.updateUserToken();
        assertNull(data("updateUserToken"));

        // After resetAuthorization, updateUserToken fails with 2001.
        mPlugin.resetAuthorization();
        assertFalse(mPlugin.isAuthorized());
        mPlugin.updateUserToken();
        assertEquals(2001, failureCode("updateUserToken"));
    }

    @Test
    public void registersAndQueriesUserIdsPerAppId() throws Exception {
        initialize();
        // registerXuid answers under registerXUserID. It is refused with 2001 before sign-in and
        // with 1001 when the second argument is empty.
        mPlugin.registerXuid("x-user", "secret");
        assertEquals(2001, failureCode("registerXUserID"));

        mPlugin.authorize("authz-1");
        mPlugin.registerXuid("x-user", "");
        assertEquals(1001, failureCode("registerXUserID"));
        mPlugin.registerXuid("x-user", "secret");
        assertNull(data("registerXUserID"));

        // Without an argument, queryXuid uses the current app id and returns it as x_app_id. With
        // 1234 it finds the same user, and with 99 it fails with 2002.
        mPlugin.queryXuid();
        assertEquals("x-user", data("queryXUserId").getString("x_uid"));
        assertEquals("1234", data("queryXUserId").getString("x_app_id"));
        mPlugin.queryXuid(1234);
        assertEquals("x-user", data("queryXUserId").getString("x_uid"));
        mPlugin.queryXuid(99);
        assertEquals(2002, failureCode("queryXUserId"));
    }

    @Test
    public void registersAndVerifiesAge() throws Exception {
        initialize();
        // With nothing registered, verifyAge fails with 2002, and an empty agreement is refused
        // with 1001.
        mPlugin.verifyAge();
        assertEquals(2002, failureCode("verifyAge"));
        mPlugin.registerAge(true, "");
        assertEquals(1001, failureCode("registerAge"));

        mPlugin.registerAge(true, "terms-v2");
        assertNull(data("registerAge"));
        mPlugin.verifyAge();
        JSONObject age = data("verifyAge");
        assertTrue(age.getBoolean("age"));
        assertEquals("terms-v2", age.getString("agreement"));
    }

    @Test
    public void signsWithHmacOfTheClientId() throws Exception {
        initialize();
        // The expected signature is HmacSHA256 keyed by the UTF-8 client id over the UTF-8 text,
        // Base64 without line wrapping. sign must match it exactly.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("client-1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.encodeToString(mac.doFinal("card-1".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        assertEquals(expected, mPlugin.sign("card-1"));
        assertNotEquals(mPlugin.sign("card-1"), mPlugin.sign("card-2"));
    }

    @Test
    public void looksUpTheErrorThatAFailureReported() throws Exception {
        initialize();
        mPlugin.verifyAge();
        // getError takes the code verifyAge just reported and returns JSON text with the code,
        // message and location. A code it does not know still gets a message.
        JSONObject error = new JSONObject(mPlugin.getError(failureCode("verifyAge")));
        assertEquals(2002, error.getInt("error_code"));
        assertEquals("Not found.", error.getString("error_message"));
        assertEquals("server", error.getString("error_location"));

        assertEquals("Unknown error.", new JSONObject(mPlugin.getError(4242)).getString("error_message"));
    }

    @Test
    public void checksTheDevice() throws Exception {
        initialize();
        // With Robolectric's default build tags the device is not compromised, and verifyDevice
        // reports the package name, the OS release and a passing basic_integrity.
        assertFalse(mPlugin.isDeviceCompromised());
        mPlugin.verifyDevice("nonce-1");
        JSONObject device = data("verifyDevice");
        assertEquals(mActivity.getPackageName(), device.getString("bundle_id"));
        assertEquals(android.os.Build.VERSION.RELEASE, device.getString("os_version"));
        assertFalse(device.getBoolean("compromised"));
        assertTrue(device.getJSONObject("sf_entry").getBoolean("basic_integrity"));

        // Adding test-keys to the build tags makes isDeviceCompromised true, sets the lowest bit
        // of verify_result_code and fails cts_profile_match. An empty nonce fails with 1001.
        ShadowBuild.setTags("release-keys,test-keys");
        assertTrue(mPlugin.isDeviceCompromised());
        mPlugin.verifyDevice("nonce-2");
        device = data("verifyDevice");
        assertTrue(device.getBoolean("compromised"));
        assertEquals(1, device.getInt("verify_result_code") & 1);
        assertFalse(device.getJSONObject("sf_entry").getBoolean("cts_profile_match"));

        mPlugin.verifyDevice("");
        assertEquals(1001, failureCode("verifyDevice"));
    }

    @Test
    public void doesNothingBeforeInitialize() {
        // Before initializePayment every call is inert: the getters give null or false, and Unity
        // receives no message at all.
        mPlugin.authorize("authz-1");
        mPlugin.queryXuid();
        mPlugin.requestMigrationCode(30);
        assertNull(mPlugin.getUuid());
        assertNull(mPlugin.sign("card-1"));
        assertNull(mPlugin.getError(1001));
        assertFalse(mPlugin.isAuthorized());
        assertFalse(mPlugin.isDeviceCompromised());
        assertTrue(UnityGame.messages().isEmpty());
    }
}
