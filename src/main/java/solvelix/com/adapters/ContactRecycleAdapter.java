/*
 * Holds the caller's list rather than a copy, so the caller's clear and addAll followed by
 * notifyDataSetChanged are what refresh it. Each bind hands the recycled view to the row adapter
 * to fill. It then replaces the avatar and the click listener, which must be reset on every bind
 * because views are reused.
 */
package solvelix.com.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import solvelix.com.ChatActivity;
import solvelix.com.R;
import solvelix.com.models.ContactsItem;

import java.io.File;
import java.util.List;

/**
 * RecyclerView rows of the channel members: each row is bound by ContactsViewAdapter, gets the
 * member's avatar, and opens the chat with him when tapped.
 */
public class ContactRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    private List<ContactsItem> contactItemList;
    private ContactsViewAdapter rowAdapter;

    public ContactRecycleAdapter(Context context, List<ContactsItem> contactItemList) {
        this.context = context;
        this.contactItemList = contactItemList;
        // Built over the same list, so both adapters see the same positions.
        this.rowAdapter = new ContactsViewAdapter(context, contactItemList);
    }

    public ContactsItem getItem(int pos) {
        return contactItemList.get(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_item, parent, false);
        // An empty anonymous holder, because ViewHolder is abstract; the row's views are looked up
        // on each bind.
        return new RecyclerView.ViewHolder(v) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        rowAdapter.getView(position, holder.itemView, null);
        final ContactsItem item = getItem(position);

        // Bundled avatars for ids above -1, else the thumbnail fetched into files/avatar.
        ImageView profile_view = (ImageView) holder.itemView.findViewById(R.id.contact_profile);
        // Set first so a recycled row never keeps the previous member's picture when no asset or
        // thumbnail is found or loading throws.
        profile_view.setImageResource(R.drawable.ic_default_user);
        try {
            if (item.image_id > -1) {
                profile_view.setImageDrawable(Drawable.createFromStream(context.getAssets().open(
                        String.format("msg/static/avatars/avatar(%s).png", item.image_id)), null));
            } else {
                // A member with no thumbnail file keeps the default icon.
                File thumb = new File(context.getFilesDir() + "/avatar", item.userid + "_thumb");
                if (thumb.exists()) {
                    profile_view.setImageURI(Uri.fromFile(thumb));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Captures this position's item, so the listener is replaced on each bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("channel_id", item.channel_id);
                intent.putExtra("userid", item.userid);
                intent.putExtra("name", item.name);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contactItemList.size();
    }
}
