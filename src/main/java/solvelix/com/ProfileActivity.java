/*
 * Lets the user edit a display name and avatar and sends them to the server. onCreate copies
 * Config.uid into AppSettings.userid and calls initInterfaces, which loads the stored name and
 * image id into the temporary fields and wires the buttons. The avatar popup, camera, gallery and
 * bundled-avatar picker report back through ProfileActivityHandler or onActivityResult, and these
 * change tmp_img_id and _img_changed. storeProfile runs AuthTask first when no token is stored,
 * then updateUserInfo submits UpdateUserInfoTask. The tasks answer with uiHandler messages, and
 * only the update-success message copies the temporary name and id into ConfigManager and
 * AppSettings.
 */
package solvelix.com;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import solvelix.com.activites.profileActivity.MenuModel;
import solvelix.com.activites.profileActivity.ProfileActivityMenuAdapter;
import solvelix.com.activites.profileActivity.ProfileMenuItem;
import solvelix.com.assist.Config.AppSettings;
import solvelix.com.assist.Data.Config;
import solvelix.com.assist.Data.UIMessages;
import solvelix.com.assist.Manager.ConfigManager;
import solvelix.com.assist.Tasks.AuthTask;
import solvelix.com.assist.Tasks.UpdateUserInfoTask;
import solvelix.com.models.UserInfo;
import solvelix.com.tools.ImageUtil;
import solvelix.com.tools.LogInUtil;
import solvelix.com.tools.UIDialogs;

