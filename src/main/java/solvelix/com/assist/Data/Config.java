package solvelix.com.assist.Data;

/**
 * The device's user id and the chat server's address and paths. host is a setting: runs and tests
 * point it at the server that they start.
 */
public class Config {
    /**
     * Empty until MainActivity sets it from the stored settings or from a new UUID.
     */
    public static String uid = "";
    /**
     * No trailing slash, because every path starts with "/".
     */
    public static String host = "http://localhost:8080";

    public static final String signin = "/api/signin";
    public static final String info_update = "/api/user/update";
    public static final String channel_create = "/api/channel/create";
    public static final String channel_join = "/api/channel/join";
    public static final String channel_info = "/api/channel/info";
    public static final String message_status = "/api/message/status";
    public static final String message_send = "/api/message/send";
    /** Followed by the message id. */
    public static final String message_file = "/api/message/file/";
}
