/*
 * Shows the stored conversation for the channel_id and userid passed in the intent and sends new
 * messages. A send runs on a single background thread: it calls the network, stores the server's
 * reply as a message, and then posts loadMessages back to the main thread. The visible list is
 * therefore rebuilt from the database, and only on the UI thread.
 */
package solvelix.com;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import solvelix.com.adapters.MsgListViewAdapter;
import solvelix.com.assist.Manager.DatabaseManager;
import solvelix.com.assist.Manager.NetworkManager;
import solvelix.com.models.MsgItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat with one member of a channel: the stored messages and a field to send a new one.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * One worker thread, so sends run one at a time in the order they were tapped.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Created while the activity is built on the main thread, so its posts run on the main thread,
     * where the adapter may be touched.
     */
    Handler uiHandler = new Handler();

    /**
     * Shared with msgAdapter, which reads this same list; it is changed only on the main thread
     * and is followed by notifyDataSetChanged.
     */
    List<MsgItem> messages = new ArrayList<>();
    MsgListViewAdapter msgAdapter;
    String channel_id;
    String userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setTitle(getIntent().getStringExtra("name"));
        channel_id = getIntent().getStringExtra("channel_id");
        userid = getIntent().getStringExtra("userid");

        RecyclerView msg_list = findViewById(R.id.msg_list);
        msg_list.setLayoutManager(new LinearLayoutManager(this));
        msgAdapter = new MsgListViewAdapter(this, messages);
        msg_list.setAdapter(msgAdapter);

        final EditText txt_message = findViewById(R.id.txt_message);
        Button btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = txt_message.getText().toString();
                // An empty field sends nothing. The field is cleared before the send so its text
                // is not sent twice by a second tap.
                if (!content.isEmpty()) {
                    txt_message.setText("");
                    sendMessage(content);
                }
            }
        });

        loadMessages();
    }

    /**
     * Replaces the list's contents rather than the list, since the adapter holds this same list
     * object.
     */
    void loadMessages() {
        messages.clear();
        messages.addAll(DatabaseManager.getInstance(this).getMessages(channel_id, userid));
        msgAdapter.notifyDataSetChanged();
    }

    void sendMessage(final String content) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("targetid", userid);
                    json.put("content", content);
                    json.put("channel_id", channel_id);
                    // The reply is stored as the message itself. addMessage reads its id,
                    // channel_id, userid, targetid, content, filename, _type and timestamp, and
                    // missing ones become empty text or 0. A null reply stores nothing.
                    JSONObject reply = new NetworkManager(ChatActivity.this).sendMessage(json, null, null);
                    if (reply != null) {
                        DatabaseManager.getInstance(ChatActivity.this).addMessage(reply);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted whether or not the send worked, so the list is reloaded either way; a
                // failed send just leaves it unchanged.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMessages();
                    }
                });
            }
        });
    }
}
