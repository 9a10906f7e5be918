package solvelix.com.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import solvelix.com.R;
import solvelix.com.assist.Data.UIMessages;

public class UIDialogs {
    /**
     * Shows a spinner that the user can't dismiss; the caller dismisses the returned dialog.
     */
    public static Dialog showProgressBar(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        // Without this, back or a tap outside would close the spinner while the task still runs.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Shows a box with an OK button; type MSG_WARNING gets the warning icon, any other the info
     * icon.
     */
    public static Dialog showMessageBox(Context context, String title, String text, int type) {
        // show() returns the built dialog so the caller can keep it. The OK button has no listener
        // and only closes the box.
        return new AlertDialog.Builder(context)
                .setIcon(type == UIMessages.MSG_WARNING.getVal() ? android.R.drawable.ic_dialog_alert
                                                                : android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
