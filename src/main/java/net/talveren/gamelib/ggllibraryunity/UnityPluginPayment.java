package net.talveren.gamelib.ggllibraryunity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

import net.talveren.gamelib.core.DeviceVerifyResult;
import net.talveren.gamelib.core.migration.ThirdPartyAccountList;
import net.talveren.gamelib.payment.AgeVerification;
import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentError;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.Xuid;
import net.talveren.gamelib.payment.depositbook.Balance;
import net.talveren.gamelib.payment.depositbook.BalanceList;
import net.talveren.gamelib.payment.depositbook.DepositBook;
import net.talveren.gamelib.payment.depositbook.RefundBalance;
import net.talveren.gamelib.payment.depositbook.TransactionHistory;
import net.talveren.gamelib.payment.internal.shop.PurchaseSettings;
import net.talveren.gamelib.payment.migration.MigrationCodeVerifyResult;
import net.talveren.gamelib.payment.migration.MigrationVerifyResult;
import net.talveren.gamelib.payment.shop.Country;
import net.talveren.gamelib.payment.shop.Order;
import net.talveren.gamelib.payment.shop.OrderListener;
import net.talveren.gamelib.payment.shop.Product;
import net.talveren.gamelib.payment.shop.ProductList;
import net.talveren.gamelib.payment.shop.PurchaseAlert;
import net.talveren.gamelib.payment.shop.PurchaseAlertSetting;
import net.talveren.gamelib.payment.shop.Shop;
import net.talveren.gamelib.payment.shop.Ticket;
import net.talveren.gamelib.payment.shop.TicketList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge from Unity to the payment, shop and deposit-book libraries. Asynchronous calls return
 * nothing here. Each reports later through UnityMessageSender under a fixed message name, with a
 * JSON payload or null on success and a code and description on failure.
 */
public class UnityPluginPayment {

    private Activity mActivity;
    private Payment mPayment = null;
    private static final boolean LOG_ENABLE = false;
    private static final String TAG = "UnityPluginPayment";
    private static UnityPluginPayment sUnityPluginPayment = null;

    /**
     * Lazily creates the single shared instance on first call and returns that same object
     * afterwards.
     */
    public static UnityPluginPayment instance() {
        if (sUnityPluginPayment == null) {
            sUnityPluginPayment = new UnityPluginPayment();
        }
        return sUnityPluginPayment;
    }

    public void initializePayment(Activity activity, String gameAppIdUpm, String clientId, Map<String, String> additionalParameters) {
        // mActivity is set before the guard so a re-initialize from a new activity takes effect
        // even though the payment library is not initialized again.
        mActivity = activity;

        // Payment.initialize runs only on the first call. Later calls keep the first app id,
        // client id and parameters, but still replace mActivity above, so submit always uses the
        // most recently passed activity.
        if (mPayment == null) {//no multi initialize
            Payment.initialize(activity, gameAppIdUpm, clientId, additionalParameters);
            mPayment = Payment.getInstance();
        }
    }

    public void authorize(String authzCode) {
        // Every method that checks mPayment does nothing before initializePayment except log.
        // Asynchronous ones then send no message at all, so a receiver waiting for a reply gets
        // none.
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }

