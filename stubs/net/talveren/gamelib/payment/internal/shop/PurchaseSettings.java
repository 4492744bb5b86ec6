// Replacement of the maker's payment library, which cannot be had: the shop's debug switches,
// in force for the process until they are set again.
package net.talveren.gamelib.payment.internal.shop;

public class PurchaseSettings {

    public static boolean sForceFailPurchaseCommit = false;
    public static boolean sSkipConsumePurchase = false;
    public static boolean sPrioritizeGameLibProductList = false;
}
