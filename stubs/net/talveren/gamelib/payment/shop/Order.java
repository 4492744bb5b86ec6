// Replacement of the maker's payment library, which cannot be had: an order for one product,
// {"purchase_id":..,"product_id":..,"price":..}.
package net.talveren.gamelib.payment.shop;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Order extends JsonModel {

    public Order(String json) throws JSONException {
        super(new JSONObject(json));
    }

    Order(Map<String, ?> fields) {
        super(fields);
    }

    public String getPurchaseId() {
        return mJson.optString("purchase_id");
    }

    String getProductId() {
        return mJson.optString("product_id");
    }
}
