/*
 * Shows a chat history in a RecyclerView, choosing a layout per message: type 0 uses msg_send and
 * every other type uses msg_receive. getItemViewType passes the item's type to onCreateViewHolder,
 * which inflates the matching layout. onBindViewHolder then fills in the text and time, and gives
 * received file messages a click that shows a toast. CustomViewHolder keeps the two text views
 * found at creation, so binding does not look them up again.
 */
package solvelix.com.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import solvelix.com.R;
import solvelix.com.models.MsgItem;

import java.text.SimpleDateFormat;
import java.util.List;

public class MsgListViewAdapter extends RecyclerView.Adapter<MsgListViewAdapter.CustomViewHolder> {

    private List<MsgItem> msgItemList;
    private Context mContext;

    public MsgListViewAdapter(Context context, List<MsgItem> msgItemList) {
        this.msgItemList = msgItemList;
        this.mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        // The message type is the view type, so RecyclerView reuses holders only between messages
        // of the same type.
        return this.msgItemList.get(position).type;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = null;

        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.msg_send, parent, false);

        } else {
            v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.msg_receive, parent, false);
        }

        return new CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        // Attach values for each item

        MsgItem msg_item = this.msgItemList.get(position);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // timestamp is in seconds, and multiplying by 1000L gives the milliseconds
        // SimpleDateFormat expects, for example 90 becomes 90000.
        holder.timestampView.setText(sdf.format(msg_item.timestamp * 1000L));

        holder.msgContentView.setText(msg_item.content);

        // Only received file messages get a click listener; it is cleared first, so a recycled
        // holder drops the listener of an earlier file message.
        holder.msgContentView.setOnClickListener(null);
        // Only type 1 is checked, so other non-zero types use the received layout but never get
        // the listener.
        if (msg_item.type == 1){
            if (msg_item.file){
                holder.msgContentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.showfile), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so with no items nothing else is asked for.
        return (this.msgItemList != null) ? this.msgItemList.size() : 0;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {

        protected ImageView imageView;
        protected TextView msgContentView;
        protected TextView timestampView;

        public CustomViewHolder(View view) {
            super(view);
            // Both layouts need message_text and message_time, because the holder looks them up
            // the same way for either one.
            this.msgContentView = view.findViewById(R.id.message_text);
            this.timestampView = view.findViewById(R.id.message_time);
        }
    }
}
