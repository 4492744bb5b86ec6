// Replacement of the maker's payment library, which cannot be had: the shop, selling the
// products of catalogue.json. The server side is held in memory for the process, keyed by the
// user's uuid. The store (Google Play billing) is a stand-in that answers unpaid: submit opens the
// store's purchase screen, and a purchase is paid only when RESULT_OK for REQUEST_CODE is passed
// to handleActivityResult.
package net.talveren.gamelib.payment.shop;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentError;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.depositbook.DepositBook;
import net.talveren.gamelib.payment.internal.shop.PurchaseSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop {

    private static final int REQUEST_CODE = 0x5150;
    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final JSONArray CATALOGUE = loadCatalogue();
    private static final Map<String, Order> sOrders = new HashMap<>();
    private static final Map<String, List<Order>> sUnconsumed = new HashMap<>();
    private static final Map<String, Order> sUnfinished = new HashMap<>();
    private static final Map<String, PurchaseAlertSetting> sPurchaseAlertSettings = new HashMap<>();
    private static Shop sShop = null;

    private Order mPendingOrder = null;
    private String mPendingUuid = null;
    private PaymentListener<Void> mPendingListener = null;

    public static Shop getInstance() {
        if (sShop == null) {
            sShop = new Shop();
        }
        return sShop;
    }

    private static JSONArray loadCatalogue() {
        try (InputStream in = Shop.class.getResourceAsStream("catalogue.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalogue.json cannot be read", e);
        }
    }

    private static JSONObject product(String productId) {
        for (int i = 0; i < CATALOGUE.length(); i++) {
            if (CATALOGUE.optJSONObject(i).optString("product_id").equals(productId)) {
                return CATALOGUE.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject knownProduct(Product product, PaymentListener<?> listener) {
        JSONObject known = product(product.getId());
        if (known == null) {
            PaymentError.fail(listener, PaymentError.NOT_FOUND);
        }
        return known;
    }

    private static int monthTotal(String uuid) {
        SimpleDateFormat month = new SimpleDateFormat("yyyyMM", Locale.US);
        String thisMonth = month.format(new Date());
        int total = 0;
        for (JSONObject deposit : DepositBook.deposits(uuid)) {
            if (month.format(new Date(deposit.optLong("purchase_date"))).equals(thisMonth)) {
                total += deposit.optInt("price");
            }
        }
        return total;
    }

    private static PurchaseAlertSetting purchaseAlertSetting(String uuid) {
        return sPurchaseAlertSettings.getOrDefault(uuid, new PurchaseAlertSetting(false, 0));
    }

    private static List<Order> unconsumed(String uuid) {
        return sUnconsumed.computeIfAbsent(uuid, key -> new ArrayList<>());
    }

    public void queryProductList(PaymentListener<ProductList> listener) {
        if (Payment.signedInUuid(listener) == null) {
            return;
        }
        List<JSONObject> products = new ArrayList<>();
        for (int i = 0; i < CATALOGUE.length(); i++) {
            if (PurchaseSettings.sPrioritizeGameLibProductList || CATALOGUE.optJSONObject(i).optBoolean("store", true)) {
                products.add(CATALOGUE.optJSONObject(i));
            }
        }
        listener.onSuccess(new ProductList(Map.of("entry", Map.of("products", products))));
    }

    public void queryOrder(Product product, OrderListener listener) {
        String uuid = Payment.signedInUuid(listener);
        JSONObject known = uuid == null ? null : knownProduct(product, listener);
        if (known == null) {
            return;
        }
        int price = known.optInt("price");
        Order order = new Order(Map.of("purchase_id", UUID.randomUUID().toString(), "product_id", product.getId(), "price", price));
        sOrders.put(order.getPurchaseId(), order);
        if (new PurchaseAlert(monthTotal(uuid), purchaseAlertSetting(uuid), price).isDisplayAlert()) {
            listener.onNeedCautionBeforePurchase(order);
        } else {
            listener.onSuccess(order);
        }
    }

    public void submit(Activity activity, Order order, PaymentListener<Void> listener) {
        String uuid = Payment.signedInUuid(listener);
        if (uuid == null) {
            return;
        }
        if (order == null || !sOrders.containsKey(order.getPurchaseId())) {
            PaymentError.fail(listener, PaymentError.NOT_FOUND);
            return;
        }
        for (Order owned : unconsumed(uuid)) {
            if (owned.getProductId().equals(order.getProductId())) {
                listener.onError(PaymentError.CANCELED, "Item already owned.");
                return;
            }
        }
        mPendingOrder = order;
        mPendingUuid = uuid;
        mPendingListener = listener;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("product_id", order.getProductId()), REQUEST_CODE);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || mPendingOrder == null) {
            return false;
        }
        Order order = mPendingOrder;
        String uuid = mPendingUuid;
        PaymentListener<Void> listener = mPendingListener;
        mPendingOrder = null;
        mPendingUuid = null;
        mPendingListener = null;
        if (resultCode != Activity.RESULT_OK) {
            PaymentError.fail(listener, PaymentError.CANCELED);
            return true;
        }
        sOrders.remove(order.getPurchaseId());
        unconsumed(uuid).add(order);
        if (commit(uuid, order)) {
            listener.onSuccess(null);
        } else {
            PaymentError.fail(listener, PaymentError.COMMIT_FAILED);
        }
        return true;
    }

    private static boolean commit(String uuid, Order order) {
        if (PurchaseSettings.sForceFailPurchaseCommit) {
            sUnfinished.put(uuid, order);
            return false;
        }
        DepositBook.credit(uuid, product(order.getProductId()), System.currentTimeMillis());
        sUnfinished.remove(uuid);
        if (!PurchaseSettings.sSkipConsumePurchase) {
            unconsumed(uuid).remove(order);
        }
        return true;
    }

    public void queryUnfinishedOrder(PaymentListener<Order> listener) {
        String uuid = Payment.signedInUuid(listener);
        if (uuid == null) {
            return;
        }
        Order order = sUnfinished.get(uuid);
        if (order == null) {
            PaymentError.fail(listener, PaymentError.NOT_FOUND);
            return;
        }
        listener.onSuccess(order);
    }

    public void confirmPurchaseTransaction(PaymentListener<Boolean> listener) {
        String uuid = Payment.signedInUuid(listener);
        if (uuid == null) {
            return;
        }
        Order order = sUnfinished.get(uuid);
        if (order == null) {
            listener.onSuccess(false);
        } else if (commit(uuid, order)) {
            listener.onSuccess(true);
        } else {
            PaymentError.fail(listener, PaymentError.COMMIT_FAILED);
        }
    }

    public void restorePurchaseTransaction(PaymentListener<Boolean> listener) {
        String uuid = Payment.signedInUuid(listener);
        if (uuid == null) {
            return;
        }
        boolean restored = !unconsumed(uuid).isEmpty();
        unconsumed(uuid).clear();
        listener.onSuccess(restored);
    }

    public void queryCountry(PaymentListener<Country> listener) {
        if (Payment.signedInUuid(listener) == null) {
            return;
        }
        Locale locale = Payment.getInstance().getActivity().getResources().getConfiguration().getLocales().get(0);
        listener.onSuccess(new Country(locale.getCountry()));
    }

    public void queryPurchaseAlert(Product product, PaymentListener<PurchaseAlert> listener, String encoding) {
        String uuid = Payment.signedInUuid(listener);
        JSONObject known = uuid == null ? null : knownProduct(product, listener);
        if (known == null) {
            return;
        }
        listener.onSuccess(new PurchaseAlert(monthTotal(uuid), purchaseAlertSetting(uuid), known.optInt("price")));
    }

    public void getPurchaseAlertSetting(PaymentListener<PurchaseAlertSetting> listener) {
        String uuid = Payment.signedInUuid(listener);
        if (uuid != null) {
            listener.onSuccess(purchaseAlertSetting(uuid));
        }
    }

    public void updatePurchaseAlertSetting(boolean purchaseAlert, double amount, PaymentListener<Void> listener, String encoding) {
        String uuid = Payment.signedInUuid(listener);
        if (uuid == null) {
            return;
        }
        if (amount < 0) {
            PaymentError.fail(listener, PaymentError.BAD_PARAMETER);
            return;
        }
        sPurchaseAlertSettings.put(uuid, new PurchaseAlertSetting(purchaseAlert, amount));
        listener.onSuccess(null);
    }

    public void queryTicketStatus(PaymentListener<TicketList> listener) {
        String uuid = Payment.signedInUuid(listener);
        if (uuid == null) {
            return;
        }
        List<Ticket> tickets = new ArrayList<>();
        for (JSONObject deposit : DepositBook.deposits(uuid)) {
            JSONObject product = product(deposit.optString("product_id"));
            if (product.optInt("valid_days") > 0) {
                tickets.add(new Ticket(product.optString("name"), deposit.optLong("purchase_date"), product.optInt("valid_days")));
            }
        }
        listener.onSuccess(new TicketList(tickets));
    }
}
