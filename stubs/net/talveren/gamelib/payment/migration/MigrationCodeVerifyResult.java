// Replacement of the maker's payment library, which cannot be had: a verified migration code
// with the uuid that owns it, {"uuid":..,"migration_code":..}.
package net.talveren.gamelib.payment.migration;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationCodeVerifyResult extends JsonModel {

    public MigrationCodeVerifyResult(String json) throws JSONException {
        super(new JSONObject(json));
    }

    public MigrationCodeVerifyResult(String uuid, String migrationCode) {
        super(Map.of("uuid", uuid, "migration_code", migrationCode));
    }

    public String getMigrationCode() {
        return mJson.optString("migration_code");
    }
}
