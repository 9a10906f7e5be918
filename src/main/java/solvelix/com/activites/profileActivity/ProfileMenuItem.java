/*
 * Three profile menu choices, each tied to a fixed integer from 0 to 2.
 */
package solvelix.com.activites.profileActivity;

public enum ProfileMenuItem{
    PM_TAKE_PHOTO(0),
    PM_FROM_GALLERY(1),
    PM_DEFAULT(2);

    private int val;

    ProfileMenuItem(int val){
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
