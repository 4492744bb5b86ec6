package net.talveren.gamelib.ggllibraryunity;

import android.app.Activity;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.talveren.gamelib.moderation.unity.UnityPluginKeywordFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Unity game on the Android host (Robolectric), calling both bridges as
 * Unity does, and prints every message that Unity receives. Run it with the README's start
 * command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void play() throws Exception {
        Activity activity = UnityGame.start();

        UnityPluginPayment payment = UnityPluginPayment.instance();
        payment.initializePayment(activity, "1234", "client-1", new HashMap<>());
        payment.authorize("authz-1");
        System.out.println("uuid " + payment.getUuid() + ", signed in " + payment.isAuthorized());
        payment.registerAge(true, "terms-v2");
        payment.verifyAge();
        payment.requestMigrationCode(30);
        payment.queryProductList();
        payment.queryOrder("{\"product_id\":\"coins_100\"}");
        payment.queryBalance(-1);

        UnityPluginKeywordFilter keywordFilter = UnityPluginKeywordFilter.getInstance();
        keywordFilter.initialize(activity, "game-1", "consumer-1", new HashMap<>());
        keywordFilter.authorize("user-1");
        keywordFilter.queryKeywordList();
        keywordFilter.filter("good game");
        keywordFilter.filterWithBase64EncodedString(
                Base64.encodeToString("you CHEAT".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

        System.out.println("Unity received:");
        for (String message : UnityGame.messages()) {
            System.out.println("  " + message);
        }
    }
}
