package solvelix.com.models;

import android.net.Uri;

/**
 * A contact of the phone; phone and email stay "" when it has none, profile_image null.
 */
public class ContactPhone {
    /**
     * The "" defaults let a caller test isEmpty() on a contact with no phone or mail, with no null
     * check.
     */
    public String name = "";
    public String phone = "";
    public String email = "";
    public Uri profile_image = null;
}
