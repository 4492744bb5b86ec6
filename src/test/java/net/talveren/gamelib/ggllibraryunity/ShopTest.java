/*
 * Exercises the payment bridge's shop as Unity would: the catalogue, ordering, the store screen,
 * balances, history, purchase alerts and the recovery of interrupted purchases. signIn gives every
 * test a freshly started, initialized and signed-in bridge, and clearDebugSettings turns the three
 * debug switches off again. A purchase runs through three helpers. product looks up a catalogue
 * entry, submit turns it into an order and opens the store screen, and buy answers that screen as
 * paid through handleActivityResult. Each result is read from the last message Unity got under the
 * reply's name, which is often not the method name (queryProductList answers as
 * queryForProductList).
 */
package net.talveren.gamelib.ggllibraryunity;

import static net.talveren.gamelib.ggllibraryunity.UnityGame.data;
import static net.talveren.gamelib.ggllibraryunity.UnityGame.failureCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Upper bound handed to queryBalanceList in depositBookReflectsThePurchases.
     */
    private static final int NO_EXPIRY_LIMIT = 99991231;

    private Activity mActivity;
    private UnityPluginPayment mPlugin;

    @Before
    public void signIn() throws Exception {
        // start() drops the bridge singletons and clears the log, so no message left from an
        // earlier test can be read as this test's answer.
        mActivity = UnityGame.start();
        mPlugin = UnityPluginPayment.instance();
        mPlugin.initializePayment(mActivity, "1234", "client-1", new HashMap<>());
        // Every test starts signed in; refusesUnknownProductsOrdersAndSignedOutUsers undoes this
        // with resetAuthorization.
        mPlugin.authorize("authz-1");
    }

    @After
    public void clearDebugSettings() {
        // As an @After method this runs even when a test fails midway, so a forced commit failure
        // or skipped consume cannot leak into the next test.
        mPlugin.debugSetForceFailPurchaseCommit(false);
        mPlugin.debugSetSkipConsumePurchase(false);
        mPlugin.debugGameLibProductListPriority(false);
    }

    private JSONObject product(String productId) throws Exception {
        // With the priority switch on, the catalogue holds four products instead of the default
        // three. It is on only for this lookup, so later queryProductList calls in a test see the
        // default list.
        mPlugin.debugGameLibProductListPriority(true);
        mPlugin.queryProductList();
        mPlugin.debugGameLibProductListPriority(false);
        JSONArray products = data("queryForProductList").getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("product_id").equals(productId)) {
                return products.getJSONObject(i);
            }
        }
        // An id missing from the catalogue fails the test here rather than sending a bad order to
        // queryOrder.
        throw new AssertionError(productId + " is not in the catalogue");
    }

    /** Orders the product and submits the order; gives the store screen's request code. */
    private int submit(String productId) throws Exception {
        // queryOrder takes the whole catalogue entry as JSON text and answers under queryForOrder;
        // that answer is submitted unchanged.
        mPlugin.queryOrder(product(productId).toString());
        mPlugin.submit(data("queryForOrder").toString());
        // Robolectric records the activity that submit started for a result. Null means submit
        // failed instead, so the last purchase message is put into the error.
        ShadowActivity.IntentForResult store = shadowOf(mActivity).getNextStartedActivityForResult();
        if (store == null) {
            throw new AssertionError("no store screen: " + UnityGame.message("purchase"));
        }
        // This request code is what handleActivityResult compares against to decide whether a
        // result belongs to the bridge.
        return store.requestCode;
    }

    /** The store's answer that only a test gives: paid. */
    private void buy(String productId) throws Exception {
        // The assertion checks that the bridge took the result as its own; its success or failure
        // comes separately under purchase.
        assertTrue(mPlugin.handleActivityResult(submit(productId), Activity.RESULT_OK, null));
    }

    private static List<String> ids(JSONArray items) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getString("product_id"));
        }
        return ids;
    }

    @Test
    public void listsProductsAndCountry() throws Exception {
        mPlugin.queryProductList();
        // The default catalogue is exactly these three, in this order.
        assertEquals(List.of("coins_100", "coins_550", "pass_30"), ids(data("queryForProductList").getJSONArray("products")));
        mPlugin.debugGameLibProductListPriority(true);
        mPlugin.queryProductList();
        assertEquals(4, data("queryForProductList").getJSONArray("products").length());

        mPlugin.queryCountry();
        // The expected country is the one of the activity's first configured locale.
        assertEquals(mActivity.getResources().getConfiguration().getLocales().get(0).getCountry(),
                data("queryCountry").getString("country_code"));
    }

    @Test
    public void purchasesOnlyWhenTheStoreIsPaid() throws Exception {
        int requestCode = submit("coins_100");
        // A request code one off is not the bridge's, so false comes back. Cancelling on the right
        // code is taken but fails purchase with 3001 and adds nothing to the balance.
        assertFalse(mPlugin.handleActivityResult(requestCode + 1, Activity.RESULT_OK, null));
        assertTrue(mPlugin.handleActivityResult(requestCode, Activity.RESULT_CANCELED, null));
        assertEquals(3001, failureCode("purchase"));
        // Every test here passes -1 to queryBalance for the current balance.
        mPlugin.queryBalance(-1);
        assertEquals(0, data("queryBalance").getInt("balance"));

        // A paid coins_100 order succeeds with no data and raises the balance to 100.
        buy("coins_100");
        assertNull(data("purchase"));
        mPlugin.queryBalance(-1);
        assertEquals(100, data("queryBalance").getInt("balance"));
    }

    @Test
    public void finishesFailedCommitsAndRestoresUnconsumedPurchases() throws Exception {
        // With nothing interrupted, queryUnfinishedOrder fails with 2002.
        mPlugin.queryUnfinishedOrder();
        assertEquals(2002, failureCode("queryUnfinishedOrder"));
        // A forced commit failure makes the paid purchase fail with 2004 and leaves coins_100 as
        // the unfinished order.
        mPlugin.debugSetForceFailPurchaseCommit(true);
        buy("coins_100");
        assertEquals(2004, failureCode("purchase"));
        mPlugin.queryUnfinishedOrder();
        assertEquals("coins_100", data("queryUnfinishedOrder").getString("product_id"));

        mPlugin.debugSetForceFailPurchaseCommit(false);
        // With commits working again, confirmPurchaseTransaction finishes the order and reports
        // status as the string true. A second call finds nothing and reports false, and the
        // balance shows the 100 once.
        mPlugin.confirmPurchaseTransaction();
        assertEquals("true", data("confirmPurchaseTransaction").getString("status"));
        mPlugin.confirmPurchaseTransaction();
        assertEquals("false", data("confirmPurchaseTransaction").getString("status"));
        mPlugin.queryBalance(-1);
        assertEquals(100, data("queryBalance").getInt("balance"));

        // With consuming skipped, a second coins_550 order fails at submit with 3001. After
        // restorePurchaseTransaction succeeds under restoreOrder, submit reaches the store screen
        // again, which submit itself asserts.
        mPlugin.debugSetSkipConsumePurchase(true);
        buy("coins_550");
        mPlugin.queryOrder(product("coins_550").toString());
        mPlugin.submit(data("queryForOrder").toString());
        assertEquals(3001, failureCode("purchase"));
        mPlugin.restorePurchaseTransaction();
        assertNull(data("restoreOrder"));
        submit("coins_550");
    }

    @Test
    public void cautionsPastThePurchaseAlertThreshold() throws Exception {
        // A negative threshold is refused with 1001, while 1000 is stored and read back as
        // thresholdAmount.
        mPlugin.updatePurchaseAlertSetting(true, -1);
        assertEquals(1001, failureCode("updatePurchaseAlertSetting"));
        mPlugin.updatePurchaseAlertSetting(true, 1000);
        mPlugin.queryPurchaseAlertSetting();
        assertEquals(1000, data("queryPurchaseAlertSetting").getDouble("thresholdAmount"), 0);
        // Before any purchase, the pass alone does not raise the alert.
        mPlugin.queryPurchaseAlert(product("pass_30").toString());
        assertFalse(data("queryPurchaseAlert").getBoolean("displayAlert"));

        buy("coins_100");
        mPlugin.queryPurchaseAlert(product("pass_30").toString());
        JSONObject alert = data("queryPurchaseAlert");
        // After coins_100, totalAmount is 120 and the pass price is 980. Since 120 + 980 = 1100 is
        // above the 1000 threshold, the alert shows, and need_caution agrees: true for the pass,
        // false for coins_100.
        assertEquals(120, alert.getInt("totalAmount"));
        assertEquals(980, alert.getInt("price"));
        assertTrue(alert.getBoolean("displayAlert"));
        mPlugin.queryOrder(product("pass_30").toString());
        assertTrue(data("queryForOrder").getBoolean("need_caution"));
        mPlugin.queryOrder(product("coins_100").toString());
        assertFalse(data("queryForOrder").getBoolean("need_caution"));
    }

    /** The payment library is instrumented so that its clock is the one the test advances. */
    @Test
    @Config(instrumentedPackages = "net.talveren.gamelib.payment")
    public void ticketsAndDepositsRunOut() throws Exception {
        // The pass shows as a 30-day ticket under its label, and it blocks a further purchase at
        // first.
        buy("pass_30");
        mPlugin.queryTicketStatus();
        JSONObject ticket = data("queryTicketStatus").getJSONArray("tickets").getJSONObject(0);
        assertEquals("30-Day Pass", ticket.getString("amenityLabel"));
        assertEquals(30, ticket.getInt("validDays"));
        assertFalse(ticket.getBoolean("allowNextPurchase"));

        // Thirty-one days later the ticket allows the next purchase; the jump reaches the library
        // only through the instrumented package.
        ShadowSystemClock.advanceBy(Duration.ofDays(31));
        mPlugin.queryTicketStatus();
        assertTrue(data("queryTicketStatus").getJSONArray("tickets").getJSONObject(0).getBoolean("allowNextPurchase"));
        // The pass leaves a balance of 300, which is 0 after 150 more days, and the refund balance
        // is then 0 too.
        mPlugin.queryBalance(-1);
        assertEquals(300, data("queryBalance").getInt("balance"));
        ShadowSystemClock.advanceBy(Duration.ofDays(150));
        mPlugin.queryBalance(-1);
        assertEquals(0, data("queryBalance").getInt("balance"));
        mPlugin.queryRefundBalance();
        assertEquals(0, data("queryRefundBalance").getInt("refund_balance"));
    }

    @Test
    public void depositBookReflectsThePurchases() throws Exception {
        buy("coins_100");
        buy("coins_550");
        mPlugin.queryBalance(-1);
        // The two purchases add up to 100 + 550 = 650; querying with 20000101 gives 0 for the same
        // deposits.
        assertEquals(650, data("queryBalance").getInt("balance"));
        mPlugin.queryBalance(20000101);
        assertEquals(0, data("queryBalance").getInt("balance"));

        // Called with 0 and -1 the list holds only coins_100; called with 1 and 1 it holds only
        // coins_550, while total still counts both.
        mPlugin.queryBalanceList(0, NO_EXPIRY_LIMIT, -1);
        assertEquals(List.of("coins_100"), ids(data("queryBalanceUntilExpireDate").getJSONArray("balances")));
        mPlugin.queryBalanceList(1, NO_EXPIRY_LIMIT, 1);
        JSONObject balances = data("queryBalanceUntilExpireDate");
        assertEquals(2, balances.getInt("total"));
        assertEquals(List.of("coins_550"), ids(balances.getJSONArray("balances")));

        // The single history entry asked for is coins_550, the later purchase, and total is 2; the
        // refund balance after both purchases is 720.
        mPlugin.queryHistory(0, 1);
        JSONObject history = data("queryTransactionHistory");
        assertEquals(2, history.getInt("total"));
        assertEquals(List.of("coins_550"), ids(history.getJSONArray("transactions")));
        mPlugin.queryRefundBalance();
        assertEquals(720, data("queryRefundBalance").getInt("refund_balance"));
    }

    @Test
    public void refusesUnknownProductsOrdersAndSignedOutUsers() throws Exception {
        // An id missing from the catalogue fails with 2002, text that is not JSON fails with 0 in
        // both queryOrder and submit, and an order the bridge never issued fails with 2002.
        mPlugin.queryOrder("{\"product_id\":\"gems_1\"}");
        assertEquals(2002, failureCode("queryForOrder"));
        mPlugin.queryOrder("not json");
        assertEquals(0, failureCode("queryForOrder"));
        mPlugin.submit("not json");
        assertEquals(0, failureCode("purchase"));
        mPlugin.submit("{\"purchase_id\":\"p-1\",\"product_id\":\"coins_100\"}");
        assertEquals(2002, failureCode("purchase"));

        // Once signed out, the catalogue and history calls both fail with 2001.
        mPlugin.resetAuthorization();
        mPlugin.queryProductList();
        assertEquals(2001, failureCode("queryForProductList"));
        mPlugin.queryHistory(0, 10);
        assertEquals(2001, failureCode("queryTransactionHistory"));
    }
}
