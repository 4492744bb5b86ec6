/*
 * Drives the payment bridge's account migration as the Unity game does, moving a user between two
 * simulated devices and checking each result by the last message Unity got under that call's name.
 * Each test calls newDevice() once per device. That call resets the bridge singletons through
 * UnityGame.start and initializes a fresh bridge. So once the second device starts, the old bridge
 * object is gone, and the new device can only find the owner through what the first one
 * registered: a code and password, a user account, or a third-party binding. Failures are checked
 * by their code alone.
 */
package net.talveren.gamelib.ggllibraryunity;

import static net.talveren.gamelib.ggllibraryunity.UnityGame.data;
import static net.talveren.gamelib.ggllibraryunity.UnityGame.failureCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /** Starts the game afresh, as on a new device, and gives the bridge initialized there. */
    private static UnityPluginPayment newDevice() throws Exception {
        // start() nulls both bridge singletons and clears the log, so instance() below builds a
        // new bridge and messages from the previous device no longer count.
        Activity activity = UnityGame.start();
        // Every device gets the same app id, client id and empty option map, yet each ends up with
        // its own uuid, as the first test asserts.
        UnityPluginPayment.instance().initializePayment(activity, "1234", "client-1", new HashMap<>());
        return UnityPluginPayment.instance();
    }

    @Test
    public void movesTheUserToANewDeviceByCode() throws Exception {
        UnityPluginPayment oldDevice = newDevice();
        String owner = oldDevice.getUuid();
        // The code is requested with 30 here. migrationCodeRules shows that 0 is refused with
        // 1001, and that a code requested with 2 stops verifying once the clock moves three days.
        oldDevice.requestMigrationCode(30);
        // The code is read from the success data before the device is replaced; together with the
        // password it is all the new device is given.
        String code = data("requestMigrationCode").getString("migration_code");
        oldDevice.registerMigrationPassword("pass-1");
        // A success without a data object: data() returns null because it reads the payload with
        // optJSONObject.
        assertEquals(null, data("registerMigrationPassword"));

        UnityPluginPayment device = newDevice();
        assertNotEquals(owner, device.getUuid());
        // A wrong password on a real code fails with 2003, which differs from an unknown code,
        // which gives 2002 in migrationCodeRules.
        device.verifyMigrationCode(code, "pass-2");
        assertEquals(2003, failureCode("verifyMigrationCode"));
        device.verifyMigrationCode(code, "pass-1");
        // The verified data carries the owner's uuid and is handed back whole, as JSON text, to
        // requestMigration.
        JSONObject verified = data("verifyMigrationCode");
        assertEquals(owner, verified.getString("uuid"));

        // Migrating switches this device to the owner's uuid and makes isDeviceChanged true.
        device.requestMigration(verified.toString());
        assertEquals(null, data("requestMigration"));
        assertEquals(owner, device.getUuid());
        assertTrue(device.isDeviceChanged());

        // Replaying the same verified data after it has been used fails with 2002, while text that
        // does not parse as JSON fails with code 0.
        device.requestMigration(verified.toString());
        assertEquals(2002, failureCode("requestMigration"));
        device.requestMigration("{not json");
        assertEquals(0, failureCode("requestMigration"));
    }

    /** The payment library is instrumented so that its clock is the one the test advances. */
    @Test
    @Config(instrumentedPackages = "net.talveren.gamelib.payment")
    public void migrationCodeRules() throws Exception {
        // On a fresh device with nothing registered, registering a password fails with 2002.
        // Requesting a code with 0 fails with 1001, and an unknown code fails to verify with 2002.
        UnityPluginPayment device = newDevice();
        device.registerMigrationPassword("pass-1");
        assertEquals(2002, failureCode("registerMigrationPassword"));
        device.requestMigrationCode(0);
        assertEquals(1001, failureCode("requestMigrationCode"));
        device.verifyMigrationCode("NO-SUCH-CODE", "pass-1");
        assertEquals(2002, failureCode("verifyMigrationCode"));

        // Two requests give two different codes. Verifying the first with an empty password, while
        // no password is registered, fails with 2002.
        device.requestMigrationCode(30);
        String first = data("requestMigrationCode").getString("migration_code");
        device.requestMigrationCode(30);
        assertNotEquals(first, data("requestMigrationCode").getString("migration_code"));
        device.verifyMigrationCode(first, "");
        assertEquals(2002, failureCode("verifyMigrationCode"));

        // Once a password is registered, a fresh code rejects the empty password with 2003 and
        // accepts the right one.
        device.requestMigrationCode(2);
        String code = data("requestMigrationCode").getString("migration_code");
        device.registerMigrationPassword("pass-1");
        device.verifyMigrationCode(code, "");
        assertEquals(2003, failureCode("verifyMigrationCode"));
        device.verifyMigrationCode(code, "pass-1");
        String verified = data("verifyMigrationCode").toString();
        // The clock jump reaches the library only because of the instrumented package. Three days
        // on, the same code fails with 2003, and so does requestMigration with data verified
        // before the jump, which leaves the device unchanged.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        device.verifyMigrationCode(code, "pass-1");
        assertEquals(2003, failureCode("verifyMigrationCode"));
        device.requestMigration(verified);
        assertEquals(2003, failureCode("requestMigration"));
        assertFalse(device.isDeviceChanged());
    }

    @Test
    public void movesTheUserByUserAccount() throws Exception {
        UnityPluginPayment oldDevice = newDevice();
        String owner = oldDevice.getUuid();
        // The account is registered as an id plus a second string. The new device finds the owner
        // only when both match; a different second string fails with 2002.
        oldDevice.registerMigrationUserAccount("user-1", "USER-1-EN");
        assertEquals(null, data("registerMigrationUserAccount"));

        UnityPluginPayment device = newDevice();
        device.verifyMigrationUserAccount("user-1", "USER-1-EN");
        assertEquals(owner, data("verifyMigrationUserAccount").getString("uuid"));
        device.verifyMigrationUserAccount("user-1", "USER-2-EN");
        assertEquals(2002, failureCode("verifyMigrationUserAccount"));

        // Robolectric's AccountManager shadow holds the accounts, and getGoogleAccountNames
        // returns the name of the one com.google account added here.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("a@example.com", "com.google"));
        assertArrayEquals(new String[] {"a@example.com"}, device.getGoogleAccountNames());
    }

    @Test
    public void bindsThirdPartyAccounts() throws Exception {
        UnityPluginPayment oldDevice = newDevice();
        String owner = oldDevice.getUuid();
        // The binding is provider 2 with format email; requestMigration3rdPartyUserAccount lists
        // it back with the same provider and format.
        oldDevice.registerMigration3rdPartyUserAccount(2, "email", "authz-a");
        oldDevice.requestMigration3rdPartyUserAccount();
        JSONArray accounts = data("requestMigration3rdPartyUserAccount").getJSONArray("accounts");
        assertEquals(1, accounts.length());
        assertEquals(2, accounts.getJSONObject(0).getInt("provider"));
        assertEquals("email", accounts.getJSONObject(0).getString("format"));

        UnityPluginPayment device = newDevice();
        device.verifyMigration3rdPartyUserAccount(2, "email", "authz-a");
        assertEquals(owner, data("verifyMigration3rdPartyUserAccount").getString("uuid"));
        // Clearing reports the uuid it cleared as cleared_uuid, and afterwards the same binding
        // fails to verify with 2002.
        device.clearMigration3rdPartyUserAccount(2, "email", "authz-a");
        assertEquals(owner, data("clearMigration3rdPartyUserAccount").getString("cleared_uuid"));
        device.verifyMigration3rdPartyUserAccount(2, "email", "authz-a");
        assertEquals(2002, failureCode("verifyMigration3rdPartyUserAccount"));

        // Unregistering provider 2 succeeds once with no data and fails with 2002 the second time,
        // after which this device's account list is empty.
        device.registerMigration3rdPartyUserAccount(2, "email", "authz-b");
        device.unregisterMigration3rdPartyUserAccount(2);
        assertEquals(null, data("unregisterMigration3rdPartyUserAccount"));
        device.unregisterMigration3rdPartyUserAccount(2);
        assertEquals(2002, failureCode("unregisterMigration3rdPartyUserAccount"));
        device.requestMigration3rdPartyUserAccount();
        assertEquals(0, data("requestMigration3rdPartyUserAccount").getJSONArray("accounts").length());
    }
}
