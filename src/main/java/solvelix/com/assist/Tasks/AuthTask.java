/*
 * Runs one sign-in through NetworkManager on the calling thread and hands the outcome to the
 * handler as one message, which is read on the handler's own thread. On success the token travels
 * in the message's Bundle, not in its obj or arg fields.
 */
package solvelix.com.assist.Tasks;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import solvelix.com.assist.Data.UIMessages;
import solvelix.com.assist.Manager.NetworkManager;

/**
 * Signs in off the main thread and posts AUTH_SUCCESS with the "token", or AUTH_FAIL.
 */
public class AuthTask implements Runnable {
    Context context;
    Handler handler;

    public AuthTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        String token = new NetworkManager(context).signin();
        if (token.isEmpty()) {
            handler.sendEmptyMessage(UIMessages.AUTH_FAIL.getVal());
            return;
        }
        Message msg = handler.obtainMessage(UIMessages.AUTH_SUCCESS.getVal());
        Bundle data = new Bundle();
        data.putString("token", token);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
