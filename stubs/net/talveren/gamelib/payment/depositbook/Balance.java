// Replacement of the maker's payment library, which cannot be had: the balance of the deposit
// book, {"entry":{"balance":..}}.
package net.talveren.gamelib.payment.depositbook;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class Balance extends JsonModel {

    Balance(Map<String, ?> fields) {
        super(fields);
    }
}
