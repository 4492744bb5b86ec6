package net.talveren.gamelib.ggllibraryunity;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The one channel from both plug-in bridges back to the Unity game: each result becomes one
 * UnitySendMessage call to GAME_OBJECT, with the message name as the method and a JSON text.
 */
public class UnityMessageSender {

    public static final String GAME_OBJECT = "GameLibPlugin";

    public static void sendSuccessMessage(String name, JSONObject data) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("result", "success");
        message.put("data", data == null ? JSONObject.NULL : data);
        send(name, message);
    }

    public static void sendFailureMessage(String name, int code, String description) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("result", "failure");
        message.put("code", code);
        message.put("description", description);
        send(name, message);
    }

    private static void send(String name, Map<String, Object> message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, name, new JSONObject(message).toString());
    }
}
