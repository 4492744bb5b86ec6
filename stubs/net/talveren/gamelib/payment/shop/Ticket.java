// Replacement of the maker's payment library, which cannot be had: one ticket bought in the
// shop, valid for its days from the purchase.
package net.talveren.gamelib.payment.shop;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.talveren.gamelib.core.JsonModel;

public class Ticket extends JsonModel {

    Ticket(String amenityLabel, long startMillis, int validDays) {
        super(Map.of("amenity_label", amenityLabel, "ticket_start_datetime", format(startMillis),
                "ticket_end_datetime", format(startMillis + TimeUnit.DAYS.toMillis(validDays)),
                "allow_next_purchase", System.currentTimeMillis() >= startMillis + TimeUnit.DAYS.toMillis(validDays),
                "valid_days", validDays));
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    public String getAmenityLabel() {
        return mJson.optString("amenity_label");
    }

    public String getTicketStartDatetime() {
        return mJson.optString("ticket_start_datetime");
    }

    public String getTicketEndDatetime() {
        return mJson.optString("ticket_end_datetime");
    }

    public boolean getAllowNextPurchase() {
        return mJson.optBoolean("allow_next_purchase");
    }

    public int getValidDays() {
        return mJson.optInt("valid_days");
    }
}
