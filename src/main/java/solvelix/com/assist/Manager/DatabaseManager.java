/*
 * Wraps one SQLite file with three tables: channels, users and messages. Contacts come from
 * joining channels with users on the member id, so a channel row whose member has no users row is
 * not listed. Callers share one instance through getInstance. The add methods insert without
 * checking, and the check methods let callers test first. Message rows keep the sender as userid
 * and the receiver as targetid, which getMessages uses to pick one conversation.
 */
package solvelix.com.assist.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import solvelix.com.assist.Config.AppSettings;
import solvelix.com.models.ContactsItem;
import solvelix.com.models.MsgItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The local store of the user's channels, the members met in them and the chat messages. A
 * channel row pairs a channel with one of its other members and keeps when it was added, in
 * seconds, as "connected".
 */
public class DatabaseManager extends SQLiteOpenHelper {
    /**
     * The shared helper, replaced only when a different application context is passed.
     */
    static DatabaseManager instance = null;

    Context context;

    public static synchronized DatabaseManager getInstance(Context context) {
        // Keyed on the application context, so activities that pass themselves all get the same
        // helper.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    DatabaseManager(Context context) {
        super(context, "solvelix.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // channels has no key, so the same channel_id and userid pair can be inserted twice;
        // checkIfChannelExists tests for it.
        db.execSQL("CREATE TABLE channels (channel_id TEXT, userid TEXT, type INTEGER, connected INTEGER, new_msg INTEGER DEFAULT 0)");
        // users.id is the primary key, so addUser with a stored id fails to insert and keeps the
        // old row; updateUser changes it.
        db.execSQL("CREATE TABLE users (id TEXT PRIMARY KEY, name TEXT, image_id INTEGER, block INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, channel_id TEXT, userid TEXT, targetid TEXT, content TEXT, filename TEXT, type INTEGER, timestamp INTEGER, status INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * True when the query gives at least one row; the cursor is closed before returning.
     */
    boolean exists(String sql, String... args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    public boolean checkIfChannelExists(String channel_id, String userid) {
        return exists("SELECT 1 FROM channels WHERE channel_id = ? AND userid = ?", channel_id, userid);
    }

    public void addChannel(String channel_id, String userid, int type) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channel_id);
        values.put("userid", userid);
        values.put("type", type);
        // Seconds since the epoch. getContacts orders by this, so members appear in the order
        // their channels were added.
        values.put("connected", System.currentTimeMillis() / 1000);
        getWritableDatabase().insert("channels", null, values);
    }

    /** Adds count to the channel's number of new messages from userid. */
    public void updateChannelNewMsg(String channel_id, String userid, int count) {
        // Adds rather than sets, so repeated calls keep a running total.
        getWritableDatabase().execSQL("UPDATE channels SET new_msg = new_msg + ? WHERE channel_id = ? AND userid = ?",
                new Object[]{count, channel_id, userid});
    }

    /** Returns the stored user with "id", "name", "image_id" and "block", or null. */
    public JSONObject getUserInfo(String id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, image_id, block FROM users WHERE id = ?", new String[]{id});
        JSONObject user = null;
        try {
            if (cursor.moveToFirst()) {
                user = new JSONObject();
                user.put("id", id);
                user.put("name", cursor.getString(0));
                user.put("image_id", cursor.getInt(1));
                user.put("block", cursor.getInt(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed after the try so the cursor is freed even when put throws.
        cursor.close();
        return user;
    }

    ContentValues userValues(JSONObject info) {
        ContentValues values = new ContentValues();
        values.put("name", info.optString("name"));
        // A missing name or image_id is stored as "" or 0.
        values.put("image_id", info.optInt("image_id"));
        return values;
    }

    public void addUser(JSONObject info) {
        ContentValues values = userValues(info);
        values.put("id", info.optString("id"));
        // insert reports a clash with an existing id by returning -1 rather than throwing, leaving
        // the stored user as it was.
        getWritableDatabase().insert("users", null, values);
    }

    public void updateUser(JSONObject info) {
        getWritableDatabase().update("users", userValues(info), "id = ?", new String[]{info.optString("id")});
    }

    public void setBlock(String userid, int block) {
        ContentValues values = new ContentValues();
        values.put("block", block);
        getWritableDatabase().update("users", values, "id = ?", new String[]{userid});
    }

    public boolean checkIfMessage(String id) {
        return exists("SELECT 1 FROM messages WHERE id = ?", id);
    }

    public void addMessage(JSONObject msg) {
        ContentValues values = new ContentValues();
        // optString, optInt and optLong store missing fields as empty text or 0 instead of
        // throwing.
        values.put("id", msg.optString("id"));
        values.put("channel_id", msg.optString("channel_id"));
        values.put("userid", msg.optString("userid"));
        values.put("targetid", msg.optString("targetid"));
        values.put("content", msg.optString("content"));
        values.put("filename", msg.optString("filename"));
        // The JSON key is "_type", while the column is type.
        values.put("type", msg.optInt("_type"));
        values.put("timestamp", msg.optLong("timestamp"));
        getWritableDatabase().insert("messages", null, values);
    }

    /** Marks the user's messages with these ids as fetched by their receivers. */
    public void updateMessageStatus(List<String> ids) {
        for (String id : ids) {
            // One statement per id; an id with no stored message changes nothing.
            getWritableDatabase().execSQL("UPDATE messages SET status = 1 WHERE id = ?", new Object[]{id});
        }
    }

    public List<ContactsItem> getContacts() {
        List<ContactsItem> list = new ArrayList<>();
        // Ordered by connected, so the earliest added member comes first.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT c.userid, c.channel_id, u.name, u.image_id, c.type, c.connected, u.block"
                + " FROM channels c JOIN users u ON u.id = c.userid ORDER BY c.connected", null);
        while (cursor.moveToNext()) {
            ContactsItem item = new ContactsItem();
            item.userid = cursor.getString(0);
            item.channel_id = cursor.getString(1);
            item.name = cursor.getString(2);
            item.image_id = cursor.getInt(3);
            item.type = cursor.getInt(4);
            item.connected = cursor.getLong(5);
            item.block = cursor.getInt(6);
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /** The messages between the user and userid in the channel, oldest first. */
    public List<MsgItem> getMessages(String channel_id, String userid) {
        List<MsgItem> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT userid, timestamp, content, filename FROM messages"
                + " WHERE channel_id = ? AND (userid = ? OR targetid = ?) ORDER BY timestamp, rowid",
                new String[]{channel_id, userid, userid});
        while (cursor.moveToNext()) {
            MsgItem item = new MsgItem();
            // The sender is compared with AppSettings.userid: 0 marks the user's own message and 1
            // a message from the other member.
            item.type = AppSettings.userid.equals(cursor.getString(0)) ? 0 : 1;
            item.timestamp = cursor.getLong(1);
            item.content = cursor.getString(2);
            // addMessage stores a missing filename as empty text, so only a message with a
            // filename counts as a file.
            item.file = !cursor.getString(3).isEmpty();
            list.add(item);
        }
        cursor.close();
        return list;
    }
}
