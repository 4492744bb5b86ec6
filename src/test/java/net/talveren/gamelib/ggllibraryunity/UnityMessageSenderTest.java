/*
 * Checks the exact text Unity receives, with a success sent through the keyword filter bridge and
 * a failure through the payment bridge. Both are read from the log entries that UnityGame.messages
 * strips of the game object name.
 */
package net.talveren.gamelib.ggllibraryunity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.HashMap;

import net.talveren.gamelib.moderation.unity.UnityPluginKeywordFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityMessageSenderTest {

    @Test
    public void successReachesUnityWithItsPayload() throws Exception {
        Activity activity = UnityGame.start();
        UnityPluginKeywordFilter.getInstance().initialize(activity, "game-1", "key-1", new HashMap<>());

        UnityPluginKeywordFilter.getInstance().filter("hello");

        // The whole list must be this one message, with result before data in the order
        // UnityMessageSender's LinkedHashMap keeps; filter_status is 2 because no keyword list is
        // loaded.
        assertEquals("[keywordfilter_filter: {\"result\":\"success\",\"data\":{\"filter_status\":2}}]",
                UnityGame.messages().toString());
    }

    @Test
    public void failureReachesUnityWithCodeAndDescription() throws Exception {
        Activity activity = UnityGame.start();
        UnityPluginPayment.instance().initializePayment(activity, "1234", "client-1", new HashMap<>());

        // An empty token fails under payment_initialized, not under an authorize name, carrying
        // code 1001 and its description.
        UnityPluginPayment.instance().authorize("");

        JSONObject message = UnityGame.message("payment_initialized");
        assertEquals("failure", message.getString("result"));
        assertEquals(1001, message.getInt("code"));
        assertEquals("Bad parameter.", message.getString("description"));
    }
}
