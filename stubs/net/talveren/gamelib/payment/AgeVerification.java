// Replacement of the maker's payment library, which cannot be had: the registered age,
// {"entry":{"age":..,"agreement":..}}.
package net.talveren.gamelib.payment;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class AgeVerification extends JsonModel {

    AgeVerification(boolean age, String agreement) {
        super(Map.of("entry", Map.of("age", age, "agreement", agreement)));
    }
}
