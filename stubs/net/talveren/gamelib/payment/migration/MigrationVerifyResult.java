// Replacement of the maker's payment library, which cannot be had: the uuid that a migration
// account is bound to, {"uuid":..}.
package net.talveren.gamelib.payment.migration;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class MigrationVerifyResult extends JsonModel {

    public MigrationVerifyResult(String uuid) {
        super(Map.of("uuid", uuid));
    }
}
