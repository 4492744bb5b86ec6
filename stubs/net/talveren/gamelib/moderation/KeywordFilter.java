// Replacement of the maker's moderation library, which cannot be had: the chat keyword filter.
// The keyword list that the maker's server would send is keywords.txt, one word a line; the
// loaded list is cached in SharedPreferences. Sign-in is a stand-in: any user id that is not
// empty signs in.
package net.talveren.gamelib.moderation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.talveren.gamelib.core.Digests;

public class KeywordFilter {

	public static final int ERROR_BAD_PARAMETER = 1001;
	public static final int ERROR_NOT_AUTHORIZED = 2001;
	public static final int ERROR_NOT_FOUND = 2002;

	private static final String PREFERENCES_NAME = "net.talveren.gamelib.moderation.KeywordFilter";
	private static final String KEY_KEYWORDS = "keywords";
	private static KeywordFilter sKeywordFilter = null;

	private final SharedPreferences mPreferences;
	private final String mConsumerKey;
	private final String mUuid = UUID.randomUUID().toString();
	private String mUserToken = null;
	private Xuid mXuid = null;
	private boolean mCacheEnabled = true;
	private List<String> mKeywords = null;

	private KeywordFilter(Context context, String consumerKey) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		mConsumerKey = consumerKey;
		String cached = mPreferences.getString(KEY_KEYWORDS, null);
		if (cached != null) {
			mKeywords = Arrays.asList(cached.split("\n"));
		}
	}

	public static void initialize(Activity activity, String gameId, String consumerKey, Map<String, String> options) {
		sKeywordFilter = new KeywordFilter(activity, consumerKey);
	}

	public static KeywordFilter getInstance() {
		return sKeywordFilter;
	}

	private static void fail(KeywordFilterListener<?> listener, int errorCode) {
		String errorMessage = errorCode == ERROR_BAD_PARAMETER ? "Bad parameter."
				: errorCode == ERROR_NOT_AUTHORIZED ? "Not authorized." : "Not found.";
		listener.onError(errorCode, errorMessage);
	}

	public void authorize(String userId, KeywordFilterListener<Void> listener) {
		if (TextUtils.isEmpty(userId)) {
			fail(listener, ERROR_BAD_PARAMETER);
			return;
		}
		mUserToken = UUID.randomUUID().toString();
		listener.onSuccess(null);
	}

	public boolean isAuthorized() {
		return mUserToken != null;
	}

	public void resetAuthorization() {
		mUserToken = null;
	}

	public String getUuid() {
		return mUuid;
	}

	public String sign(String command) {
		return Digests.hmacSha256(mConsumerKey, command);
	}

	public void registerXuid(String userId, String applicationId, KeywordFilterListener<Void> listener) {
		if (!isAuthorized()) {
			fail(listener, ERROR_NOT_AUTHORIZED);
			return;
		}
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(applicationId)) {
			fail(listener, ERROR_BAD_PARAMETER);
			return;
		}
		mXuid = new Xuid(userId, applicationId);
		listener.onSuccess(null);
	}

	public void queryXuid(KeywordFilterListener<Xuid> listener) {
		if (mXuid == null) {
			fail(listener, ERROR_NOT_FOUND);
			return;
		}
		listener.onSuccess(mXuid);
	}

	public void queryXuid(int retryCount, KeywordFilterListener<Xuid> listener) {
		queryXuid(listener);
	}

	public void queryKeywordList(KeywordFilterListener<Void> listener) {
		if (!isAuthorized()) {
			fail(listener, ERROR_NOT_AUTHORIZED);
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				KeywordFilter.class.getResourceAsStream("keywords.txt"), StandardCharsets.UTF_8))) {
			mKeywords = reader.lines().map(String::trim).filter(line -> !line.isEmpty())
					.map(line -> line.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (mCacheEnabled) {
			mPreferences.edit().putString(KEY_KEYWORDS, TextUtils.join("\n", mKeywords)).apply();
		}
		listener.onSuccess(null);
	}

	public boolean isReady() {
		return mKeywords != null;
	}

	public void setCacheEnabled(boolean isEnabled) {
		mCacheEnabled = isEnabled;
	}

	public void clearCache() {
		mPreferences.edit().remove(KEY_KEYWORDS).apply();
		mKeywords = null;
	}

	public void filter(String targetString, FilteringResultListener listener) {
		if (!isReady()) {
			listener.onCompleted(FilteringResultListener.STATUS_NOT_READY);
			return;
		}
		listener.onCompleted(isRestricted(targetString)
				? FilteringResultListener.STATUS_RESTRICTED : FilteringResultListener.STATUS_CLEAN);
	}

	public boolean isRestricted(String targetString) {
		if (mKeywords == null) {
			return false;
		}
		String text = targetString.toLowerCase(Locale.ROOT);
		for (String keyword : mKeywords) {
			if (text.contains(keyword)) {
				return true;
			}
		}
		return false;
	}
}
