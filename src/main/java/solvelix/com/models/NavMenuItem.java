package solvelix.com.models;

/**
 * A menu row: a string resource title and a drawable resource icon (0 for none).
 */
public class NavMenuItem {
    public int title_txt_id;
    public int image_id;

    /**
     * Both are resource ids, such as R.string and R.drawable values, not text or bitmaps.
     */
    public NavMenuItem(int title_txt_id, int image_id) {
        this.title_txt_id = title_txt_id;
        this.image_id = image_id;
    }
}
