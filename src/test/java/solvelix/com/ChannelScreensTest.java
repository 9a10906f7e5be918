/*
 * Drives the channel screens against a chat server started for each test, with "alice" set up
 * through installUser and "bob" through signUp. Sharing is followed from the main menu through
 * SharingActivity to the SMS and mail intents it starts, and joining goes through the menu's Join
 * dialog. The chat test sends a message, reads it at the server as the other user, and checks that
 * a reply appears after a sync.
 */
package solvelix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solvelix.com.TestSupport.app;
import static solvelix.com.TestSupport.as;
import static solvelix.com.TestSupport.installUser;
import static solvelix.com.TestSupport.latestDialogText;
import static solvelix.com.TestSupport.signUp;
import static solvelix.com.TestSupport.waitFor;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import chatserver.ChatServer;
import solvelix.com.assist.Config.AppSettings;
import solvelix.com.assist.Manager.NetworkManager;

/** Sharing a channel, joining one, and the chat. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {
    ChatServer server;
    /**
     * Tokens from setUp; the second one is passed to as whenever a call must be made as "bob".
     */
    String alice_token;
    String bob_token;

    /** The phone's contacts: Dan with a phone number, Eve with a mail address only. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Serves three URIs by path only. /contacts lists both contacts; /data/phones and
         * /data/emails return a data1 column filtered by the contact id in the first selection
         * argument; any other pair gives an empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor;
            if (uri.getPath().equals("/contacts")) {
                cursor = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
                // The has_phone_number flags differ so that one row is shown with a phone number
                // and the other with a mail address only.
                cursor.addRow(new Object[]{1, "Dan", 1});
                cursor.addRow(new Object[]{2, "Eve", 0});
            } else {
                cursor = new MatrixCursor(new String[]{"data1"});
                if (uri.getPath().equals("/data/phones") && args[0].equals("1")) {
                    cursor.addRow(new Object[]{"555-0100"});
                } else if (uri.getPath().equals("/data/emails") && args[0].equals("2")) {
                    cursor.addRow(new Object[]{"eve@example.com"});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        alice_token = installUser("alice", "Alice");
        bob_token = signUp("bob", "Bob");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a fresh MainActivity through its full start and clicks the given row of the
     * navigation menu; row 1 leads to sharing and row 2 to the Join dialog in the tests below.
     */
    MainActivity tapMenu(int row) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is already true, so only waitFor's own steps run before the click.
        waitFor(() -> true);
        ((ListView) main.findViewById(R.id.nav_menu)).performItemClick(null, row, row);
        return main;
    }

    RecyclerView.ViewHolder row(RecyclerView list, int pos) {
        return list.findViewHolderForAdapterPosition(pos);
    }

    @Test
    public void shareSendsTheNewChannelBySmsOrMail() throws Exception {
        // Registered under the contacts authority so the app's contact queries reach
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        // Granted before the activity starts, so SharingActivity can query the contacts instead of
        // taking the denied path tested below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = tapMenu(1);
        Intent[] started = new Intent[1];
        // The one-slot array keeps the intent caught inside the lambda, since a lambda can't
        // assign a local variable.
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        // The token extra is the id of the channel being shared; "bob" later joins with it.
        String token = started[0].getStringExtra("token");
        assertEquals(SharingActivity.class.getName(), started[0].getComponent().getClassName());

        SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class, started[0]).setup().get();
        RecyclerView list = sharing.findViewById(R.id.contact_container);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("555-0100", ((TextView) row(list, 0).itemView.findViewById(R.id.share_phone)).getText().toString());

        // Row 0 has a phone number, so its click starts an smsto: intent whose body contains the
        // channel id; row 1 has only a mail address and starts a mailto: intent.
        row(list, 0).itemView.performClick();
        Intent sms = shadowOf(sharing).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:555-0100"), sms.getData());
        assertTrue(sms.getStringExtra("sms_body").contains(token));
        row(list, 1).itemView.performClick();
        assertEquals(Uri.parse("mailto:eve@example.com"), shadowOf(sharing).getNextStartedActivity().getData());

        // Bob joins the shared channel by its id.
        JSONObject joined = as("bob", bob_token, () -> new NetworkManager(app()).joinChannel(new JSONObject().put("channel_id", token)));
        assertEquals("ok", joined.getString("result"));
        // The join happened only at the server, so the new member shows up in main.contacts only
        // after a sync.
        main.sync();
        waitFor(() -> main.contacts.size() == 1 && main.contacts.get(0).name.equals("Bob"));
    }

    @Test
    public void withoutThePermissionSharingCloses() {
        SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class, new Intent().putExtra("token", "t")).setup().get();
        // Calls the result callback directly with a denial for the request code in AppSettings, as
        // if the user refused the permission dialog.
        sharing.onRequestPermissionsResult(AppSettings.req_perm_contact,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(sharing.isFinishing());
    }

    /** Types the channel id into the Join dialog of the main menu and confirms it. */
    MainActivity join(String channel_id) throws Exception {
        MainActivity main = tapMenu(2);
        // Right after the menu tap the Join dialog is the latest dialog; its EditText is the first
        // child of the custom view container.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup field = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) field.getChildAt(0)).setText(channel_id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return main;
    }

    @Test
    public void joinByIdListsTheChannelOwner() throws Exception {
        // "bob" creates the channel, so to the phone's user he is the owner and his row has type
        // 0.
        String channel = as("bob", bob_token, () -> new NetworkManager(app()).createChannel(new JSONObject()));
        MainActivity main = join(channel);
        waitFor(() -> main.contacts.size() == 1);
        assertEquals("Bob", main.contacts.get(0).name);
        assertEquals(0, main.contacts.get(0).type);
    }

    @Test
    public void anUnknownChannelIdGivesTheWarningBox() throws Exception {
        MainActivity main = join("nothing");
        // The wait ends when the latest dialog is an alert with a message view, which the warning
        // box shown after the failed join has.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message) != null);
        assertEquals(main.getString(R.string.msg_content_join_fail), latestDialogText());
        assertEquals(0, main.contacts.size());
    }

    @Test
    public void chatSendsAndShowsTheReplyAfterASync() throws Exception {
        // The channel belongs to "bob" and the phone's user joins it before the main screen
        // starts, so the contact list has exactly one row.
        String channel = as("bob", bob_token, () -> new NetworkManager(app()).createChannel(new JSONObject()));
        as("alice", alice_token,
                () -> new NetworkManager(app()).joinChannel(new JSONObject().put("channel_id", channel)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView contacts = main.findViewById(R.id.contact_list);
        waitFor(() -> contacts.getChildCount() == 1);
        row(contacts, 0).itemView.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ((EditText) chat.findViewById(R.id.txt_message)).setText("hi Bob");
        chat.findViewById(R.id.btn_send).performClick();
        waitFor(() -> chat.messages.size() == 1);
        assertEquals(0, chat.messages.get(0).type);
        // Read at the server as the recipient, the first message has the text that was typed.
        JSONObject to_bob = as("bob", bob_token, () -> new NetworkManager(app()).readMessages());
        assertEquals("hi Bob", to_bob.getJSONArray("messages").getJSONObject(0).getString("content"));

        as("bob", bob_token, () -> new NetworkManager(app()).sendMessage(new JSONObject()
                .put("targetid", "alice").put("content", "hi Alice").put("channel_id", channel), null, null));
        // The reply is pulled in by a sync, and a second ChatActivity opened from the same intent
        // then lists both messages, the reply at position 1 with type 1.
        main.sync();
        waitFor(() -> true);
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        RecyclerView shown = again.findViewById(R.id.msg_list);
        waitFor(() -> shown.getChildCount() == 2);
        assertEquals("hi Alice", ((TextView) row(shown, 1).itemView.findViewById(R.id.message_text)).getText().toString());
        assertEquals(1, again.messages.get(1).type);
    }
}
