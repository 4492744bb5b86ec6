// Replacement of the maker's payment library, which cannot be had: the result of every call,
// given before the call returns.
package net.talveren.gamelib.payment;

public interface PaymentListener<T> {

    void onSuccess(T response);

    void onError(int code, String description);
}
