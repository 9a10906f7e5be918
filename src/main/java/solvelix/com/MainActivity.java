/*
 * Starts the app by filling the static Config and AppSettings from stored settings and making a
 * user id on the first run. A user whose profile is not set up is sent to ProfileActivity before
 * any view exists; otherwise the menu and the member list are built. Network work runs on one
 * background thread, and its results reach the list only through uiHandler posts that call
 * loadContacts on the main thread. onResume reloads from the database at once and then syncs when
 * a token is stored.
 */
package solvelix.com;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import solvelix.com.adapters.ContactRecycleAdapter;
import solvelix.com.adapters.ItemTouchCallable;
import solvelix.com.adapters.MenuListViewAdapter;
import solvelix.com.assist.Config.AppSettings;
import solvelix.com.assist.Data.Config;
import solvelix.com.assist.Data.UIMessages;
import solvelix.com.assist.Manager.ConfigManager;
import solvelix.com.assist.Manager.DatabaseManager;
import solvelix.com.assist.Manager.NetworkManager;
import solvelix.com.models.ContactsItem;
import solvelix.com.models.NavMenuItem;
import solvelix.com.tools.DBUtil;
import solvelix.com.tools.UIDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher: loads the user's settings, sends a new user to the profile set-up, and otherwise
 * shows the menu over the members of the user's channels, synced with the server on each resume.
 */
public class MainActivity extends AppCompatActivity {
    ConfigManager configManager;
    /**
     * A single worker thread, so syncing, sharing, joining and blocking run one after another and
     * never overlap.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    Handler uiHandler = new Handler();

    List<ContactsItem> contacts = new ArrayList<>();
    ContactRecycleAdapter contactAdapter;
    ItemTouchCallable itemTouchCallable;
    /**
     * One shared runnable, posted after each background job that changes the stored contacts.
     */
    final Runnable reloadContacts = new Runnable() {
        @Override
        public void run() {
            loadContacts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configManager = new ConfigManager(getApplicationContext());

        // The user id is made on the first start and kept from then on.
        Config.uid = configManager.readConfig("uid");
        // readConfig gives "" for a missing key, so an empty uid means no id was ever stored.
        if (Config.uid.isEmpty()) {
            Config.uid = UUID.randomUUID().toString();
            configManager.storeConfig("uid", Config.uid);
        }
        AppSettings.userid = Config.uid;
        AppSettings.username = configManager.readConfig("username");
        String image_id = configManager.readConfig("image_id");
        // A missing image_id reads as "" and becomes avatar 0; any other stored text must be a
        // number, or parseInt throws.
        AppSettings.image_id = image_id.isEmpty() ? 0 : Integer.parseInt(image_id);
        AppSettings.jwt_token = configManager.readConfig("jwt_token");
        // Makes the folder where member thumbnails are looked up as <userid>_thumb; mkdirs leaves
        // an existing folder as it is.
        new File(getFilesDir(), "avatar").mkdirs();

        // Until profile_init is "1", the profile screen starts with _init set to -1, and this
        // activity finishes and returns before setContentView. None of the views or adapters below
        // exist in that run.
        if (!configManager.readConfig("profile_init").equals("1")) {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("_init", -1);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        ArrayList<NavMenuItem> menu_items = new ArrayList<>();
        menu_items.add(new NavMenuItem(R.string.menu_profile, R.drawable.ic_default_user));
        menu_items.add(new NavMenuItem(R.string.menu_share, R.drawable.ic_share));
        menu_items.add(new NavMenuItem(R.string.menu_join, R.drawable.ic_join));
        ListView nav_menu = findViewById(R.id.nav_menu);
        nav_menu.setAdapter(new MenuListViewAdapter(this, menu_items));
        nav_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions follow the order of menu_items above: 0 is profile, 1 is share, and
                // anything else is join.
                if (position == 0) {
                    Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                    intent.putExtra("independent", false);
                    startActivity(intent);
                } else if (position == 1) {
                    shareChannel();
                } else {
                    showJoinDialog();
                }
            }
        });

