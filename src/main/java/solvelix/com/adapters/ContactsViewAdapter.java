/*
 * Fills a list widget with one contacts_item row per ContactsItem, showing its name, a created or
 * joined label, and its connection time. getCount, getItem and getView all index the list passed
 * to the constructor, which is kept by reference rather than copied.
 */
package solvelix.com.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solvelix.com.R;
import solvelix.com.models.ContactsItem;

import java.text.SimpleDateFormat;
import java.util.List;

public class ContactsViewAdapter extends BaseAdapter {

    Context context;

    private List<ContactsItem> contactItemList;

    public ContactsViewAdapter(Context context, List<ContactsItem> contactItemList){
        this.context = context;
        this.contactItemList = contactItemList;
    }

    @Override
    public int getCount() {
        return this.contactItemList.size();
    }

    @Override
    public Object getItem(int i) {
        return this.contactItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow the list order rather than the contact.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A recycled row is reused as given, and only a missing one is inflated.
        if (view == null){
            view = View.inflate(this.context, R.layout.contacts_item, null);
        }

        ImageView profile_view = view.findViewById(R.id.contact_profile);

        TextView name_view = view.findViewById(R.id.contact_name);

        TextView type_view = view.findViewById(R.id.contact_type);

        TextView create_time_view = view.findViewById(R.id.contact_created_time);

        ContactsItem item = this.contactItemList.get(i);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // connected is in seconds, and multiplying by 1000L gives the milliseconds the formatter
        // expects as a long, for example 90 becomes 90000.
        create_time_view.setText(sdf.format(item.connected * 1000L));

        name_view.setText(item.name);

        // Type 0 shows contact_created, and every other value shows contact_join.
        type_view.setText( (item.type == 0) ? context.getResources().getString(R.string.contact_created)
                                            : context.getResources().getString(R.string.contact_join));

        return view;
    }
}
