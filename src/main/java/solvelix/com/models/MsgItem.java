package solvelix.com.models;

/**
 * A chat message as shown: type 0 when the user sent it, else 1; timestamp in seconds.
 */
public class MsgItem {
    public int type = 0;
    /**
     * In seconds: 60 means one minute after the epoch.
     */
    public long timestamp = 0;
    public String content = "";
    public boolean file = false;
}