        mPayment.authorize(authzCode, new PaymentListener<Void>() {
            @Override
            public void onError(int code, String description) {
                // Authorization results are reported under "payment_initialized", not under the
                // method name.
                UnityMessageSender.sendFailureMessage("payment_initialized", code, description);
            }

            @Override
            public void onSuccess(Void response) {
                UnityMessageSender.sendSuccessMessage("payment_initialized", null);
            }
        });
    }

    public void registerXuid(String xUserId, String password) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }

        mPayment.registerXuid(xUserId, password, new PaymentListener<Void>() {
            @Override
            public void onError(int code, String description) {
                // Results use the name "registerXUserID", with a capital ID, which differs from
                // the "queryXUserId" spelling below.
                UnityMessageSender.sendFailureMessage("registerXUserID", code, description);
            }

            @Override
            public void onSuccess(Void response) {
                UnityMessageSender.sendSuccessMessage("registerXUserID", null);
            }
        });
    }

    public void registerAge(boolean age, String agreement) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }

        mPayment.registerAge(age, agreement, new PaymentListener<Void>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("registerAge", code, description);

            }

            @Override
            public void onSuccess(Void response) {
                UnityMessageSender.sendSuccessMessage("registerAge", null);
            }
        });
    }

    public void verifyAge() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }

        mPayment.verifyAge(new PaymentListener<AgeVerification>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("verifyAge", code, description);
            }

            @Override
            public void onSuccess(AgeVerification response) {

                JSONObject jsonObject = null;
                try {
                    // Only the inner "entry" object is sent. If the response has no "entry"
                    // object, getJSONObject throws and a failure with code 0 goes out instead of a
                    // success.
                    jsonObject = new JSONObject(response.toString()).getJSONObject("entry");
                } catch (JSONException e) {
                    // Code 0 marks a failure raised here while converting the response, as opposed
                    // to the code and description the payment library passes to onError.
                    UnityMessageSender.sendFailureMessage("verifyAge", 0, "illegal response.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("verifyAge", jsonObject);

            }
        });
    }

    public String getUuid() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            // Returns null before initializePayment.
            return null;
        }
        return mPayment.getUuid();
    }

    public void queryXuid() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }

        mPayment.queryXuid(new PaymentListener<Xuid>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("queryXUserId", code, description);
            }

            @Override
            public void onSuccess(Xuid response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryXUserId", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("queryXUserId", jsonObject);
            }
        });
    }

    public boolean isAuthorized() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            // Before initializePayment this returns false, which is the same value as "not
            // authorized".
            return false;
        } else {
            return mPayment.isAuthorized();
        }

    }

    public void resetAuthorization() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.resetAuthorization();
    }

    public String sign(String tradingCardData) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        // Returns null before initializePayment. Otherwise it returns whatever the library's sign
        // produces for the given data.
        return mPayment.sign(tradingCardData);
    }

    public void queryXuid(int gameAppId) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return;
        }

        // This overload reports under the same "queryXUserId" name as queryXuid(), so a receiver
        // cannot tell from the name which of the two calls produced a result.
        mPayment.queryXuid(gameAppId, new PaymentListener<Xuid>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("queryXUserId", code, description);
            }

            @Override
            public void onSuccess(Xuid response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryXUserId", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("queryXUserId", jsonObject);
            }
        });
    }

    public void requestMigrationCode(int migrationPeriod) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.requestMigrationCode(migrationPeriod, new PaymentListener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // The plain string result is wrapped as {"migration_code": value}, because
                    // success messages carry a JSON object.
                    jsonObject.put("migration_code", response);
                    UnityMessageSender.sendSuccessMessage("requestMigrationCode", jsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("requestMigrationCode", 0, "Illegal data.");
                }
            }

            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("requestMigrationCode", code, description);
            }
        });
    }

    public void registerMigrationPassword(String password) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.registerMigrationPassword(password, new PaymentListener<Void>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("registerMigrationPassword", code, description);
            }

            @Override
            public void onSuccess(Void response) {
                UnityMessageSender.sendSuccessMessage("registerMigrationPassword", null);
            }
        });
    }

    public void verifyMigrationCode(String code, String password) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.verifyMigrationCode(code, password, new PaymentListener<MigrationCodeVerifyResult>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("verifyMigrationCode", code, description);
            }

            @Override
            public void onSuccess(MigrationCodeVerifyResult response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("verifyMigrationCode", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("verifyMigrationCode", jsonObject);
            }
        });
    }

    /**
     * Returns null before initializePayment.
     */
    public String[] getGoogleAccountNames() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return null;
        }
        return mPayment.getGoogleAccountNames();
    }

    public void registerMigrationUserAccount(String migrationUserId, String migrationUserIdEn) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.registerMigrationUserAccount(migrationUserId, migrationUserIdEn, new PaymentListener<Void>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("registerMigrationUserAccount", code, description);
            }

            @Override
            public void onSuccess(Void response) {
                UnityMessageSender.sendSuccessMessage("registerMigrationUserAccount", null);
            }
        });
    }

    public void verifyMigrationUserAccount(String migrationUserId, String migrationUserIdEn) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.verifyMigrationUserAccount(migrationUserId, migrationUserIdEn, new PaymentListener<MigrationVerifyResult>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("verifyMigrationUserAccount", code, description);
            }

            @Override
            public void onSuccess(MigrationVerifyResult response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("verifyMigrationUserAccount", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("verifyMigrationUserAccount", jsonObject);
            }
        });
    }

    public void requestMigration3rdPartyUserAccount() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.request3rdPartyUserAccount(new PaymentListener<ThirdPartyAccountList>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("requestMigration3rdPartyUserAccount", code, description);
            }

            @Override
            public void onSuccess(ThirdPartyAccountList response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("requestMigration3rdPartyUserAccount", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("requestMigration3rdPartyUserAccount", jsonObject);
            }
        });
    }

    public void registerMigration3rdPartyUserAccount(int unyIdProvider, String unyIdFormat, String authzCode) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.register3rdPartyUserAccount(unyIdProvider, unyIdFormat, authzCode, new PaymentListener<Void>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("registerMigration3rdPartyUserAccount", code, description);
            }

            @Override
            public void onSuccess(Void response) {
                UnityMessageSender.sendSuccessMessage("registerMigration3rdPartyUserAccount", null);
            }
        });
    }

    public void unregisterMigration3rdPartyUserAccount(int unyIdProvider) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.unregister3rdPartyUserAccount(unyIdProvider, new PaymentListener<Void>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("unregisterMigration3rdPartyUserAccount", code, description);
            }

            @Override
            public void onSuccess(Void response) {
                UnityMessageSender.sendSuccessMessage("unregisterMigration3rdPartyUserAccount", null);
            }
        });
    }

    public void clearMigration3rdPartyUserAccount(int unyIdProvider, String unyIdFormat, String authzCode) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.clear3rdPartyUserAccount(unyIdProvider, unyIdFormat, authzCode, new PaymentListener<String>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("clearMigration3rdPartyUserAccount", code, description);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // The returned string is wrapped as {"cleared_uuid": value}.
                    jsonObject.put("cleared_uuid", response);
                    UnityMessageSender.sendSuccessMessage("clearMigration3rdPartyUserAccount", jsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("clearMigration3rdPartyUserAccount", 0, "Illegal data.");
                }
            }
        });
    }

    public void verifyMigration3rdPartyUserAccount(int unyIdProvider, String unyIdFormat, String authzCode) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.verify3rdPartyUserAccount(unyIdProvider, unyIdFormat, authzCode, new PaymentListener<MigrationVerifyResult>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("verifyMigration3rdPartyUserAccount", code, description);
            }

            @Override
            public void onSuccess(MigrationVerifyResult response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("verifyMigration3rdPartyUserAccount", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("verifyMigration3rdPartyUserAccount", jsonObject);
            }
        });
    }

    /**
     * data must be JSON that MigrationCodeVerifyResult accepts. The result is reported under
     * "requestMigration" with no payload on success.
     */
    public void requestMigration(String data) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        MigrationCodeVerifyResult migrationCodeVerifyResult = null;
        try {
            // The data is parsed before any request is made, so malformed JSON produces a single
            // failure with code 0 and requestMigration is never called.
            migrationCodeVerifyResult = new MigrationCodeVerifyResult(data);
            mPayment.requestMigration(migrationCodeVerifyResult, new PaymentListener<Void>() {
                @Override
                public void onError(int code, String description) {
                    UnityMessageSender.sendFailureMessage("requestMigration", code, description);
                }

                @Override
                public void onSuccess(Void response) {
                    UnityMessageSender.sendSuccessMessage("requestMigration", null);
                }
            });
        } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage("requestMigration", 0, "Illegal data.");
        }
    }

    public boolean isDeviceChanged() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            // Before initializePayment this returns false, the same value as "no device change".
            return false;
        }
        return mPayment.isDeviceChanged();
    }

    public void updateUserToken() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.updateUserToken(new PaymentListener<Void>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("updateUserToken", code, description);
            }

            @Override
            public void onSuccess(Void response) {
                UnityMessageSender.sendSuccessMessage("updateUserToken", null);
            }
        });
    }

    public boolean isDeviceCompromised() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            // Before initializePayment this returns false, the same value as "not compromised".
            return false;
        }
        return mPayment.isDeviceCompromised();
    }

    public void queryProductList() {
        // Shop calls are not guarded by the mPayment check. Results go out under
        // "queryForProductList" with only the "entry" object as payload.
        Shop.getInstance().queryProductList(new PaymentListener<ProductList>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("queryForProductList", code, description);
            }

            @Override
            public void onSuccess(ProductList response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString()).getJSONObject("entry");
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryForProductList", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("queryForProductList", jsonObject);
            }
        });
    }

    public void queryOrder(String productData) {

        final Product product;
        try {
            product = new Product(new JSONObject(productData));
        } catch (Exception e) {
            UnityMessageSender.sendFailureMessage("queryForOrder", 0, "Illegal data.");
            return;
        }
        Shop.getInstance().queryOrder(product, new OrderListener() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("queryForOrder", code, description);
            }

            @Override
            public void onSuccess(Order response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                    // Both success and caution callbacks report a success under "queryForOrder".
                    // The receiver distinguishes them only by this "need_caution" flag.
                    jsonObject.put("need_caution", false);
                    // The product id comes from the product parsed from productData, not from the
                    // order, so it always matches what the caller asked for.
                    jsonObject.put("product_id", product.getId());
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryForOrder", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("queryForOrder", jsonObject);
            }

            @Override
            public void onNeedCautionBeforePurchase(Order response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                    jsonObject.put("need_caution", true);
                    jsonObject.put("product_id", product.getId());
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryForOrder", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("queryForOrder", jsonObject);
            }
        });
    }

    public void queryUnfinishedOrder() {
        Shop.getInstance().queryUnfinishedOrder(new PaymentListener<Order>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("queryUnfinishedOrder", code, description);
            }

            @Override
            public void onSuccess(Order response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                    // An unfinished order is always sent with need_caution false, and it carries
                    // "purchase_id" from the order instead of the "product_id" that queryOrder
                    // adds.
                    jsonObject.put("need_caution", false);
                    jsonObject.put("purchase_id", response.getPurchaseId());
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryUnfinishedOrder", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("queryUnfinishedOrder", jsonObject);
            }
        });
    }

    /**
     * Sends the order to Shop.submit with the activity stored by the latest initializePayment. The
     * result is reported under "purchase" with no payload on success.
     */
    public void submit(String orderData) {
        Order order = null;
        try {
            order = new Order(orderData);
        } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage("purchase", 0, "Illegal data.");
            return;
        }
        Shop.getInstance().submit(mActivity, order, new PaymentListener<Void>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("purchase", code, description);
            }

            @Override
            public void onSuccess(Void response) {
                UnityMessageSender.sendSuccessMessage("purchase", null);
            }
        });
    }

    /**
     * Passes activity results to the shop and returns its answer to the caller.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return Shop.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    public void confirmPurchaseTransaction() {
        Shop.getInstance().confirmPurchaseTransaction(new PaymentListener<Boolean>() {

            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("confirmPurchaseTransaction", code, description);
            }

            @Override
            public void onSuccess(Boolean response) {

                JSONObject jsonObject = new JSONObject();
                try {
                    // The status is sent as the string "true" or "false", not as a JSON boolean.
                    if (response) {
                        jsonObject.put("status", "true");
                    } else {
                        jsonObject.put("status", "false");
                    }

                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("confirmPurchaseTransaction", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("confirmPurchaseTransaction", jsonObject);
            }
        });
    }

    public void restorePurchaseTransaction() {
        Shop.getInstance().restorePurchaseTransaction(new PaymentListener<Boolean>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("restoreOrder", code, description);
            }

            // The Boolean result is not forwarded. Every success is sent under "restoreOrder" with
            // no payload, whatever its value.
            @Override
            public void onSuccess(Boolean response) {
                UnityMessageSender.sendSuccessMessage("restoreOrder", null);
            }
        });
    }

    public void queryCountry() {
        Shop.getInstance().queryCountry(new PaymentListener<Country>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("queryCountry", code, description);
            }

            @Override
            public void onSuccess(Country response) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Only the country code is forwarded. The payload is {"country_code": value}.
                    jsonObject.put("country_code", response.getCountryCode());
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryCountry", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("queryCountry", jsonObject);
            }
        });
    }

    public void queryPurchaseAlert(String productData) {
        Product product = null;
        try {
            product = new Product(new JSONObject(productData));
        } catch (Exception e) {
            UnityMessageSender.sendFailureMessage("queryPurchaseAlert", 0, "Illegal data.");
            return;
        }
        Shop.getInstance().queryPurchaseAlert(product, new PaymentListener<PurchaseAlert>() {

            // The message name is held once in the listener, so success, conversion failure and
            // library error all report under the same name.
            private String mCallbackName = "queryPurchaseAlert";

            @Override
            public void onSuccess(PurchaseAlert response) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // The keys here are camelCase, unlike the snake_case keys used by most other
                    // messages.
                    jsonObject.put("totalAmount", response.getTotalAmount());
                    jsonObject.put("thresholdAmount", response.getThresholdAmount());
                    jsonObject.put("price", response.getPrice());
                    jsonObject.put("purchaseAlert", response.isPurchaseAlert());
                    jsonObject.put("displayAlert", response.isDisplayAlert());
                    UnityMessageSender.sendSuccessMessage(mCallbackName, jsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(mCallbackName, 0, "Illegal data.");
                    return;
                }
            }

            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage(mCallbackName, code, description);
            }
        }, "UTF-8");
    }

    public void queryPurchaseAlertSetting() {
        Shop.getInstance().getPurchaseAlertSetting(new PaymentListener<PurchaseAlertSetting>() {

            private String mCallbackName = "queryPurchaseAlertSetting";

            @Override
            public void onSuccess(PurchaseAlertSetting response) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("purchaseAlert", response.isPurchaseAlert());
                    jsonObject.put("thresholdAmount", response.getThresholdAmount());
                    UnityMessageSender.sendSuccessMessage(mCallbackName, jsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(mCallbackName, 0, "Illegal data.");
                    return;
                }
            }

            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage(mCallbackName, code, description);
            }
        });
    }

    public void updatePurchaseAlertSetting(boolean purchaseAlert, double amount) {
        // The amount is passed through unchanged. Both outcomes report under
        // "updatePurchaseAlertSetting", with no payload on success.
        Shop.getInstance().updatePurchaseAlertSetting(purchaseAlert, amount, new PaymentListener<Void>() {

            private String mCallbackName = "updatePurchaseAlertSetting";

            @Override
            public void onSuccess(Void response) {
                UnityMessageSender.sendSuccessMessage(mCallbackName, null);
            }

            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage(mCallbackName, code, description);
            }
        }, "UTF-8");
    }

    public void queryTicketStatus() {
        Shop.getInstance().queryTicketStatus(new PaymentListener<TicketList>() {
            @Override
            public void onSuccess(TicketList ticketList) {
                try {
                    // Each ticket is copied field by field into its own object. A put that throws
                    // aborts the whole list and sends a failure instead of a partial one.
                    JSONArray tickets = new JSONArray();
                    // An empty ticket list still succeeds and sends {"tickets": []}.
                    for (Ticket ticket : ticketList.getTickets()) {
                        JSONObject singleTicket = new JSONObject();
                        singleTicket.put("amenityLabel", ticket.getAmenityLabel());
                        singleTicket.put("ticketStartDatetime", ticket.getTicketStartDatetime());
                        singleTicket.put("ticketEndDatetime", ticket.getTicketEndDatetime());
                        singleTicket.put("allowNextPurchase", ticket.getAllowNextPurchase());
                        singleTicket.put("validDays", ticket.getValidDays());
                        tickets.put(singleTicket);
                    }

                    JSONObject response = new JSONObject();
                    response.put("tickets", tickets);
                    UnityMessageSender.sendSuccessMessage("queryTicketStatus", response);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryTicketStatus", 0, "Illegal data.");
                    return;
                }
            }

            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("queryTicketStatus", code, description);
            }
        });
    }

    public void queryBalance(int expireDate) {
        // -1 means no expiry date was given and selects the overload without one. Any other value,
        // including 0, is passed through as the expiry date.
        if (expireDate == -1) {
            DepositBook.getInstance().queryBalance(new PaymentListener<Balance>() {
                @Override
                public void onError(int code, String description) {
                    UnityMessageSender.sendFailureMessage("queryBalance", code, description);
                }

                @Override
                public void onSuccess(Balance response) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response.toString()).getJSONObject("entry");
                    } catch (JSONException e) {
                        UnityMessageSender.sendFailureMessage("queryBalance", 0, "Illegal data.");
                        return;
                    }
                    UnityMessageSender.sendSuccessMessage("queryBalance", jsonObject);
                }
            });
        } else {
            DepositBook.getInstance().queryBalance(expireDate,
                    new PaymentListener<Balance>() {
                        @Override
                        public void onError(int code, String description) {
                            UnityMessageSender.sendFailureMessage("queryBalance", code, description);
                        }

                        @Override
                        public void onSuccess(Balance response) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response.toString()).getJSONObject("entry");
                            } catch (JSONException e) {
                                UnityMessageSender.sendFailureMessage("queryBalance", 0, "Illegal data.");
                                return;
                            }
                            UnityMessageSender.sendSuccessMessage("queryBalance", jsonObject);
                        }
                    });
        }
    }

    public void queryBalanceList(int includeNonBundledBalance,
            int expireDate, int offset) {

        // -1 means no offset was given and selects the overload without one. Both branches report
        // under "queryBalanceUntilExpireDate" and unwrap "entry" the same way.
        if (offset == -1) {
            DepositBook.getInstance().queryBalanceList(includeNonBundledBalance,
                    expireDate, new PaymentListener<BalanceList>() {
                        @Override
                        public void onError(int code, String description) {
                            UnityMessageSender.sendFailureMessage("queryBalanceUntilExpireDate", code, description);
                        }

                        @Override
                        public void onSuccess(BalanceList response) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response.toString()).getJSONObject("entry");
                            } catch (JSONException e) {
                                UnityMessageSender.sendFailureMessage("queryBalanceUntilExpireDate", 0, "Illegal data.");
                                return;
                            }
                            UnityMessageSender.sendSuccessMessage("queryBalanceUntilExpireDate", jsonObject);
                        }
                    });
        } else {
            DepositBook.getInstance().queryBalanceList(includeNonBundledBalance,
                    expireDate, offset, new PaymentListener<BalanceList>() {
                        @Override
                        public void onError(int code, String description) {
                            UnityMessageSender.sendFailureMessage("queryBalanceUntilExpireDate", code, description);
                        }

                        @Override
                        public void onSuccess(BalanceList response) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response.toString()).getJSONObject("entry");
                            } catch (JSONException e) {
                                UnityMessageSender.sendFailureMessage("queryBalanceUntilExpireDate", 0, "Illegal data.");
                                return;
                            }
                            UnityMessageSender.sendSuccessMessage("queryBalanceUntilExpireDate", jsonObject);
                        }
                    });
        }
    }

    public void queryHistory(int offset, int max) {
        // offset and max are passed through unchanged. Results use the name
        // "queryTransactionHistory" and only the "entry" object as payload.
        DepositBook.getInstance().queryHistory(offset, max, new PaymentListener<TransactionHistory>() {

            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("queryTransactionHistory", code, description);
            }

            @Override
            public void onSuccess(TransactionHistory response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString()).getJSONObject("entry");
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryTransactionHistory", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("queryTransactionHistory", jsonObject);
            }
        });
    }

    public void queryRefundBalance() {
        // The payload is only the "entry" object of the response. It is reported under
        // "queryRefundBalance".
        DepositBook.getInstance().queryRefundBalance(new PaymentListener<RefundBalance>() {
            @Override
            public void onError(int code, String description) {
                UnityMessageSender.sendFailureMessage("queryRefundBalance", code, description);
            }

            @Override
            public void onSuccess(RefundBalance response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString()).getJSONObject("entry");
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("queryRefundBalance", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("queryRefundBalance", jsonObject);
            }
        });
    }

    public String getAppId() {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        // Returns null before initializePayment.
        return mPayment.getAppId();
    }

    /**
     * Returns the error as a JSON string with error_code, error_message, error_level and
     * error_location. Returns null before initializePayment or if a put throws.
     */
    public String getError(int errorCode) {
        if (mPayment == null) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        PaymentError paymentError = mPayment.getError(errorCode);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_code", paymentError.getErrorCode())
                    .put("error_message", paymentError.getErrorMessage())
                    .put("error_level", paymentError.getErrorLevel())
                    .put("error_location", paymentError.getErrorLocation());
        } catch (JSONException e) {
            return null;
        }

        return jsonObject.toString();
    }

    public void verifyDevice(final String safetyNetNonce) {
        Payment.getInstance().verifyDevice(safetyNetNonce, new PaymentListener<DeviceVerifyResult>() {
            @Override
            public void onError(int code, String message) {
                UnityMessageSender.sendFailureMessage("verifyDevice", code, message);
            }

            @Override
            public void onSuccess(DeviceVerifyResult response) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // The package name is sent under the key "bundle_id".
                    jsonObject.put("verify_result_code", response.getVerifyResultCode())
                            .put("compromised", response.isCompromised())
                            .put("emulator", response.isEmulator())
                            .put("debug", response.isDebug())
                            .put("installer", response.getInstaller())
                            .put("bundle_id", response.getPackageName())
                            .put("app_version", response.getAppVersion())
                            .put("os_version", response.getOsVersion());

                    // Flatten the SafetyNet result into a nested entry
                    DeviceVerifyResult.SafetyNetResult sfResult = response.getSafetyNetResult();
                    // "sf_entry" is added only when a SafetyNet result exists. Otherwise the
                    // message has just the top-level fields.
                    if (sfResult != null) {
                        JSONObject entryObject = new JSONObject();
                        entryObject
                                .put("verify_result_code", sfResult.getVerifyResultCode())
                                .put("apk_package_name", sfResult.getApkPackageName())
                                .put("apk_certificate_digest", sfResult.getApkCertificateDigest())
                                .put("apk_digest", sfResult.getApkDigest())
                                .put("cts_profile_match", sfResult.isCtsProfileMatch())
                                .put("basic_integrity", sfResult.isBasicIntegrity());
                        jsonObject.put("sf_entry", entryObject);
                    }
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage("verifyDevice", 0, "Illegal data.");
                    return;
                }
                UnityMessageSender.sendSuccessMessage("verifyDevice", jsonObject);
            }
        });
    }

    public void debugSetForceFailPurchaseCommit(boolean forceFailPurchaseCommit) {
        // This writes a static field, so the setting stays in effect for the process until it is
        // set again.
        PurchaseSettings.sForceFailPurchaseCommit = forceFailPurchaseCommit;
    }

    public void debugSetSkipConsumePurchase(boolean skip) {
        // This writes a static field, so the setting stays in effect for the process until it is
        // set again.
        PurchaseSettings.sSkipConsumePurchase = skip;
    }

    public void debugGameLibProductListPriority(boolean priority) {
        // This writes a static field, so the setting stays in effect for the process until it is
        // set again.
        PurchaseSettings.sPrioritizeGameLibProductList = priority;
    }

}
