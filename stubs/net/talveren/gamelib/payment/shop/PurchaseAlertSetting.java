// Replacement of the maker's payment library, which cannot be had: whether the purchase alert
// is on, and the monthly amount past which it shows.
package net.talveren.gamelib.payment.shop;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class PurchaseAlertSetting extends JsonModel {

    PurchaseAlertSetting(boolean purchaseAlert, double thresholdAmount) {
        super(Map.of("purchase_alert", purchaseAlert, "threshold_amount", thresholdAmount));
    }

    public boolean isPurchaseAlert() {
        return mJson.optBoolean("purchase_alert");
    }

    public double getThresholdAmount() {
        return mJson.optDouble("threshold_amount");
    }
}
