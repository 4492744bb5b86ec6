// Replacement of the maker's payment library, which cannot be had: a page of the purchases, newest
// first, {"entry":{"total":..,"transactions":[..]}}.
package net.talveren.gamelib.payment.depositbook;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class TransactionHistory extends JsonModel {

    TransactionHistory(Map<String, ?> fields) {
        super(fields);
    }
}