import com.theartofdev.edmodo.cropper.CropImage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileActivity extends AppCompatActivity {
    Context context;
    /**
     * Request codes for the camera and gallery intents; onActivityResult tells results apart by
     * these and by the AppSettings request codes.
     */
    public static int TAKE_PHOTO_REQ = 1000;
    public static int TAKE_IMG_FROM_GALLERY_REQ = 1001;

    CircleImageView profile_img;
    EditText txt_username;
    /**
     * Id of the avatar being edited: 0 or above names a bundled asset avatar(N).png, while -1 or
     * below means the saved file under files/avatar. initInterfaces replaces the starting -1 with
     * AppSettings.image_id.
     */
    int tmp_img_id = -1;
    /**
     * Set only after a successful crop, and passed on as UserInfo.image_changed.
     */
    boolean _img_changed = false;
    String tmp_username = null;

    Handler uiHandler;
    ConfigManager configManager;
    ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Taken from the intent's "independent" extra, true when it is absent; goToMainOptions opens
     * MainActivity only when it is true.
     */
    boolean independent_activity = true;

    ArrayList<MenuModel> menuItems = new ArrayList<>();

    /**
     * Shown by storeProfile; dismissed on update success or by showNetworkFailMessage.
     */
    Dialog dlg_progress = null;
    Dialog dlg_msgbox = null;

    UserInfo userInfo = null;

    /**
     * Replaced by each showOptionMenu call; the handler dismisses it inside a try because it is
     * null until the menu has been opened once.
     */
    PopupWindow pw = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * background tasks can post results that run on that thread.
     */
    public ProfileActivity() {
        uiHandler = new ProfileActivityHandler();
    }

    void initInterfaces() {
        profile_img = findViewById(R.id.profile_image);
        txt_username = findViewById(R.id.txt_username);
        // The temporary fields start as the stored values, so pressing OK without any change
        // resends the current name and image id.
        txt_username.setText(AppSettings.username);
        tmp_username = AppSettings.username;
        tmp_img_id = AppSettings.image_id;
        setProfileImage();

        profile_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionMenu();
            }
        });

        Button btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeProfile();
            }
        });

        Button btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMainOptions();
            }
        });

        Button btn_complete = findViewById(R.id.btn_complete);
        btn_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMainOptions();
            }
        });

        // An "_init" extra of -1 hides Cancel, leaving Complete and OK on screen.
        independent_activity = getIntent().getBooleanExtra("independent", true);
        int _init = getIntent().getIntExtra("_init", 0);
        if (_init == -1) {
            btn_cancel.setVisibility(View.INVISIBLE);
        }

        // The three popup entries are camera, gallery and bundled avatar; the adapter reports each
        // choice to uiHandler, where the matching ProfileMenuItem value starts the right intent.
        menuItems.add(new MenuModel(R.drawable.ic_camera, R.string.profile_menu_photo));
        menuItems.add(new MenuModel(R.drawable.ic_image_gallery, R.string.profile_menu_from_phone));
        menuItems.add(new MenuModel(R.drawable.ic_default_user, R.string.profile_menu_default));

        // The battery prompt is checked every time the screen is set up.
        showBatteryPerm();
    }

    /**
     * On API 23 and later, if the app is not exempt from battery optimisation, shows an info box
     * whose dismissal opens the system request screen for this package. onActivityResult calls
     * this again whenever that screen returns something other than RESULT_OK, so the prompt
     * repeats until the exemption is granted.
     */
    void showBatteryPerm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName) == false) {
                UIDialogs.showMessageBox(this, getResources().getString(R.string.info),
                        getResources().getString(R.string.txt_battery_permission), 0)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivityForResult(intent, AppSettings.req_battery_perm);
                            }
                        });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        context = this;
        configManager = new ConfigManager(getApplicationContext());

        // Set before initInterfaces because setProfileImage builds the saved avatar path from the
        // user id.
        AppSettings.userid = Config.uid;

        initInterfaces();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(AppSettings.TAG, requestCode + ":::" + resultCode);
        // The request-code checks are separate ifs, not an else chain, so each result is tested
        // against every branch.
        if (AppSettings.req_battery_perm == requestCode) {
            if (resultCode != RESULT_OK) {
                showBatteryPerm();
            }
        }
        if (AppSettings.req_img_select == requestCode) {
            if (resultCode == RESULT_OK) {
                Bundle bn = data.getExtras();
                // ImageSelector returns the chosen bundled avatar as the "image_id" extra; shown
                // at once but stored only after a successful update.
                tmp_img_id = bn.getInt("image_id");
                setProfileImage();
            }
        }

        if (requestCode == TAKE_PHOTO_REQ) {
            if (resultCode == RESULT_OK) {
                Bitmap bm;
                try {
                    // A capture intent without an output uri returns a small bitmap in the "data"
                    // extra; it is written to the cache as selfie.png and handed to the cropper.
                    // Any exception here, such as missing extras, is swallowed and the picture
                    // stays unchanged.
                    bm = (Bitmap) data.getExtras().get("data");
                    File file = ImageUtil.bitmapToCacheFile(getApplicationContext(), "selfie.png", bm);
                    if (file == null) {
                        return;
                    }
                    CropImage.activity(Uri.fromFile(file))
                            .start(this);
                } catch (Exception e) {
                }
            }
        }
        if (requestCode == TAKE_IMG_FROM_GALLERY_REQ) {
            if (resultCode == RESULT_OK && data != null) {
                Uri imageUri = data.getData();

                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                if (imageUri != null) {
                    Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        boolean hasRow = cursor.moveToFirst();

                        // An empty cursor or one without the data column gives no path.
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                        cursor.close();
                    }
                }
                // The cropper receives the picked content uri itself.
                CropImage.activity(imageUri)
                        .start(this);
            }
        }
        // On success this branch picks a negative id, saves the cropped bitmap, shows it and marks
        // the image as changed.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Random r = new Random();
                // A crop gives an id from -1 down to -30, for example nextInt 6 gives -7, so
                // setProfileImage reads the saved file and never a bundled avatar.
                tmp_img_id = (r.nextInt(30) + 1) * -1;
                Uri resultUri = result.getUri();
                try (InputStream crop_stream = getContentResolver().openInputStream(resultUri)) {
                    Bitmap bm = BitmapFactory.decodeStream(crop_stream);
                    // Saved as files/avatar/<userid>, the file setProfileImage reads when the id
                    // is -1 or below and the one that the update uploads.
                    ImageUtil.bitmapToFile(getFilesDir() + "/avatar/" + AppSettings.userid, bm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The view shows the cropper's output uri directly, so the picture appears even if
                // saving the file above failed.
                profile_img.setImageURI(resultUri);
                _img_changed = true;
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
    }

    /**
     * Builds a fresh popup on each tap, full width at the bottom of the activity layout; the last
     * argument makes it focusable, so a touch outside closes it.
     */
    void showOptionMenu() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.activity_profile_menu, null);
        ListView listView = popupView.findViewById(R.id.activity_profile_menu);
        ProfileActivityMenuAdapter profileActivityMenuAdapter = new ProfileActivityMenuAdapter(this, uiHandler, menuItems);

        listView.setAdapter(profileActivityMenuAdapter);
        listView.setOnItemClickListener(profileActivityMenuAdapter);

        pw = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setAnimationStyle(R.style.BottomMenuAnimation);
        pw.showAtLocation((View) findViewById(R.id.activity_profile_layout),
                Gravity.BOTTOM, 0, 0);

        // The content view's parent is the popup's window root; adding FLAG_DIM_BEHIND with a
        // dimAmount of 0.6 through WindowManager dims the activity behind the menu.
        View container = (View) pw.getContentView().getParent();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.6f;
        wm.updateViewLayout(container, p);
    }

    /**
     * Rejects an empty name with a dialog; otherwise keeps the name, shows progress and continues
     * either at once or after AuthTask's AUTH_SUCCESS message reaches updateUserInfo.
     */
    void storeProfile() {
        if (txt_username.getText().toString().isEmpty()) {
            LogInUtil.showMsgDialog(this, getResources().getString(R.string.error),
                    getResources().getString(R.string.error_username_empty));

            return;
        }
        tmp_username = txt_username.getText().toString();
        dlg_progress = UIDialogs.showProgressBar(this);

        // An empty stored "jwt_token" means no token yet, so authentication must run before the
        // update.
        if (configManager.readConfig("jwt_token").isEmpty()) {
            executorService.submit(new AuthTask(this, uiHandler));
        } else {
            updateUserInfo();
        }
    }

    /**
     * Packs the temporary values into a new UserInfo; the task's reply arrives as
     * INFO_UPDATE_SUCCESS or INFO_UPDATE_FAIL.
     */
    void updateUserInfo() {
        userInfo = new UserInfo();
        userInfo.id = AppSettings.userid;
        userInfo.image_changed = _img_changed;
        userInfo.name = tmp_username;
        userInfo.image_id = tmp_img_id;
        userInfo.systeminfo = LogInUtil.getSystemInfo();
        String fcmToken = configManager.readConfig("fcm_token");
        // device_token is set only when an FCM token has been stored.
        if (!fcmToken.isEmpty())
            userInfo.device_token = fcmToken;

        executorService.submit(new UpdateUserInfoTask(context, uiHandler, userInfo));
    }

    /**
     * An id of 0 or more loads the bundled asset, for example id 3 opens
     * msg/static/avatars/avatar(3).png; a negative id shows files/avatar/<userid>. Any failure is
     * swallowed and leaves the current image.
     */
    void setProfileImage() {
        Drawable dr;
        try {
            if (tmp_img_id > -1) {
                try (InputStream avatar_stream = getAssets().open(String.format("msg/static/avatars/avatar(%s).png", tmp_img_id))) {
                    dr = Drawable.createFromStream(avatar_stream, null);
                }
                profile_img.setImageDrawable(dr);
            } else {
                File file = new File(getFilesDir() + "/avatar", AppSettings.userid);
                profile_img.setImageURI(Uri.fromFile(file));
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint("HandlerLeak")
    public class ProfileActivityHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The first chain handles popup menu choices and the second handles task results; they
            // are separate ifs, so every message is tested against both.
            if (msg.what == ProfileMenuItem.PM_TAKE_PHOTO.getVal()) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePictureIntent, TAKE_PHOTO_REQ);
            } else if (msg.what == ProfileMenuItem.PM_FROM_GALLERY.getVal()) {
                Intent takeImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(takeImageIntent, TAKE_IMG_FROM_GALLERY_REQ);
            } else if (msg.what == ProfileMenuItem.PM_DEFAULT.getVal()) {
                Intent intent = new Intent(ProfileActivity.this, ImageSelector.class);
                startActivityForResult(intent, AppSettings.req_img_select);
            }

            if (msg.what == UIMessages.AUTH_SUCCESS.getVal()) {
                // The token is kept both in stored config and in AppSettings, then the pending
                // update continues.
                String jwt_token = msg.getData().getString("token");
                configManager.storeConfig("jwt_token", jwt_token);
                AppSettings.jwt_token = jwt_token;

                updateUserInfo();
            } else if (msg.what == UIMessages.AUTH_FAIL.getVal()) {
                showNetworkFailMessage();
            } else if (msg.what == UIMessages.INFO_UPDATE_SUCCESS.getVal()) {
                // Written only after the server confirmed the update; "profile_init" is stored as
                // "1". The screen stays open afterwards.
                configManager.storeConfig("username", tmp_username);
                configManager.storeConfig("image_id", tmp_img_id + "");
                configManager.storeConfig("profile_init", "1");
                AppSettings.username = tmp_username;
                AppSettings.image_id = tmp_img_id;
                try {
                    if (dlg_progress != null) {
                        dlg_progress.dismiss();
                    }
                } catch (Exception e) {
                }
            } else if (msg.what == UIMessages.INFO_UPDATE_FAIL.getVal()) {
                showNetworkFailMessage();
            }
            // Every handled message closes the popup if it is open.
            try {
                pw.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Always reports RESULT_OK and finishes, saved or not; MainActivity is started first only when
     * the screen was launched on its own.
     */
    void goToMainOptions() {
        if (independent_activity) {
            Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
            startActivity(intent);
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shared by auth and update failures: dismisses and clears the progress dialog, then shows a
     * warning box.
     */
    void showNetworkFailMessage() {
        try {
            if (dlg_progress != null) {
                dlg_progress.dismiss();
                dlg_progress = null;
            }
            String title = getResources().getString(R.string.msg_title_warning);
            String content = getResources().getString(R.string.msg_content_auth_fail);
            dlg_msgbox = UIDialogs.showMessageBox(context, title, content, UIMessages.MSG_WARNING.getVal());
        } catch (Exception e) {
        }
    }
}
