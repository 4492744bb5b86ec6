// Replacement of the maker's payment library, which cannot be had: the deposit book, one
// deposit for each committed purchase, held in memory for the process and keyed by the user's
// uuid. A deposit expires 180 days after its purchase.
package net.talveren.gamelib.payment.depositbook;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentListener;

import org.json.JSONObject;

public class DepositBook {

    private static final int VALID_DAYS = 180;

    private static final Map<String, List<JSONObject>> sDeposits = new HashMap<>();
    private static DepositBook sDepositBook = null;

    public static DepositBook getInstance() {
        if (sDepositBook == null) {
            sDepositBook = new DepositBook();
        }
        return sDepositBook;
    }

    /** Credits the product bought at purchaseMillis to the user's book. */
    public static void credit(String uuid, JSONObject product, long purchaseMillis) {
        Map<String, Object> deposit = new HashMap<>();
        deposit.put("product_id", product.optString("product_id"));
        deposit.put("amount", product.optInt("amount"));
        deposit.put("price", product.optInt("price"));
        deposit.put("purchase_date", purchaseMillis);
        deposit.put("expire_date", date(purchaseMillis + TimeUnit.DAYS.toMillis(VALID_DAYS)));
        deposit.put("bundled", product.optBoolean("bundled", true));
        deposits(uuid).add(new JSONObject(deposit));
    }

    /** The user's deposits, oldest first. */
    public static List<JSONObject> deposits(String uuid) {
        return sDeposits.computeIfAbsent(uuid, key -> new ArrayList<>());
    }

    private static int date(long millis) {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis)));
    }

    private static List<JSONObject> unexpired(String uuid, boolean includeNonBundled, int lastExpireDate) {
        int today = date(System.currentTimeMillis());
        List<JSONObject> unexpired = new ArrayList<>();
        for (JSONObject deposit : deposits(uuid)) {
            int expireDate = deposit.optInt("expire_date");
            if (expireDate >= today && expireDate <= lastExpireDate && (includeNonBundled || deposit.optBoolean("bundled"))) {
                unexpired.add(deposit);
            }
        }
        return unexpired;
    }

    private static int sum(List<JSONObject> deposits, String key) {
        int sum = 0;
        for (JSONObject deposit : deposits) {
            sum += deposit.optInt(key);
        }
        return sum;
    }

    private static Map<String, Object> page(String name, List<JSONObject> deposits, int offset, int max) {
        int from = Math.min(Math.max(offset, 0), deposits.size());
        int to = from + Math.max(0, Math.min(max, deposits.size() - from));
        return Map.of("entry", Map.of("total", deposits.size(), name, deposits.subList(from, to)));
    }

    public void queryBalance(PaymentListener<Balance> listener) {
        queryBalance(Integer.MAX_VALUE, listener);
    }

    public void queryBalance(int expireDate, PaymentListener<Balance> listener) {
        String uuid = Payment.signedInUuid(listener);
        if (uuid != null) {
            listener.onSuccess(new Balance(Map.of("entry", Map.of("balance", sum(unexpired(uuid, true, expireDate), "amount")))));
        }
    }

    public void queryBalanceList(int includeNonBundledBalance, int expireDate, PaymentListener<BalanceList> listener) {
        queryBalanceList(includeNonBundledBalance, expireDate, 0, listener);
    }

    public void queryBalanceList(int includeNonBundledBalance, int expireDate, int offset, PaymentListener<BalanceList> listener) {
        String uuid = Payment.signedInUuid(listener);
        if (uuid != null) {
            listener.onSuccess(new BalanceList(page("balances",
                    unexpired(uuid, includeNonBundledBalance == 1, expireDate), offset, Integer.MAX_VALUE)));
        }
    }

    public void queryHistory(int offset, int max, PaymentListener<TransactionHistory> listener) {
        String uuid = Payment.signedInUuid(listener);
        if (uuid != null) {
            List<JSONObject> transactions = new ArrayList<>(deposits(uuid));
            Collections.reverse(transactions);
            listener.onSuccess(new TransactionHistory(page("transactions", transactions, offset, max)));
        }
    }

    public void queryRefundBalance(PaymentListener<RefundBalance> listener) {
        String uuid = Payment.signedInUuid(listener);
        if (uuid != null) {
            listener.onSuccess(new RefundBalance(Map.of("entry", Map.of("refund_balance",
                    sum(unexpired(uuid, true, Integer.MAX_VALUE), "price")))));
        }
    }
}
