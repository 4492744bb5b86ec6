// Replacement of the maker's payment library, which cannot be had: the price paid for the deposits
// not yet expired, {"entry":{"refund_balance":..}}.
package net.talveren.gamelib.payment.depositbook;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class RefundBalance extends JsonModel {

    RefundBalance(Map<String, ?> fields) {
        super(fields);
    }
}
