// Replacement of the maker's payment library, which cannot be had: the country of the shop.
package net.talveren.gamelib.payment.shop;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class Country extends JsonModel {

    Country(String countryCode) {
        super(Map.of("country_code", countryCode));
    }

    public String getCountryCode() {
        return mJson.optString("country_code");
    }
}