        RecyclerView contact_list = findViewById(R.id.contact_list);
        contact_list.setLayoutManager(new LinearLayoutManager(this));
        contactAdapter = new ContactRecycleAdapter(this, contacts);
        contact_list.setAdapter(contactAdapter);

        // A swiped row shows one block button; its icon turns to the unblock one for a blocked
        // contact.
        itemTouchCallable = new ItemTouchCallable(this, contact_list) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> list) {
                list.add(new UnderlayButton(getString(R.string.block), 1, R.drawable.ic_block, R.drawable.ic_unblock,
                        ContextCompat.getColor(MainActivity.this, R.color.block), new UnderlayButtonClickListener() {
                    @Override
                    public void onClick(int pos) {
                        // pos is read against contacts, the same list the adapter shows.
                        toggleBlock(contacts.get(pos));
                    }
                }));
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the database first so the list shows at once, before any network reply.
        loadContacts();
        // Syncing needs a token. The stored value is read here rather than AppSettings, so a token
        // stored since onCreate also counts.
        if (!configManager.readConfig("jwt_token").isEmpty()) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            });
        }
    }

    void loadContacts() {
        contacts.clear();
        contacts.addAll(DatabaseManager.getInstance(this).getContacts());
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the channel members and the new messages and statuses, then reloads the list on the
     * main thread. Runs off the main thread.
     */
    void sync() {
        NetworkManager networkManager = new NetworkManager(this);
        JSONArray channels = networkManager.getChannels();
        // A failed channel fetch skips only this step; the messages are still read.
        if (channels != null) {
            DBUtil.addChannels(this, channels);
        }
        // Messages and statuses share one try, so a missing array or a null reply skips both. The
        // reload is posted either way.
        try {
            JSONObject messages = networkManager.readMessages();
            DBUtil.addMessages(this, messages.getJSONArray("messages"));
            DBUtil.updateMessageStatus(this, messages.getJSONArray("status"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        uiHandler.post(reloadContacts);
    }

    void shareChannel() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // channel_id is read on the main thread below; an empty one is shown as the
                // auth-failure warning.
                final String channel_id = new NetworkManager(MainActivity.this).createChannel(new JSONObject());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (channel_id.isEmpty()) {
                            showWarning(R.string.msg_content_auth_fail);
                            return;
                        }
                        Intent intent = new Intent(MainActivity.this, SharingActivity.class);
                        intent.putExtra("token", channel_id);
                        startActivity(intent);
                    }
                });
            }
        });
    }

    void showJoinDialog() {
        final EditText txt_channel = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.join_title)
                .setView(txt_channel)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The typed text is passed as it is, with no trim or empty check; the join
                        // reply decides whether it worked.
                        joinChannel(txt_channel.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void joinChannel(final String channel_id) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Stays null when building the request or the call throws, which is handled the
                // same as an error reply.
                JSONObject res = null;
                try {
                    res = new NetworkManager(MainActivity.this).joinChannel(new JSONObject().put("channel_id", channel_id));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The server answers an unknown id with an "error".
                if (res == null || res.has("error")) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showWarning(R.string.msg_content_join_fail);
                        }
                    });
                    return;
                }
                // Called directly rather than submitted, since this already runs on the worker
                // thread; sync reloads the list when it is done.
                sync();
            }
        });
    }

    void toggleBlock(final ContactsItem item) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                NetworkManager networkManager = new NetworkManager(MainActivity.this);
                // For the stored values 0 and 1, a blocked member (1) is unblocked and stored as 1
                // - 1 = 0, and an unblocked one (0) is blocked and stored as 1.
                JSONObject res = (item.block == 1) ? networkManager.unblockUser(item.userid)
                                                   : networkManager.blockUser(item.userid);
                // The local flag changes only when the server answered; the list is reloaded
                // either way.
                if (res != null) {
                    DatabaseManager.getInstance(MainActivity.this).setBlock(item.userid, 1 - item.block);
                }
                uiHandler.post(reloadContacts);
            }
        });
    }

    /**
     * Shows a warning box whose text is the given string resource.
     */
    void showWarning(int text_id) {
        UIDialogs.showMessageBox(this, getString(R.string.msg_title_warning), getString(text_id),
                UIMessages.MSG_WARNING.getVal());
    }
}
