// Replacement of the maker's moderation library, which cannot be had: a user id registered for
// an application id, {"x_uid":..,"x_app_id":..}.
package net.talveren.gamelib.moderation;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class Xuid extends JsonModel {

	Xuid(String userId, String applicationId) {
		super(Map.of("x_uid", userId, "x_app_id", applicationId));
	}

	public String getUserId() {
		return mJson.optString("x_uid");
	}

	public String getApplicationId() {
		return mJson.optString("x_app_id");
	}
}
