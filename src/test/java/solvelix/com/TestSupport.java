package solvelix.com;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import chatserver.ChatServer;
import solvelix.com.assist.Config.AppSettings;
import solvelix.com.assist.Data.Config;
import solvelix.com.assist.Manager.ConfigManager;
import solvelix.com.assist.Manager.NetworkManager;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/** What the tests share: the stand-in server, other users, and waiting for background work. */
class TestSupport {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static ChatServer startServer() throws Exception {
        // Port 0 lets the system pick a free port; pointing Config.host at it sends the app's
        // requests to this server.
        ChatServer server = ChatServer.start(0);
        Config.host = server.url();
        return server;
    }

    /** Runs call as the user with this id and token, as his own phone would, and returns its result. */
    static <T> T as(String userid, String token, Callable<T> call) throws Exception {
        // AppSettings holds one identity for the whole process, so the caller's is saved here and
        // put back in finally, even when call throws.
        String old_userid = AppSettings.userid;
        String old_token = AppSettings.jwt_token;
        AppSettings.userid = userid;
        AppSettings.jwt_token = token;
        try {
            return call.call();
        } finally {
            AppSettings.userid = old_userid;
            AppSettings.jwt_token = old_token;
        }
    }

    /** Signs the user up at the server with a name and a bundled avatar; returns his token. */
    static String signUp(final String userid, final String name) throws Exception {
        // Sign-in needs no token (the server handles it before checking Authorization), hence the
        // empty one.
        final String token = as(userid, "", () -> new NetworkManager(app()).signin());
        as(userid, token, () -> new NetworkManager(app()).updateInfo(
                new JSONObject().put("id", userid).put("name", name).put("image_id", 1), 0));
        return token;
    }

    /** Leaves the app's config as a finished profile set-up of this user does; returns his token. */
    static String installUser(String userid, String name) throws Exception {
        ConfigManager configManager = new ConfigManager(app());
        configManager.storeConfig("uid", userid);
        configManager.storeConfig("username", name);
        configManager.storeConfig("image_id", "1");
        String token = signUp(userid, name);
        // The token exists only once signUp has returned, so it is stored after it.
        configManager.storeConfig("jwt_token", token);
        // Stored last, once every other field a finished set-up leaves is in place.
        configManager.storeConfig("profile_init", "1");
        return token;
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, about 10 s plus idling time, before failing.
        for (int i = 0; i < 500; i++) {
            // Idling first runs what background threads posted to the main thread, so the
            // condition sees its effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The message of the latest dialog shown. */
    static String latestDialogText() {
        // With no dialog shown yet this is null, and the next line throws NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
