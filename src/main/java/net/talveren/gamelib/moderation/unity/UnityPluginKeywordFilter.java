/*
 * Exposes a keyword moderation service to a Unity game through one shared bridge object. A caller
 * gets the instance, calls initialize to create the wrapped KeywordFilter, and then uses the other
 * methods. Until initialize has run, each of those methods only logs an error and returns null,
 * false or nothing. Synchronous queries return the filter's answer directly. Asynchronous
 * operations register a listener that forwards the outcome to Unity through UnityMessageSender,
 * under a fixed key for each operation.
 */
package net.talveren.gamelib.moderation.unity;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.talveren.gamelib.ggllibraryunity.UnityMessageSender;
import net.talveren.gamelib.moderation.FilteringResultListener;
import net.talveren.gamelib.moderation.KeywordFilter;
import net.talveren.gamelib.moderation.KeywordFilterListener;
import net.talveren.gamelib.moderation.Xuid;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPluginKeywordFilter {

	/**
	 * Controls only the debug traces; the Log.e lines for a missing filter are written whatever
	 * this flag holds.
	 */
	public static boolean LOG_ENABLE = false;
	
	private static final String TAG = "UnityPluginKeywordFilter";
	/**
	 * Created by the first getInstance call and kept from then on, so every caller shares the same
	 * wrapped filter.
	 */
	private static UnityPluginKeywordFilter sUnityPluginKeywordFilter = null;

	/**
	 * Stays null until initialize runs, and every method that uses the filter tests it first.
	 */
	private KeywordFilter mKeywordFilter = null;

	public static UnityPluginKeywordFilter getInstance(){
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#getInstance");
		}
		if (sUnityPluginKeywordFilter == null) {
			sUnityPluginKeywordFilter = new UnityPluginKeywordFilter();
		}
		return sUnityPluginKeywordFilter;
	}

	/**
	 * Only the first call made while the field is null initializes KeywordFilter. Later calls
	 * leave the existing filter unchanged, even with a different game id, key or options. Here the
	 * options map is read only for the log line, through its serverUrlSuffix entry.
	 */
	public void initialize(Activity activity, String gameId, String consumerKey, Map<String, String> options) {
		if(LOG_ENABLE){
			Log.d(TAG, ">> UnityPluginKeywordFiltert#initialize("+gameId+", "+consumerKey+", "+options.get("serverUrlSuffix")+")");
		}
		if (mKeywordFilter == null) {
			KeywordFilter.initialize(activity, gameId, consumerKey, options);
			mKeywordFilter = KeywordFilter.getInstance();
		}
		if(LOG_ENABLE){
			Log.d(TAG, "<< "+TAG+"#initialize");
		}
	}

	public void authorize(String userId) {
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#authorize");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return;
		}

		// The result arrives later through the listener, so this method returns before
		// authorization finishes. Unity learns the outcome from a message keyed
		// keywordfilter_authorize, which carries the error code and text on failure.
		mKeywordFilter.authorize(userId, new KeywordFilterListener<Void>() {
			@Override
			public void onSuccess(Void result) {
				if(LOG_ENABLE){
					Log.d(TAG, "authorize#onSuccess response : null");
				}
				
				UnityMessageSender.sendSuccessMessage("keywordfilter_authorize", null);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				if(LOG_ENABLE){
					Log.d(TAG, "authorize#onError response : " + errorMessage);
				}

				UnityMessageSender.sendFailureMessage("keywordfilter_authorize", errorCode, errorMessage);
			}
		});
	}

	/**
	 * Reported to Unity under keywordfilter_registerXUID, with no payload on success, as with
	 * authorize.
	 */
	public void registerXuid(String userId, String applicationId) {
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#registerXuid");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return;
		}

		mKeywordFilter.registerXuid(userId, applicationId, new KeywordFilterListener<Void>() {
			@Override
			public void onSuccess(Void result) {
				if(LOG_ENABLE){
					Log.d(TAG, "registerXuid#onSuccess response : null");
				}

				UnityMessageSender.sendSuccessMessage("keywordfilter_registerXUID", null);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				if(LOG_ENABLE){
					Log.d(TAG, "registerXuid#onError response : " + errorMessage);
				}

				UnityMessageSender.sendFailureMessage("keywordfilter_registerXUID", errorCode, errorMessage);
			}
		});
	}

	/**
	 * Returns null before initialization, so callers cannot tell that case apart from a filter
	 * that has no id.
	 */
	public String getUuid() {
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#getUuid");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return null;
		}
		return mKeywordFilter.getUuid();
	}

	public void queryXuid() {
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#queryXuid");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return;
		}

		mKeywordFilter.queryXuid(new KeywordFilterListener<Xuid>() {
			@Override
			public void onSuccess(Xuid xuid) {
				JSONObject message = null;
				try {
					// Depends on the Xuid's string form being a JSON object. If it does not parse,
					// Unity gets a failure with code 0 and "Illegal data." in place of a success.
					message = new JSONObject(xuid.toString());
				} catch (JSONException e) {
					if(LOG_ENABLE){
						Log.d(TAG, "queryXuid#onError");
					}
					UnityMessageSender.sendFailureMessage("keywordfilter_queryXUID", 0, "Illegal data.");
					return;
				}
				if(LOG_ENABLE){
					Log.d(TAG, "queryXuid#onSuccess");
				}
				
				UnityMessageSender.sendSuccessMessage("keywordfilter_queryXUID", message);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				if(LOG_ENABLE){
					Log.d(TAG, "queryXuid#onError response : " + errorMessage);
				}

				UnityMessageSender.sendFailureMessage("keywordfilter_queryXUID", errorCode, errorMessage);
			}
		});
	}

	/**
	 * Returns false before initialization, which looks the same as a real unauthorized state.
	 */
	public boolean isAuthorized() {
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#isAuthorized");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return false;
		}
		return mKeywordFilter.isAuthorized();
	}

	public void resetAuthorization() {
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#resetAuthorization");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return;
		}
		mKeywordFilter.resetAuthorization();
	}

	/**
	 * Returns null before initialization, so no signature is produced for the command.
	 */
	public String sign(String command) {
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#sign");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return null;
		}
		return mKeywordFilter.sign(command);
	}

	/**
	 * Sends under the same keywordfilter_queryXUID key as the no-argument variant, so Unity
	 * handles both replies alike. The payload here is built field by field instead of being parsed
	 * from the Xuid's string.
	 */
	public void queryXuid(int retryCount) {
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#queryXuid with retry");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return;
		}

		mKeywordFilter.queryXuid(retryCount, new KeywordFilterListener<Xuid>() {
			@Override
			public void onSuccess(Xuid xuid) {
				JSONObject message = null;
				try {
					if(LOG_ENABLE){
						Log.d(TAG, "queryXuid [" + xuid.toString() + "]");
					}
				
					// Gives Unity an object such as {"x_uid": "u1", "x_app_id": "a1"}, built from
					// the Xuid's user id and application id.
					message = new JSONObject();
					message.put("x_uid", xuid.getUserId());
					message.put("x_app_id", xuid.getApplicationId());

				} catch (JSONException e) {
					if(LOG_ENABLE){
						Log.d(TAG, "queryXuid#onError(retry) [" + xuid.toString() + "]");
					}
					UnityMessageSender.sendFailureMessage("keywordfilter_queryXUID", 0, "Illegal data.");
					return;
				}
				if(LOG_ENABLE){
					Log.d(TAG, "queryXuid#onSuccess(retry)");
				}
				UnityMessageSender.sendSuccessMessage("keywordfilter_queryXUID", message);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				if(LOG_ENABLE){
					Log.d(TAG, "queryXuid#onError(retry) response : " + errorMessage);
				}

				UnityMessageSender.sendFailureMessage("keywordfilter_queryXUID", errorCode, errorMessage);
			}
		});
	}

	/**
	 * The result goes out under keywordfilter_updateKeywordList, with no payload on success.
	 */
	public void queryKeywordList() {
		if(LOG_ENABLE){
			Log.d(TAG, TAG + "#queryKeywordList");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return;
		}

		mKeywordFilter.queryKeywordList(new KeywordFilterListener<Void>() {
			@Override
			public void onSuccess(Void result) {
				if(LOG_ENABLE){
					Log.d(TAG, "queryKeywordList#onSuccess response : null");
				}
				
				UnityMessageSender.sendSuccessMessage("keywordfilter_updateKeywordList", null);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				if(LOG_ENABLE){
					Log.d(TAG, "queryKeywordList#onError response : " + errorMessage);
				}

				UnityMessageSender.sendFailureMessage("keywordfilter_updateKeywordList", errorCode, errorMessage);
			}
		});
	}

	/**
	 * Returns false both before initialization and while the wrapped filter reports it is not
	 * ready.
	 */
	public boolean isReady() {
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#isReady");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return false;
		}
		return mKeywordFilter.isReady();
	}

	/**
	 * Ignored before initialization, so a cache setting made too early is dropped and must be
	 * repeated later.
	 */
	public void setCacheEnabled(boolean isEnabled) {
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#setCacheEnabled["+isEnabled+"]");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return;
		}
		mKeywordFilter.setCacheEnabled(isEnabled);
	}

	public void clearCache() {
		if(LOG_ENABLE){
			Log.d(TAG, TAG+"#clearCache");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return;
		}
		mKeywordFilter.clearCache();
	}

	/**
	 * Decodes Base64 with default flags and reads the bytes as UTF-8. For example, "aGk=" becomes
	 * "hi", which is then passed to filter. This method does no null check of its own and relies
	 * on filter for it.
	 */
	public void filterWithBase64EncodedString(String base64EncodedString) {
		String str = null;
		try {
			str = new String(Base64.decode(base64EncodedString, Base64.DEFAULT), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this branch is not expected to
			// run. If it did, nothing would be sent to Unity.
			Log.e(TAG, "Convert UTF-8 string error.");
			return ;
		}
		
		filter(str);
	}
	
	/**
	 * Filtering completes asynchronously. Every status from the listener is reported to Unity as a
	 * success message keyed keywordfilter_filter, so Unity must read filter_status to learn the
	 * outcome.
	 */
	public void filter(String targetString) {
		if(LOG_ENABLE){
			Log.d(TAG, TAG + "#filter["+targetString+"]");
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return;
		}

		mKeywordFilter.filter(targetString, new FilteringResultListener() {
			@Override
			public void onCompleted(int status) {
				if(LOG_ENABLE){
					Log.d(TAG, "queryKeywordList#onCompleted response : "+status);
				}

				JSONObject message = new JSONObject();
				try {
					message.put("filter_status", status);
				} catch (JSONException e) {
					// If storing the status fails, the error is only logged, and the message is
					// still sent without filter_status.
					Log.e(TAG, "Illegal JSON format.");
				}
				UnityMessageSender.sendSuccessMessage("keywordfilter_filter", message);
			}
		});
	}

	/**
	 * Answered synchronously by the wrapped filter. Before initialization it returns false, the
	 * same answer as for an unrestricted string.
	 */
	public boolean isRestricted(String targetString) {
		if(LOG_ENABLE){
			Log.d(TAG, TAG + "#isRestricted" + targetString);
		}
		if(mKeywordFilter == null) {
			Log.e(TAG, "KeywordFilter is null.");
			return false;
		}
		return mKeywordFilter.isRestricted(targetString);
	}
}
