// Replacement of the maker's payment library, which cannot be had: the purchase alert for one
// product, from this month's total, the threshold and the product's price.
package net.talveren.gamelib.payment.shop;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class PurchaseAlert extends JsonModel {

    PurchaseAlert(int totalAmount, PurchaseAlertSetting setting, int price) {
        super(Map.of("total_amount", totalAmount, "threshold_amount", setting.getThresholdAmount(), "price", price,
                "purchase_alert", setting.isPurchaseAlert(),
                "display_alert", setting.isPurchaseAlert() && totalAmount + price > setting.getThresholdAmount()));
    }

    public int getTotalAmount() {
        return mJson.optInt("total_amount");
    }

    public double getThresholdAmount() {
        return mJson.optDouble("threshold_amount");
    }

    public int getPrice() {
        return mJson.optInt("price");
    }

    public boolean isPurchaseAlert() {
        return mJson.optBoolean("purchase_alert");
    }

    public boolean isDisplayAlert() {
        return mJson.optBoolean("display_alert");
    }
}
