// Replacement of the maker's moderation library, which cannot be had: the result of a keyword
// filter call, given before the call returns.
package net.talveren.gamelib.moderation;

public interface KeywordFilterListener<T> {

	void onSuccess(T result);

	void onError(int errorCode, String errorMessage);
}
