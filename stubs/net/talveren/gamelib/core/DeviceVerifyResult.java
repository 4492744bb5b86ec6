// Replacement of the maker's game library SDK (core), which cannot be had: the device check,
// read from the device's own facts. SafetyNetResult.attest is a stand-in for Google's SafetyNet
// attestation service, which attests from the same local facts.
package net.talveren.gamelib.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceVerifyResult extends JsonModel {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/su", "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};

    private DeviceVerifyResult(Map<String, ?> fields) {
        super(fields);
    }

    public static boolean isDeviceCompromised() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public static DeviceVerifyResult of(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = new PackageInfo();
        }
        String installer = packageManager.getInstallerPackageName(packageName);
        boolean compromised = isDeviceCompromised();
        boolean emulator = Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
        boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        Map<String, Object> facts = new HashMap<>();
        facts.put("verify_result_code", (compromised ? 1 : 0) | (emulator ? 2 : 0) | (debug ? 4 : 0));
        facts.put("compromised", compromised);
        facts.put("emulator", emulator);
        facts.put("debug", debug);
        facts.put("installer", installer == null ? "" : installer);
        facts.put("package_name", packageName);
        facts.put("app_version", packageInfo.versionName == null ? "" : packageInfo.versionName);
        facts.put("os_version", Build.VERSION.RELEASE);
        facts.put("sf_entry", SafetyNetResult.attest(context, packageInfo, compromised));
        return new DeviceVerifyResult(facts);
    }

    public int getVerifyResultCode() {
        return mJson.optInt("verify_result_code");
    }

    public boolean isCompromised() {
        return mJson.optBoolean("compromised");
    }

    public boolean isEmulator() {
        return mJson.optBoolean("emulator");
    }

    public boolean isDebug() {
        return mJson.optBoolean("debug");
    }

    public String getInstaller() {
        return mJson.optString("installer");
    }

    public String getPackageName() {
        return mJson.optString("package_name");
    }

    public String getAppVersion() {
        return mJson.optString("app_version");
    }

    public String getOsVersion() {
        return mJson.optString("os_version");
    }

    public SafetyNetResult getSafetyNetResult() {
        return new SafetyNetResult(mJson.optJSONObject("sf_entry"));
    }

    public static class SafetyNetResult extends JsonModel {

        private SafetyNetResult(JSONObject json) {
            super(json);
        }

        private static Map<String, Object> attest(Context context, PackageInfo packageInfo, boolean compromised) {
            String certificateDigest = "";
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                certificateDigest = Digests.sha256(packageInfo.signatures[0].toByteArray());
            }
            String apkDigest = "";
            String apkPath = context.getApplicationInfo().sourceDir;
            if (apkPath != null && new File(apkPath).isFile()) {
                try {
                    apkDigest = Digests.sha256(Files.readAllBytes(new File(apkPath).toPath()));
                } catch (IOException e) {
                    // an APK that cannot be read has no digest, as one that does not exist
                }
            }
            Map<String, Object> attestation = new HashMap<>();
            attestation.put("verify_result_code", compromised ? 1 : 0);
            attestation.put("apk_package_name", context.getPackageName());
            attestation.put("apk_certificate_digest", certificateDigest);
            attestation.put("apk_digest", apkDigest);
            attestation.put("cts_profile_match", !compromised);
            attestation.put("basic_integrity", !compromised);
            return attestation;
        }

        public int getVerifyResultCode() {
            return mJson.optInt("verify_result_code");
        }

        public String getApkPackageName() {
            return mJson.optString("apk_package_name");
        }

        public String getApkCertificateDigest() {
            return mJson.optString("apk_certificate_digest");
        }

        public String getApkDigest() {
            return mJson.optString("apk_digest");
        }

        public boolean isCtsProfileMatch() {
            return mJson.optBoolean("cts_profile_match");
        }

        public boolean isBasicIntegrity() {
            return mJson.optBoolean("basic_integrity");
        }
    }
}
