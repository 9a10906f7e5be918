package solvelix.com.models;

/**
 * A member of one of the user's channels; type 0 when he owns the channel, connected in seconds,
 * block 1 when the user blocked him.
 */
public class ContactsItem {
    public String userid = "";
    public String channel_id = "";
    public String name = "";
    public int image_id = 0;
    public int type = 0;
    /**
     * In seconds, not milliseconds: 90 is a minute and a half after the epoch.
     */
    public long connected = 0;
    public int block = 0;
}
