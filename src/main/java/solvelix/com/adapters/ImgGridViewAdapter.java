/*
 * Supplies a grid with count_img image cells, where the cell at position i shows the bundled asset
 * avatar(i).png under msg/static/avatars. There is no backing item list, so getItem returns null
 * and the position doubles as the id.
 */
package solvelix.com.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.InputStream;

public class ImgGridViewAdapter extends BaseAdapter {

    Context context;

    int count_img = 0;

    public ImgGridViewAdapter(Context context, int count_img){
        this.context = context;
        this.count_img = count_img;
    }

    @Override
    public int getCount() {
        return count_img;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ImageView image_view;

        // Only a freshly created cell gets the padding and the fixed 120 by 120 pixel size, and
        // recycled cells keep them.
        if (view == null){
            image_view = new ImageView(this.context);
            image_view.setPadding(8, 8, 8, 8);
            image_view.setLayoutParams(new AbsListView.LayoutParams(120, 120));
        }
        else
            image_view = (ImageView)view;

        // Position 3, for example, loads msg/static/avatars/avatar(3).png.
        String avatar_path = String.format("msg/static/avatars/avatar(%s).png", i);
        // Try-with-resources closes the stream. A missing or unreadable asset is only logged, and
        // a reused cell then keeps its previous image.
        try (InputStream img_stream = context.getAssets().open(avatar_path)) {
            image_view.setImageDrawable(Drawable.createFromStream(img_stream, null));
        } catch (Exception e){
            e.printStackTrace();
        }

        return image_view;
    }
}
