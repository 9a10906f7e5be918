/*
 * Counts the files in the bundled avatar folder and shows that many cells in a grid built in code,
 * then returns the tapped cell's position to the caller. A failed asset listing leaves the count
 * at 0, which gives an empty grid.
 */
package solvelix.com;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import solvelix.com.adapters.ImgGridViewAdapter;

/**
 * A grid of the bundled avatars; the tapped one is returned as "image_id".
 */
public class ImageSelector extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int count_img = 0;
        try {
            count_img = getAssets().list("msg/static/avatars").length;
        } catch (Exception e) {
            e.printStackTrace();
        }

        GridView gridView = new GridView(this);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(120);
        gridView.setAdapter(new ImgGridViewAdapter(this, count_img));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent data = new Intent();
                // The result is the plain grid position, from 0 up to the avatar count minus one.
                data.putExtra("image_id", position);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(gridView);
    }
}
