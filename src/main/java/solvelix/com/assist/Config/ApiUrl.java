package solvelix.com.assist.Config;

/**
 * Paths of the chat server's user calls, appended to Config.host.
 */
public class ApiUrl {
    /**
     * Paths start with "/" because they are appended to a host that has no trailing slash.
     */
    public static final String block_user = "/api/user/block";
    public static final String unblock_user = "/api/user/unblock";
}
