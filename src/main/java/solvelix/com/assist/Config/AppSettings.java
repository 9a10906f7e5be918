package solvelix.com.assist.Config;

/**
 * The signed-in user's settings, loaded from ConfigManager when MainActivity starts, and the
 * request codes of the activities that the app starts for a result.
 */
public class AppSettings {
    public static final String TAG = "solvelix";

    /**
     * These defaults hold until MainActivity.onCreate loads the stored values. 0 matches the
     * fallback for an unset image_id.
     */
    public static String userid = "";
    public static String username = "";
    public static int image_id = 0;
    public static String jwt_token = "";

    /**
     * The codes must stay distinct so each result can be told apart.
     */
    public static final int req_battery_perm = 3001;
    public static final int req_img_select = 3002;
    public static final int req_perm_contact = 3003;
}
