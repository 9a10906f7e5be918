package solvelix.com.assist.Data;

/**
 * Message codes posted to the UI handlers. They share ProfileActivity's handler with the menu
 * values 0 to 2 of ProfileMenuItem, so none of them is 0, 1 or 2.
 */
public enum UIMessages {
    /**
     * New codes must stay outside 0 to 2. ordinal() would clash with them, so use getVal().
     */
    AUTH_SUCCESS(100),
    AUTH_FAIL(101),
    INFO_UPDATE_SUCCESS(102),
    INFO_UPDATE_FAIL(103),
    MSG_WARNING(104);

    private int val;

    UIMessages(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
