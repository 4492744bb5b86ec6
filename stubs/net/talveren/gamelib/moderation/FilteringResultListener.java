// Replacement of the maker's moderation library, which cannot be had: the result of filtering
// one text.
package net.talveren.gamelib.moderation;

public interface FilteringResultListener {

	int STATUS_CLEAN = 0;
	int STATUS_RESTRICTED = 1;
	int STATUS_NOT_READY = 2;

	void onCompleted(int status);
}
