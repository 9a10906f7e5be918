/*
 * Backs a navigation list with NavMenuItem entries, where each row shows the string resource
 * title_txt_id as text and image_id as its icon. Rows are inflated from menu_item_naviation only
 * when no recycled view is offered. The list is held by reference, and the position serves as both
 * index and id.
 */
package solvelix.com.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solvelix.com.R;
import solvelix.com.models.NavMenuItem;

import java.util.ArrayList;

public class MenuListViewAdapter extends BaseAdapter {

    ArrayList<NavMenuItem> menu_items = new ArrayList<>();

    Context context;

    public MenuListViewAdapter(Context context, ArrayList<NavMenuItem> menu_items){
        this.context = context;
        this.menu_items = menu_items;
    }

    @Override
    public int getCount() {
        return menu_items.size();
    }

    @Override
    public Object getItem(int i) {
        return menu_items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Passing the parent with attachToRoot false gives the row layout params suited to the
        // parent without adding it to the parent.
        if (view == null)
            view = layoutInflater.inflate(R.layout.menu_item_naviation, viewGroup, false);

        // Any failure, such as an unknown resource id, is only logged. The row is then returned as
        // it stands, possibly still showing a recycled row's text.
        try {
            NavMenuItem menu_item_info = this.menu_items.get(i);

            TextView menu_item_text_view = view.findViewById(R.id.menu_item_text);

            menu_item_text_view.setText(context.getResources().getString(menu_item_info.title_txt_id));

            ImageView menu_item_icon = view.findViewById(R.id.menu_item_icon);

            // An image_id of 0 clears the icon, so a recycled row shows none.
            if (menu_item_info.image_id != 0){
                menu_item_icon.setImageDrawable(ContextCompat.getDrawable(context, menu_item_info.image_id));
            } else {
                menu_item_icon.setImageDrawable(null);
            }



        } catch (Exception exp){
            exp.printStackTrace();
        }


        return view;
    }

}
