/*
 * Merges server data into the local database through DatabaseManager: channel entries, new
 * messages, and lists of message ids whose status changed. For channels, it records unseen channel
 * and sender pairs with a notification. It also inserts or updates the sender's user record,
 * refreshing the avatar file and its thumbnail when the image id changes to a negative value. For
 * messages, it stores each unseen one and flags its channel, except file-type messages, which are
 * only downloaded. Errors are printed or ignored, never thrown, and network work runs on the
 * calling thread.
 */
package solvelix.com.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import solvelix.com.R;
import solvelix.com.assist.Config.AppSettings;
import solvelix.com.assist.Data.MessageType;
import solvelix.com.assist.Manager.AppNotificationManager;
import solvelix.com.assist.Manager.DatabaseManager;
import solvelix.com.assist.Manager.NetworkManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBUtil {

    /**
     * Each entry needs "id" (the sender), "channel_id" and "isJoin", plus "name" when the pair is
     * new. A missing key throws into the outer catch and skips all remaining entries.
     */
    public static void addChannels(Context context, JSONArray data){
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        AppNotificationManager appNotificationManager = new AppNotificationManager(context);
        String channel_id = "";
        String sender_id = "";
        String message = "";
        String title = "";
        try {
            int size = data.length();
            for(int k = 0;k<size;k++){
                JSONObject info = data.getJSONObject(k);
                sender_id = info.getString("id");
                channel_id = info.getString("channel_id");
                int join_status = info.getInt("isJoin");
                if(!databaseManager.checkIfChannelExists(channel_id, sender_id)) {
                    databaseManager.addChannel(channel_id, sender_id, join_status);
                    title = context.getResources().getString(R.string.title_notification_channel);
                    String name = info.getString("name");

                    // An isJoin of 0 shows the text as "<name>'s Channel <id>"; any other value
                    // puts the name first and ends with "your channel <id>".
                    if(join_status == 0) {
                        message = context.getResources().getString(R.string.title_notification_join) +  String.format("%s's Channel %s", name, channel_id);
                    }
                    else{
                        message = name + context.getResources().getString(R.string.title_notification_join)  + String.format("your channel %s", channel_id);
                    }

                    appNotificationManager.sendNotification(title, message);
                }

                // The user record is handled for every entry, whether the channel is new or not:
                // inserted when absent, otherwise updated after the avatar check.
                JSONObject userInfo = databaseManager.getUserInfo(sender_id);
                if(userInfo == null){
                    databaseManager.addUser(info);
                }
                else{
                    try{
                        int old_image_id = userInfo.getInt("image_id");
                        int new_image_id = info.getInt("image_id");
                        // Only a changed, negative new image id starts a download. Example: stored
                        // 3 and received -1 fetches the avatar to <filesDir>/avatar/<id> and
                        // writes a downscaled thumbnail beside it with "_thumb" appended; received
                        // 5 downloads nothing.
                        if(old_image_id!=new_image_id && new_image_id < 0){
                            NetworkManager networkManager =new NetworkManager(context);
                            String relativePath = "avatar/" + sender_id;
                            String file_path = networkManager.downloadLink(sender_id, relativePath);
                            Bitmap bitmap = ImageUtil.resizeBitmap(file_path, 128, 128);
                            ImageUtil.bitmapToFile(file_path+"_thumb", bitmap);
                        }
                    }catch (Exception e){

                    }
                    // Runs even when the avatar step failed, since that step's errors are
                    // swallowed above.
                    databaseManager.updateUser(info);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Ids already stored are skipped; "_type" defaults to 0 when absent or not an integer.
     */
    public static void addMessages(Context context, JSONArray data){
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        AppNotificationManager appNotificationManager = new AppNotificationManager(context);
        try {
            int size = data.length();
            for(int k = 0;k<size;k++){
                JSONObject msg = data.getJSONObject(k);
                String msg_id = msg.getString("id");
                if(!databaseManager.checkIfMessage(msg_id)) {
                    int _type = 0;
                    try{
                        _type = msg.getInt("_type");
                    }catch (Exception e){

                    }
                    // File-type messages are passed only to downloadFile; they are not added to
                    // the database or counted as new.
                    if(_type == MessageType.MT_EFILE.getVal()){
                        new NetworkManager(context).downloadFile(msg);
                    }
                    else {
                        databaseManager.addMessage(msg);
                        try{
                            // Sets the new-message value to 1 for the channel keyed by channel_id
                            // and the sender's userid; a failure here is printed and does not undo
                            // the stored message.
                            databaseManager.updateChannelNewMsg(msg.getString("channel_id"), msg.getString("userid"), 1);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The list is built in full before the single database call, so if any element can't be read
     * as a string, no status is updated.
     */
    public static void updateMessageStatus(Context context, JSONArray data){
        Log.d(AppSettings.TAG , data.toString());
        try{
            DatabaseManager databaseManager = DatabaseManager.getInstance(context);
            int size = data.length();
            ArrayList<String> list = new ArrayList<String>();
            for(int k = 0;k<size;k++) {
                list.add(data.getString(k));
            }
            databaseManager.updateMessageStatus(list);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
