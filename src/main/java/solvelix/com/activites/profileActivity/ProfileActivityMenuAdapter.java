package solvelix.com.activites.profileActivity;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import solvelix.com.adapters.MenuListViewAdapter;
import solvelix.com.models.NavMenuItem;

import java.util.ArrayList;

/**
 * Shows the profile picture menu as navigation rows and sends the tapped position, a
 * ProfileMenuItem value, to the handler.
 */
public class ProfileActivityMenuAdapter extends MenuListViewAdapter implements AdapterView.OnItemClickListener {
    Handler handler;

    public ProfileActivityMenuAdapter(Context context, Handler handler, ArrayList<MenuModel> menuItems) {
        // The items are copied into a list of the parent type, because an ArrayList<MenuModel> is
        // not an ArrayList<NavMenuItem>. Later changes to menuItems do not reach this adapter.
        super(context, new ArrayList<NavMenuItem>(menuItems));
        this.handler = handler;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position becomes the message's what. UIMessages codes start at 100, so the two never
        // clash.
        handler.sendEmptyMessage(position);
    }
}
