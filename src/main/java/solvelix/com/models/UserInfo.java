/*
 * Plain holder of one user's profile fields, with non-null defaults: empty strings, image id 0 and
 * type 1.
 */
package solvelix.com.models;

public class UserInfo {
    public String id = "";
    public String name = "";
    public int image_id = 0;
    public String systeminfo = "";
    public int type = 1;
    public String device_token = "";
    public boolean image_changed = false;

}
