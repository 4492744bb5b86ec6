/*
 * Tests the keyword filter bridge, whose replies come under names starting with keywordfilter_.
 * restart recreates the bridge singleton as a new process would, while what the app stored stays.
 * That lets the tests check what survives a restart: the signature of a given text and a cached
 * keyword list. Filtering gives 0 or 1 once the user is signed in and the list is loaded; before
 * that the tests see 2.
 */
package net.talveren.gamelib.moderation.unity;

import static net.talveren.gamelib.ggllibraryunity.UnityGame.data;
import static net.talveren.gamelib.ggllibraryunity.UnityGame.failureCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.talveren.gamelib.ggllibraryunity.UnityGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginKeywordFilterTest {

	private UnityPluginKeywordFilter mPlugin;

	@Before
	public void startGame() throws Exception {
		// Every test starts on a freshly initialized bridge that is not signed in.
		mPlugin = restart();
	}

	/** Starts the game afresh, as a new process does; what the app stored stays. */
	private static UnityPluginKeywordFilter restart() throws Exception {
		Activity activity = UnityGame.start();
		UnityPluginKeywordFilter plugin = UnityPluginKeywordFilter.getInstance();
		plugin.initialize(activity, "game-1", "consumer-1", new HashMap<>());
		return plugin;
	}

	private int filterStatus(String text) throws Exception {
		mPlugin.filter(text);
		return data("keywordfilter_filter").getInt("filter_status");
	}

	@Test
	public void signsInAndSigns() throws Exception {
		// An empty user id fails with 1001 and leaves the bridge signed out.
		mPlugin.authorize("");
		assertEquals(1001, failureCode("keywordfilter_authorize"));
		assertFalse(mPlugin.isAuthorized());
		mPlugin.authorize("user-1");
		assertNull(data("keywordfilter_authorize"));
		assertTrue(mPlugin.isAuthorized());
		mPlugin.resetAuthorization();
		assertFalse(mPlugin.isAuthorized());

		// Signatures differ per text and stay equal across a restart even though the uuid changes,
		// so they cannot depend on the uuid.
		assertNotEquals(mPlugin.sign("say hi"), mPlugin.sign("say bye"));
		String signature = mPlugin.sign("say hi");
		String uuid = mPlugin.getUuid();
		mPlugin = restart();
		assertEquals(signature, mPlugin.sign("say hi"));
		assertNotEquals(uuid, mPlugin.getUuid());
	}

	@Test
	public void registersAndQueriesUserIds() throws Exception {
		// Registering before sign-in fails with 2001, and querying while signed in with nothing
		// registered fails with 2002.
		mPlugin.registerXuid("x-user", "app-1");
		assertEquals(2001, failureCode("keywordfilter_registerXUID"));
		mPlugin.authorize("user-1");
		mPlugin.queryXuid();
		assertEquals(2002, failureCode("keywordfilter_queryXUID"));

		mPlugin.registerXuid("x-user", "app-1");
		assertNull(data("keywordfilter_registerXUID"));
		mPlugin.queryXuid();
		assertEquals("x-user", data("keywordfilter_queryXUID").getString("x_uid"));
		// Queried with 3, it returns the app id that was registered along with the user.
		mPlugin.queryXuid(3);
		assertEquals("app-1", data("keywordfilter_queryXUID").getString("x_app_id"));
	}

	@Test
	public void loadsAndCachesTheKeywordList() throws Exception {
		// Fetching the list fails with 2001 while signed out. Once fetched, isReady still holds
		// after a restart; clearCache ends that for this run and the next.
		mPlugin.queryKeywordList();
		assertEquals(2001, failureCode("keywordfilter_updateKeywordList"));
		mPlugin.authorize("user-1");
		assertFalse(mPlugin.isReady());
		mPlugin.queryKeywordList();
		assertNull(data("keywordfilter_updateKeywordList"));
		assertTrue(mPlugin.isReady());

		mPlugin = restart();
		assertTrue(mPlugin.isReady());
		mPlugin.clearCache();
		assertFalse(mPlugin.isReady());
		mPlugin = restart();
		assertFalse(mPlugin.isReady());

		mPlugin.authorize("user-1");
		// With caching off, a fetched list makes the bridge ready only until the next restart.
		mPlugin.setCacheEnabled(false);
		mPlugin.queryKeywordList();
		assertTrue(mPlugin.isReady());
		mPlugin = restart();
		assertFalse(mPlugin.isReady());
	}

	@Test
	public void filtersTextHoldingAListedWord() throws Exception {
		// Without a loaded list, filter gives status 2 and isRestricted is false.
		assertEquals(2, filterStatus("you cheat"));
		assertFalse(mPlugin.isRestricted("you cheat"));
		mPlugin.authorize("user-1");
		mPlugin.queryKeywordList();

		// Upper-case text with punctuation still matches (1), and text without a listed word gives
		// 0.
		assertEquals(1, filterStatus("You CHEAT!"));
		assertEquals(0, filterStatus("good game"));
		assertTrue(mPlugin.isRestricted("what a Scam"));
		assertFalse(mPlugin.isRestricted("well played"));
		// The Base64 variant decodes the text before filtering, and the DEFAULT flag, which
		// appends a line break, is accepted as well.
		mPlugin.filterWithBase64EncodedString(Base64.encodeToString("total noob".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
		assertEquals(1, data("keywordfilter_filter").getInt("filter_status"));
	}
}
