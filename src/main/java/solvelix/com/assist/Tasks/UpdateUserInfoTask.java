/*
 * Copies a UserInfo into one JSONObject, passes it with an upload mode to
 * NetworkManager.updateInfo, and turns the boolean outcome into a handler message. Any exception
 * while building or sending leaves the outcome false, so each run posts exactly one message.
 */
package solvelix.com.assist.Tasks;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

import solvelix.com.assist.Data.UIMessages;
import solvelix.com.assist.Manager.NetworkManager;
import solvelix.com.models.UserInfo;

/**
 * Sends every UserInfo field to the server off the main thread, with the avatar file as a
 * multipart upload when the image changed, and posts INFO_UPDATE_SUCCESS or INFO_UPDATE_FAIL.
 */
public class UpdateUserInfoTask implements Runnable {
    Context context;
    Handler handler;
    UserInfo userInfo;

    public UpdateUserInfoTask(Context context, Handler handler, UserInfo userInfo) {
        this.context = context;
        this.handler = handler;
        this.userInfo = userInfo;
    }

    @Override
    public void run() {
        // Only a true return from updateInfo makes this true; a throw skips the assignment and
        // ends as INFO_UPDATE_FAIL.
        boolean res = false;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", userInfo.id);
            jsonObject.put("name", userInfo.name);
            jsonObject.put("image_id", userInfo.image_id);
            jsonObject.put("systeminfo", userInfo.systeminfo);
            jsonObject.put("type", userInfo.type);
            jsonObject.put("device_token", userInfo.device_token);
            jsonObject.put("image_changed", userInfo.image_changed);
            // 0 sends the fields alone; 1 is passed only together with the "image" path below.
            int upload_type = 0;
            if (userInfo.image_changed) {
                // The file is read from the avatar folder of internal storage and named by the
                // user id, e.g. <filesDir>/avatar/42 for id 42.
                jsonObject.put("image", context.getFilesDir() + "/avatar/" + userInfo.id);
                upload_type = 1;
            }
            res = new NetworkManager(context).updateInfo(jsonObject, upload_type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(res ? UIMessages.INFO_UPDATE_SUCCESS.getVal() : UIMessages.INFO_UPDATE_FAIL.getVal());
    }
}
