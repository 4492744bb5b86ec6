// Replacement of the maker's game library SDK (core.migration), which cannot be had: the
// third-party accounts bound to a user, {"accounts":[{"provider":..,"format":..}]}.
package net.talveren.gamelib.core.migration;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class ThirdPartyAccountList extends JsonModel {

    public ThirdPartyAccountList(Map<String, ?> fields) {
        super(fields);
    }
}
