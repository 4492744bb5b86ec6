package net.talveren.gamelib.ggllibraryunity;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.talveren.gamelib.moderation.unity.UnityPluginKeywordFilter;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game in the tests and the example: starts the app afresh, as a new process
 * would, and reads the messages that Unity received.
 */
public class UnityGame {

    /** Drops both bridges, as a restart of the game does, and gives a new running activity. */
    public static Activity start() throws ReflectiveOperationException {
        for (Field singleton : new Field[] {
                UnityPluginPayment.class.getDeclaredField("sUnityPluginPayment"),
                UnityPluginKeywordFilter.class.getDeclaredField("sUnityPluginKeywordFilter")}) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        ShadowLog.clear();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Every message Unity received, as "name: message". */
    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg.substring(UnityMessageSender.GAME_OBJECT.length() + 1));
        }
        return messages;
    }

    /** The last message Unity received under this name, or null when there is none. */
    public static JSONObject message(String name) throws JSONException {
        JSONObject last = null;
        for (String message : messages()) {
            if (message.startsWith(name + ": ")) {
                last = new JSONObject(message.substring(name.length() + 2));
            }
        }
        return last;
    }

    /** The data of the last message under this name, which must be a success. */
    public static JSONObject data(String name) throws JSONException {
        JSONObject message = message(name);
        if (!"success".equals(message.getString("result"))) {
            throw new AssertionError(name + " failed: " + message);
        }
        return message.optJSONObject("data");
    }

    /** The code of the last message under this name, which must be a failure. */
    public static int failureCode(String name) throws JSONException {
        JSONObject message = message(name);
        if (!"failure".equals(message.getString("result"))) {
            throw new AssertionError(name + " succeeded: " + message);
        }
        return message.getInt("code");
    }
}
