package solvelix.com.assist.Data;

/**
 * The "_type" of a chat message; 0 is a plain message.
 */
public enum MessageType {
    /**
     * Use getVal(), not ordinal(): MT_EFILE's ordinal is 0, which is the plain-message value.
     */
    MT_EFILE(1);

    private int val;

    MessageType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
