// Replacement of the maker's payment library, which cannot be had: a user id registered for an
// app id, {"x_uid":..,"x_app_id":..}.
package net.talveren.gamelib.payment;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class Xuid extends JsonModel {

    Xuid(String xUserId, String appId) {
        super(Map.of("x_uid", xUserId, "x_app_id", appId));
    }
}
