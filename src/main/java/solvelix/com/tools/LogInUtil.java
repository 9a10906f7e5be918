package solvelix.com.tools;

import android.app.Activity;
import android.os.Build;

import solvelix.com.assist.Data.UIMessages;

public class LogInUtil {
    /** Shows an error box with the warning icon. */
    public static void showMsgDialog(Activity activity, String title, String text) {
        UIDialogs.showMessageBox(activity, title, text, UIMessages.MSG_WARNING.getVal());
    }

    /** The device and its Android version, sent with the profile. */
    public static String getSystemInfo() {
        // Gives "<maker> <model>, Android <release>". RELEASE is the user-visible version string,
        // not the API level.
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
