// Replacement of the maker's payment library, which cannot be had: the deposits that expire by a
// date, {"entry":{"total":..,"balances":[..]}}.
package net.talveren.gamelib.payment.depositbook;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class BalanceList extends JsonModel {

    BalanceList(Map<String, ?> fields) {
        super(fields);
    }
}
