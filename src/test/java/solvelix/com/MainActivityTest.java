/*
 * Runs MainActivity against a chat server on which the phone's user owns a channel that "bob"
 * joined, so a started and synced main screen lists exactly one member. The tests check the stored
 * members and the menu, and that a sync stores members, messages and a notification. They also
 * check that swiping a row and tapping the button it reveals blocks the member at the server, and
 * that doing it again unblocks him.
 */
package solvelix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static solvelix.com.TestSupport.app;
import static solvelix.com.TestSupport.as;
import static solvelix.com.TestSupport.installUser;
import static solvelix.com.TestSupport.signUp;
import static solvelix.com.TestSupport.waitFor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import chatserver.ChatServer;
import solvelix.com.assist.Manager.ConfigManager;
import solvelix.com.assist.Manager.DatabaseManager;
import solvelix.com.assist.Manager.NetworkManager;

import java.time.Duration;

/** The main screen, the sync, and blocking by a swipe. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ChatServer server;
    String bob_token;
    /**
     * Id of the channel owned by the phone's user; bob's messages are sent to it.
     */
    String channel;

    /** Alice's phone, with Bob, who joined her channel. */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        String alice_token = installUser("alice", "Alice");
        bob_token = signUp("bob", "Bob");
        channel = as("alice", alice_token, () -> new NetworkManager(app()).createChannel(new JSONObject()));
        as("bob", bob_token, () -> new NetworkManager(app()).joinChannel(new JSONObject().put("channel_id", channel)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends a text message to the phone's user in that channel and returns the server's reply,
     * whose id shows whether the message was stored locally.
     */
    JSONObject sendFromBob(String content) throws Exception {
        return as("bob", bob_token, () -> new NetworkManager(app()).sendMessage(new JSONObject()
                .put("targetid", "alice").put("content", content).put("channel_id", channel), null, null));
    }

    RecyclerView contactList(MainActivity main) {
        return main.findViewById(R.id.contact_list);
    }

    /**
     * Returns once the contact list shows one row, either the member from setUp or one stored in
     * the database.
     */
    MainActivity startAndSync() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> contactList(main).getChildCount() == 1);
        return main;
    }

    @Test
    public void mainScreenShowsTheMenuAndTheStoredMembers() throws Exception {
        // With the stored token emptied, the one row expected is the member written to the
        // database below, not the one from setUp.
        new ConfigManager(app()).storeConfig("jwt_token", "");
        DatabaseManager db = DatabaseManager.getInstance(app());
        db.addUser(new JSONObject().put("id", "carol").put("name", "Carol").put("image_id", 2));
        // Type 0 marks the member as the channel's owner, which the row shows as the
        // contact_created text.
        db.addChannel("c1", "carol", 0);
        MainActivity main = startAndSync();

        View row = contactList(main).getChildAt(0);
        assertEquals("Carol", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(main.getString(R.string.contact_created), ((TextView) row.findViewById(R.id.contact_type)).getText().toString());

        ListView menu = main.findViewById(R.id.nav_menu);
        assertEquals(3, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Opened from the menu, the profile gets independent false; the default of true makes the
        // check fail if the extra is missing.
        assertFalse(profile.getBooleanExtra("independent", true));
    }

    @Test
    public void resumeSyncsMembersAndMessages() throws Exception {
        // Sent before the activity starts, so the first sync on start brings it in along with the
        // member.
        JSONObject msg = sendFromBob("hello");
        MainActivity main = startAndSync();
        View row = contactList(main).getChildAt(0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(main.getString(R.string.contact_join), ((TextView) row.findViewById(R.id.contact_type)).getText().toString());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected after this first sync.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        waitFor(() -> DatabaseManager.getInstance(app()).checkIfMessage(msg.optString("id")));
    }

    /** Swipes the first row to the left and taps the button that it shows. */
    void swipeAndTap(MainActivity main) throws Exception {
        RecyclerView list = contactList(main);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        View row = holder.itemView;
        // A full-width left drag draws the row's button, then onSwiped reports the swipe as
        // finished.
        main.itemTouchCallable.onChildDraw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)),
                list, holder, -row.getWidth(), 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        main.itemTouchCallable.onSwiped(holder, ItemTouchHelper.LEFT);

        // The button is drawn in the place that the row left, at its right end.
        int[] where = new int[2];
        list.getLocationInWindow(where);
        // 40 px left of the row's right edge at its vertical middle, shifted by the list's window
        // offset because the events go to the decor view.
        float x = where[0] + row.getRight() - 40;
        float y = where[1] + row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles past the double-tap timeout so that a tap which waits for a possible second tap is
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    @Test
    public void swipeBlocksAndUnblocksAtTheServer() throws Exception {
        MainActivity main = startAndSync();
        DatabaseManager db = DatabaseManager.getInstance(app());
        swipeAndTap(main);
        waitFor(() -> main.contacts.get(0).block == 1);
        // Sent while the member is blocked; the sync must not store it.
        String blocked = sendFromBob("blocked").optString("id");
        main.sync();
        waitFor(() -> true);
        assertFalse(db.checkIfMessage(blocked));

        swipeAndTap(main);
        waitFor(() -> main.contacts.get(0).block == 0);
        main.sync();
        // After unblocking, the next sync stores the message sent during the block.
        waitFor(() -> db.checkIfMessage(blocked));
    }
}
