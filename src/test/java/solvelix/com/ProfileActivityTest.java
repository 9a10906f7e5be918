/*
 * Follows a new user's first start into ProfileActivity and checks the set-up against a chat
 * server started for each test. It covers the stored uid, signing in and saving the name, the
 * three ways to pick a picture from the profile's popup menu, and the error boxes. firstStart goes
 * from MainActivity to the profile, save types a name and waits for an outcome, and pickFromMenu
 * opens the popup menu and returns the intent of the picker it starts.
 */
package solvelix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solvelix.com.TestSupport.app;
import static solvelix.com.TestSupport.as;
import static solvelix.com.TestSupport.latestDialogText;
import static solvelix.com.TestSupport.signUp;
import static solvelix.com.TestSupport.waitFor;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import chatserver.ChatServer;
import solvelix.com.assist.Config.AppSettings;
import solvelix.com.assist.Data.Config;
import solvelix.com.assist.Manager.ConfigManager;
import solvelix.com.assist.Manager.NetworkManager;

import java.io.File;

/** The start, the profile and the bundled avatars. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    ChatServer server;
    /**
     * Reads the config values the app writes, such as uid, jwt_token, profile_init and image_id.
     */
    ConfigManager config;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        config = new ConfigManager(app());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app as a new user does and follows it to the profile set-up. */
    ProfileActivity firstStart() {
        // create() alone is enough: with no profile yet the activity finishes and starts
        // ProfileActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    void save(ProfileActivity profile, String name) throws Exception {
        ((EditText) profile.findViewById(R.id.txt_username)).setText(name);
        profile.findViewById(R.id.btn_ok).performClick();
        // Ends on success, when profile_init reads 1, or as soon as the profile shows its message
        // box.
        waitFor(() -> config.readConfig("profile_init").equals("1") || profile.dlg_msgbox != null);
    }

    /** Taps the profile picture, then the menu row, and returns the activity that it starts. */
    Intent pickFromMenu(ProfileActivity profile, int row) throws Exception {
        profile.findViewById(R.id.profile_image).performClick();
        // pw is the profile's popup window. Its list has the three picker rows used below: row 0
        // is answered with a bitmap, row 1 with a content URI, and row 2 opens ImageSelector.
        ListView menu = (ListView) profile.pw.getContentView().findViewById(R.id.activity_profile_menu);
        menu.performItemClick(null, row, row);
        waitFor(() -> true);
        return shadowOf(profile).getNextStartedActivity();
    }

    @Test
    public void startKeepsOneUserIdAndOpensTheSetUp() {
        ProfileActivity profile = firstStart();
        String uid = config.readConfig("uid");
        // The uid is a 36-character string, and AppSettings carries the same value.
        assertEquals(36, uid.length());
        assertEquals(uid, AppSettings.userid);
        assertTrue(new File(app().getFilesDir(), "avatar").isDirectory());
        // Cancel is hidden during the first set-up.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.btn_cancel).getVisibility());

        // A second start must reuse the stored uid rather than make a new one.
        firstStart();
        assertEquals(uid, config.readConfig("uid"));
    }

    @Test
    public void profileSignsInAndSavesTheNameAtTheServer() throws Exception {
        ProfileActivity profile = firstStart();
        save(profile, "Alice");
        assertEquals("1", config.readConfig("profile_init"));
        assertEquals("Alice", AppSettings.username);
        // Saving signed in and kept a token.
        assertNotEquals("", config.readConfig("jwt_token"));

        // Another user who joins a channel of the new user sees his name.
        String bob_token = signUp("bob", "Bob");
        // Called with no as, so the channel belongs to the newly saved user.
        String channel = new NetworkManager(app()).createChannel(new JSONObject());
        as("bob", bob_token, () -> new NetworkManager(app()).joinChannel(new JSONObject().put("channel_id", channel)));
        JSONArray bob_channels = as("bob", bob_token, () -> new NetworkManager(app()).getChannels());
        // bob's channel list names the owner by the name that was saved at the server.
        assertEquals("Alice", bob_channels.getJSONObject(0).getString("name"));

        profile.findViewById(R.id.btn_complete).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Opened again, the profile shows the saved name.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Built with no intent, the activity reads the stored profile and shows the saved name.
        assertEquals("Alice", ((EditText) again.findViewById(R.id.txt_username)).getText().toString());
    }

    @Test
    public void croppedPhotoIsKeptAndUploaded() throws Exception {
        ProfileActivity profile = firstStart();
        // The picker's result carries a 60x40 bitmap in the data extra.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        shadowOf(profile).receiveResult(pickFromMenu(profile, 0), Activity.RESULT_OK, photo);

        // The profile passes the photo on to the cropper.
        Intent crop = shadowOf(profile).getNextStartedActivity();
        // Built with the crop intent, CropImageActivity sets RESULT_OK at once, and its result
        // intent is handed back to the profile.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // A cropped picture gets a negative tmp_img_id and is written to files/avatar/<uid>.
        assertTrue(profile.tmp_img_id < 0);
        assertTrue(new File(app().getFilesDir() + "/avatar", AppSettings.userid).length() > 0);

        save(profile, "Alice");
        // After saving, the uploaded avatar can be downloaded again by the uid.
        String avatar = new NetworkManager(app()).downloadLink(AppSettings.userid, "downloaded");
        assertTrue(new File(avatar).length() > 0);
    }

    /** A gallery that finds no row for any picture. */
    public static class EmptyGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a cursor with the requested columns and no rows.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aGalleryPictureWithoutRowStillGoesToTheCropper() throws Exception {
        ProfileActivity profile = firstStart();
        Robolectric.setupContentProvider(EmptyGallery.class, "gallery");
        // A content URI of the registered provider, which finds no row for it.
        Intent picked = new Intent().setData(Uri.parse("content://gallery/images/7"));
        shadowOf(profile).receiveResult(pickFromMenu(profile, 1), Activity.RESULT_OK, picked);
        // The cropper still starts although the query found no row.
        assertEquals(CropImageActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bundledAvatarIsChosenFromTheGrid() throws Exception {
        ProfileActivity profile = firstStart();
        Intent select = pickFromMenu(profile, 2);
        ImageSelector selector = Robolectric.buildActivity(ImageSelector.class, select).setup().get();
        // The grid is the only content view of ImageSelector; it holds 4 avatars, and position 3
        // is chosen.
        GridView avatars = (GridView) ((android.view.ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, avatars.getAdapter().getCount());
        avatars.performItemClick(null, 3, 3);
        shadowOf(profile).receiveResult(select, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

        save(profile, "Alice");
        // The position picked in the grid is stored as image_id.
        assertEquals("3", config.readConfig("image_id"));
    }

    @Test
    public void anEmptyNameGivesTheErrorBox() throws Exception {
        ProfileActivity profile = firstStart();
        // OK with the name field left empty.
        profile.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> true);
        assertEquals(profile.getString(R.string.error_username_empty), latestDialogText());
        // The token stays empty.
        assertEquals("", config.readConfig("jwt_token"));
    }

    @Test
    public void aFailedSignInGivesTheWarningBox() throws Exception {
        ProfileActivity profile = firstStart();
        // Stopping the server before saving makes the sign-in fail.
        server.stop();
        save(profile, "Alice");
        assertEquals(profile.getString(R.string.msg_content_auth_fail), latestDialogText());
        assertEquals("", config.readConfig("jwt_token"));
    }

    @Test
    public void aFailedUpdateGivesTheWarningBox() throws Exception {
        ProfileActivity profile = firstStart();
        // A token is already stored, so with the server down the save fails at the update step;
        // the box shows the same auth-fail text and profile_init stays empty.
        config.storeConfig("jwt_token", "stored");
        server.stop();
        save(profile, "Alice");
        assertEquals(profile.getString(R.string.msg_content_auth_fail), latestDialogText());
        assertEquals("", config.readConfig("profile_init"));
    }
}
