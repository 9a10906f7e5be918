/*
 * Prints each screen as an indented text tree of its visible views, plus the latest dialog if one
 * is still showing. MainActivity is only created, which sends a new user on to ProfileActivity. A
 * name is saved there, and once profile_init reads 1 the complete button leads to a fully started
 * main screen, which is printed last.
 */
package solvelix.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import chatserver.ChatServer;
import solvelix.com.assist.Manager.ConfigManager;

/**
 * Starts the app in its host here, Robolectric, against the chat server stand-in of stubs/, as a
 * new user: prints the profile set-up that the launcher opens, saves a name, and prints the main
 * screen. Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        ChatServer server = TestSupport.startServer();
        System.out.println("Chat server stand-in at " + server.url());
        // create() only, not setup(): without a profile the activity starts ProfileActivity at
        // once, and that intent is opened next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
        print(profile);

        ((EditText) profile.findViewById(R.id.txt_username)).setText("Demo");
        profile.findViewById(R.id.btn_ok).performClick();
        ConfigManager config = new ConfigManager(TestSupport.app());
        // Saving signs in and updates the server in the background; profile_init turns 1 only when
        // that succeeds.
        TestSupport.waitFor(() -> config.readConfig("profile_init").equals("1"));
        profile.findViewById(R.id.btn_complete).performClick();
        print(Robolectric.buildActivity(MainActivity.class).setup().get());
        server.stop();
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        // A dialog isn't part of the activity's decor view, so the latest one is printed after it
        // while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    static void print(View view, String indent) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so they print with their text and any hint; a
        // ViewGroup prints no line of its own and only indents its children.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : ""));
        } else if (!(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
