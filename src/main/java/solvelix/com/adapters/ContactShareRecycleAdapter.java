/*
 * Binds each phone contact's name, number, mail and photo into a cached view holder. On a tap it
 * builds a SENDTO intent carrying the share_message text with the token filled in. The token is
 * fixed for the adapter's life and is set once by the caller.
 */
package solvelix.com.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import solvelix.com.R;
import solvelix.com.models.ContactPhone;

import java.util.List;

/**
 * Rows of the phone's contacts; a tap sends the channel token to the contact by SMS when he has a
 * phone number, else by mail.
 */
public class ContactShareRecycleAdapter extends RecyclerView.Adapter<ContactShareRecycleAdapter.ShareViewHolder> {

    Context context;
    private List<ContactPhone> contacts;
    String token;

    public ContactShareRecycleAdapter(Context context, List<ContactPhone> contacts, String token) {
        this.context = context;
        this.contacts = contacts;
        this.token = token;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShareViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_share_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, int position) {
        final ContactPhone contact = contacts.get(position);
        holder.name.setText(contact.name);
        holder.phone.setText(contact.phone);
        holder.email.setText(contact.email);
        // A contact with no photo URI gets the default icon, which also clears a photo left in a
        // recycled row.
        if (contact.profile_image != null) {
            holder.photo.setImageURI(contact.profile_image);
        } else {
            holder.photo.setImageResource(R.drawable.ic_default_user);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token fills the placeholder of the share_message string resource.
                String text = context.getString(R.string.share_message, token);
                Intent intent;
                // Any non-empty phone wins over the mail address; only an empty phone uses mailto
                // with the email.
                if (!contact.phone.isEmpty()) {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.phone));
                    // sms_body is the extra that SMS apps read for the message text, while mail
                    // apps read EXTRA_TEXT.
                    intent.putExtra("sms_body", text);
                } else {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact.email));
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                // Launched from the adapter's context with no chooser, so the default app for the
                // scheme opens.
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Looks each view up once when the holder is made, so binds only set values.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView name;
        TextView phone;
        TextView email;

        ShareViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.share_photo);
            name = view.findViewById(R.id.share_name);
            phone = view.findViewById(R.id.share_phone);
            email = view.findViewById(R.id.share_email);
        }
    }
}
