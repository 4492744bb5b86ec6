// Replacement of the maker's payment library, which cannot be had: sign-in, user ids, age,
// migration and device checks. The server side is held in memory for the process, keyed by the
// user's uuid. Sign-in is a stand-in for the maker's sign-in service: any authorization code that
// is not empty signs in.
package net.talveren.gamelib.payment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.talveren.gamelib.core.DeviceVerifyResult;
import net.talveren.gamelib.core.Digests;
import net.talveren.gamelib.core.migration.ThirdPartyAccountList;
import net.talveren.gamelib.payment.migration.MigrationCodeVerifyResult;
import net.talveren.gamelib.payment.migration.MigrationVerifyResult;

import org.json.JSONObject;

public class Payment {

    private static final Map<String, Map<String, Xuid>> sXuids = new HashMap<>();
    private static final Map<String, AgeVerification> sAges = new HashMap<>();
    private static final Map<String, MigrationCode> sMigrationCodes = new HashMap<>();
    private static final Map<List<String>, String> sMigrationUserAccounts = new HashMap<>();
    private static final Map<String, JSONObject> sThirdPartyAccounts = new HashMap<>();
    private static Payment sPayment = null;

    private final Activity mActivity;
    private final String mAppId;
    private final String mClientId;
    private String mUuid = UUID.randomUUID().toString();
    private String mUserToken = null;
    private boolean mDeviceChanged = false;

    private static class MigrationCode {
        final String mOwner;
        final long mExpires;
        String mPassword = null;

        MigrationCode(String owner, long expires) {
            mOwner = owner;
            mExpires = expires;
        }
    }

    private Payment(Activity activity, String appId, String clientId) {
        mActivity = activity;
        mAppId = appId;
        mClientId = clientId;
    }

    public static void initialize(Activity activity, String gameAppId, String clientId, Map<String, String> additionalParameters) {
        sPayment = new Payment(activity, gameAppId, clientId);
    }

    public static Payment getInstance() {
        return sPayment;
    }

    /** The uuid of the signed-in user, or null after failing the listener as not authorized. */
    public static String signedInUuid(PaymentListener<?> listener) {
        if (sPayment == null || !sPayment.isAuthorized()) {
            PaymentError.fail(listener, PaymentError.NOT_AUTHORIZED);
            return null;
        }
        return sPayment.mUuid;
    }

