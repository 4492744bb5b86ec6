// Replacement of the maker's payment library, which cannot be had: the products on sale,
// {"entry":{"products":[..]}}.
package net.talveren.gamelib.payment.shop;

import java.util.Map;

import net.talveren.gamelib.core.JsonModel;

public class ProductList extends JsonModel {

    ProductList(Map<String, ?> fields) {
        super(fields);
    }
}
