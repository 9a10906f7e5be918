/*
 * Calls DBUtil.addChannels and DBUtil.addMessages directly with hand-built JSON rows and checks
 * the database, the notifications and the app's files. Each test repeats or varies one input. It
 * shows that a row seen twice is kept once, that only a changed negative image_id fetches an
 * avatar, that an error answer leaves no file, and that file messages go to disk instead of the
 * message table.
 */
package solvelix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solvelix.com.TestSupport.app;
import static solvelix.com.TestSupport.as;
import static solvelix.com.TestSupport.signUp;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chatserver.ChatServer;
import solvelix.com.assist.Config.AppSettings;
import solvelix.com.assist.Data.MessageType;
import solvelix.com.assist.Manager.DatabaseManager;
import solvelix.com.assist.Manager.NetworkManager;
import solvelix.com.tools.DBUtil;
import solvelix.com.tools.ImageUtil;

import java.io.File;

/** The rules that the sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {
    ChatServer server;
    String bob_token;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // The phone's user is put into AppSettings directly; NetworkManager calls for this user
        // are made without as.
        AppSettings.userid = "alice";
        AppSettings.jwt_token = signUp("alice", "Alice");
        bob_token = signUp("bob", "Bob");
        // addChannels writes avatars into this folder, which the app otherwise creates on its
        // first start.
        new File(app().getFilesDir(), "avatar").mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * One joined member of channel c1; only image_id varies between calls.
     */
    static JSONArray member(int image_id) throws Exception {
        return new JSONArray().put(new JSONObject().put("id", "bob").put("channel_id", "c1")
                .put("isJoin", 1).put("name", "Bob").put("image_id", image_id));
    }

    @Test
    public void theSameMemberTwiceNotifiesOnce() throws Exception {
        // The second call with an identical row adds neither a contact nor a notification.
        DBUtil.addChannels(app(), member(1));
        DBUtil.addChannels(app(), member(1));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, DatabaseManager.getInstance(app()).getContacts().size());
    }

    @Test
    public void aChangedNegativeImageFetchesTheAvatarAndItsThumb() throws Exception {
        // A 256x256 bitmap saved to a cache file and uploaded as bob's avatar with upload type 1.
        File picture = ImageUtil.bitmapToCacheFile(app(), "bob.png", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        as("bob", bob_token, () -> new NetworkManager(app()).updateInfo(new JSONObject()
                .put("image_id", -4).put("image", picture.getPath()), 1));
        // With image_id 1 nothing is downloaded, so the avatar file is still missing.
        DBUtil.addChannels(app(), member(1));
        File avatar = new File(app().getFilesDir(), "avatar/bob");
        assertFalse(avatar.exists());

        // Changing to -4 triggers the download: the saved avatar has the uploaded file's size, a
        // _thumb file is written next to it, and the stored user row takes the new image_id.
        DBUtil.addChannels(app(), member(-4));
        assertEquals(picture.length(), avatar.length());
        assertTrue(new File(app().getFilesDir(), "avatar/bob_thumb").length() > 0);
        assertEquals(-4, DatabaseManager.getInstance(app()).getUserInfo("bob").getInt("image_id"));
    }

    @Test
    public void anErrorStatusSavesNeitherAvatarNorFile() throws Exception {
        // Bob has no custom avatar and the file was never sent: the server answers 404 to both.
        DBUtil.addChannels(app(), member(1));
        // The change to -4 still asks for the avatar, but the error answer leaves no file.
        DBUtil.addChannels(app(), member(-4));
        assertFalse(new File(app().getFilesDir(), "avatar/bob").exists());

        // An MT_EFILE row whose file was never uploaded.
        DBUtil.addMessages(app(), new JSONArray().put(new JSONObject().put("id", "m9")
                .put("_type", MessageType.MT_EFILE.getVal()).put("filename", "lost.txt")));
        assertFalse(new File(app().getFilesDir(), "lost.txt").exists());
    }

    @Test
    public void aFileMessageIsSavedAndNotStored() throws Exception {
        File file = new File(app().getCacheDir(), "notes.txt");
        java.nio.file.Files.write(file.toPath(), "some notes".getBytes());
        // "bob" sends a real file message, which then comes back through readMessages for the
        // phone's user.
        JSONObject sent = as("bob", bob_token, () -> new NetworkManager(app()).sendMessage(new JSONObject()
                .put("targetid", "alice").put("content", "a file").put("channel_id", "c1"), MessageType.MT_EFILE, file));

        DBUtil.addMessages(app(), new NetworkManager(app()).readMessages().getJSONArray("messages"));
        assertEquals("some notes", new String(java.nio.file.Files.readAllBytes(new File(app().getFilesDir(), "notes.txt").toPath())));
        // The file message is written to files/ under its filename, and its id is never stored as
        // a message.
        assertFalse(DatabaseManager.getInstance(app()).checkIfMessage(sent.getString("id")));
    }

    @Test
    public void aRepeatedMessageIsStoredOnce() throws Exception {
        // The same id m1 both times.
        JSONArray messages = new JSONArray().put(new JSONObject().put("id", "m1").put("channel_id", "c1")
                .put("userid", "bob").put("targetid", "alice").put("content", "hi").put("filename", "").put("timestamp", 1));
        DBUtil.addMessages(app(), messages);
        DBUtil.addMessages(app(), messages);
        assertEquals(1, DatabaseManager.getInstance(app()).getMessages("c1", "bob").size());
    }
}