    private static boolean missing(PaymentListener<?> listener, String... fields) {
        for (String field : fields) {
            if (TextUtils.isEmpty(field)) {
                PaymentError.fail(listener, PaymentError.BAD_PARAMETER);
                return true;
            }
        }
        return false;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getAppId() {
        return mAppId;
    }

    public PaymentError getError(int code) {
        return PaymentError.of(code);
    }

    public void authorize(String authzCode, PaymentListener<Void> listener) {
        if (missing(listener, authzCode)) {
            return;
        }
        mUserToken = UUID.randomUUID().toString();
        listener.onSuccess(null);
    }

    public boolean isAuthorized() {
        return mUserToken != null;
    }

    public void resetAuthorization() {
        mUserToken = null;
    }

    public void updateUserToken(PaymentListener<Void> listener) {
        if (signedInUuid(listener) == null) {
            return;
        }
        mUserToken = UUID.randomUUID().toString();
        listener.onSuccess(null);
    }

    public String sign(String data) {
        return Digests.hmacSha256(mClientId, data);
    }

    public void registerXuid(String xUserId, String password, PaymentListener<Void> listener) {
        if (signedInUuid(listener) == null || missing(listener, xUserId, password)) {
            return;
        }
        sXuids.computeIfAbsent(mUuid, uuid -> new HashMap<>()).put(mAppId, new Xuid(xUserId, mAppId));
        listener.onSuccess(null);
    }

    public void queryXuid(PaymentListener<Xuid> listener) {
        queryXuid(mAppId, listener);
    }

    public void queryXuid(int gameAppId, PaymentListener<Xuid> listener) {
        queryXuid(String.valueOf(gameAppId), listener);
    }

    private void queryXuid(String appId, PaymentListener<Xuid> listener) {
        Xuid xuid = sXuids.getOrDefault(mUuid, Map.of()).get(appId);
        if (xuid == null) {
            PaymentError.fail(listener, PaymentError.NOT_FOUND);
            return;
        }
        listener.onSuccess(xuid);
    }

    public void registerAge(boolean age, String agreement, PaymentListener<Void> listener) {
        if (missing(listener, agreement)) {
            return;
        }
        sAges.put(mUuid, new AgeVerification(age, agreement));
        listener.onSuccess(null);
    }

    public void verifyAge(PaymentListener<AgeVerification> listener) {
        AgeVerification ageVerification = sAges.get(mUuid);
        if (ageVerification == null) {
            PaymentError.fail(listener, PaymentError.NOT_FOUND);
            return;
        }
        listener.onSuccess(ageVerification);
    }

    public void requestMigrationCode(int migrationPeriod, PaymentListener<String> listener) {
        if (migrationPeriod <= 0) {
            PaymentError.fail(listener, PaymentError.BAD_PARAMETER);
            return;
        }
        sMigrationCodes.values().removeIf(code -> code.mOwner.equals(mUuid));
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
        sMigrationCodes.put(code, new MigrationCode(mUuid, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(migrationPeriod)));
        listener.onSuccess(code);
    }

    public void registerMigrationPassword(String password, PaymentListener<Void> listener) {
        if (missing(listener, password)) {
            return;
        }
        for (MigrationCode code : sMigrationCodes.values()) {
            if (code.mOwner.equals(mUuid)) {
                code.mPassword = password;
                listener.onSuccess(null);
                return;
            }
        }
        PaymentError.fail(listener, PaymentError.NOT_FOUND);
    }

    public void verifyMigrationCode(String migrationCode, String password, PaymentListener<MigrationCodeVerifyResult> listener) {
        MigrationCode code = validCode(migrationCode, listener);
        if (code == null) {
            return;
        }
        if (code.mPassword == null || !code.mPassword.equals(password)) {
            PaymentError.fail(listener, PaymentError.EXPIRED_OR_WRONG_PASSWORD);
            return;
        }
        listener.onSuccess(new MigrationCodeVerifyResult(code.mOwner, migrationCode));
    }

    public void requestMigration(MigrationCodeVerifyResult result, PaymentListener<Void> listener) {
        MigrationCode code = validCode(result.getMigrationCode(), listener);
        if (code == null) {
            return;
        }
        sMigrationCodes.remove(result.getMigrationCode());
        mUuid = code.mOwner;
        mDeviceChanged = true;
        listener.onSuccess(null);
    }

    private static MigrationCode validCode(String migrationCode, PaymentListener<?> listener) {
        MigrationCode code = sMigrationCodes.get(migrationCode);
        if (code == null) {
            PaymentError.fail(listener, PaymentError.NOT_FOUND);
            return null;
        }
        if (code.mExpires < System.currentTimeMillis()) {
            PaymentError.fail(listener, PaymentError.EXPIRED_OR_WRONG_PASSWORD);
            return null;
        }
        return code;
    }

    public boolean isDeviceChanged() {
        return mDeviceChanged;
    }

    public String[] getGoogleAccountNames() {
        Account[] accounts = AccountManager.get(mActivity).getAccountsByType("com.google");
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    public void registerMigrationUserAccount(String migrationUserId, String migrationUserIdEn, PaymentListener<Void> listener) {
        if (missing(listener, migrationUserId, migrationUserIdEn)) {
            return;
        }
        sMigrationUserAccounts.put(Arrays.asList(migrationUserId, migrationUserIdEn), mUuid);
        listener.onSuccess(null);
    }

    public void verifyMigrationUserAccount(String migrationUserId, String migrationUserIdEn, PaymentListener<MigrationVerifyResult> listener) {
        found(sMigrationUserAccounts.get(Arrays.asList(migrationUserId, migrationUserIdEn)), listener);
    }

    private static void found(String uuid, PaymentListener<MigrationVerifyResult> listener) {
        if (uuid == null) {
            PaymentError.fail(listener, PaymentError.NOT_FOUND);
            return;
        }
        listener.onSuccess(new MigrationVerifyResult(uuid));
    }

    public void register3rdPartyUserAccount(int provider, String format, String authzCode, PaymentListener<Void> listener) {
        if (missing(listener, format, authzCode)) {
            return;
        }
        sThirdPartyAccounts.put(provider + ":" + authzCode,
                new JSONObject(Map.of("uuid", mUuid, "provider", provider, "format", format)));
        listener.onSuccess(null);
    }

    public void request3rdPartyUserAccount(PaymentListener<ThirdPartyAccountList> listener) {
        List<Map<String, Object>> accounts = new ArrayList<>();
        for (JSONObject account : sThirdPartyAccounts.values()) {
            if (account.optString("uuid").equals(mUuid)) {
                accounts.add(Map.of("provider", account.optInt("provider"), "format", account.optString("format")));
            }
        }
        listener.onSuccess(new ThirdPartyAccountList(Map.of("accounts", accounts)));
    }

    public void unregister3rdPartyUserAccount(int provider, PaymentListener<Void> listener) {
        if (!sThirdPartyAccounts.values().removeIf(account -> account.optString("uuid").equals(mUuid)
                && account.optInt("provider") == provider)) {
            PaymentError.fail(listener, PaymentError.NOT_FOUND);
            return;
        }
        listener.onSuccess(null);
    }

    public void clear3rdPartyUserAccount(int provider, String format, String authzCode, PaymentListener<String> listener) {
        JSONObject account = sThirdPartyAccounts.remove(provider + ":" + authzCode);
        if (account == null) {
            PaymentError.fail(listener, PaymentError.NOT_FOUND);
            return;
        }
        listener.onSuccess(account.optString("uuid"));
    }

    public void verify3rdPartyUserAccount(int provider, String format, String authzCode, PaymentListener<MigrationVerifyResult> listener) {
        JSONObject account = sThirdPartyAccounts.get(provider + ":" + authzCode);
        found(account == null ? null : account.optString("uuid"), listener);
    }

    public boolean isDeviceCompromised() {
        return DeviceVerifyResult.isDeviceCompromised();
    }

    public void verifyDevice(String safetyNetNonce, PaymentListener<DeviceVerifyResult> listener) {
        if (missing(listener, safetyNetNonce)) {
            return;
        }
        listener.onSuccess(DeviceVerifyResult.of(mActivity));
    }
}
