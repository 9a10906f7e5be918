package solvelix.com.activites.profileActivity;

import solvelix.com.models.NavMenuItem;

/**
 * A row of the profile picture menu: the same icon and title as a navigation menu row.
 */
public class MenuModel extends NavMenuItem {
    /**
     * The parameter order is icon, title, the reverse of NavMenuItem's; they are swapped here.
     */
    public MenuModel(int icon, int title) {
        super(title, icon);
    }
}
