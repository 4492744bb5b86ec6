// Replacement of the maker's payment library, which cannot be had: a product of the shop's
// catalogue, as the JSON that queryProductList lists.
package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.core.JsonModel;

import org.json.JSONObject;

public class Product extends JsonModel {

    public Product(JSONObject json) {
        super(json);
    }

    public String getId() {
        return mJson.optString("product_id");
    }
}
