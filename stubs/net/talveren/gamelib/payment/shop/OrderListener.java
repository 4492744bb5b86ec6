// Replacement of the maker's payment library, which cannot be had: the result of queryOrder,
// which asks for caution when the purchase alert would show.
package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.payment.PaymentListener;

public interface OrderListener extends PaymentListener<Order> {

    void onNeedCautionBeforePurchase(Order response);
}
