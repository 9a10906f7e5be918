/*
 * Converts between bitmaps, views and image files. It renders a view into a bitmap, writes bitmaps
 * as PNG to a given path or to the cache directory, and decodes a file at reduced resolution.
 * Write errors are printed and reported as null or false instead of thrown.
 */
package solvelix.com.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {
    /**
     * Writes the bitmap as PNG into the app cache directory under fileName, replacing any earlier
     * content, and returns that file, or null if any step fails.
     */
    public static File bitmapToCacheFile(Context context, String fileName, Bitmap bitmap){
        File file = null;
        try{
            file = new File(context.getCacheDir(), fileName);
            file.createNewFile();

//Convert bitmap to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

//write the bytes in file
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bitmapdata);
                fos.flush();
            }
        }catch (Exception e){
            e.printStackTrace();
            file = null;
        }

        return  file;
    }
    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap. The view must already be
     * laid out, because a zero width or height makes createBitmap throw.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);

        return returnedBitmap;
    }


    /**
     * Does the same PNG write as bitmapToCacheFile but to a full path, and returns false on any
     * failure, including a null bitmap.
     */
    public static boolean bitmapToFile(String file_name, Bitmap bitmap){
        boolean ret_val = true;
        try{
            File file = new File(file_name);
            // createNewFile returns false without error when the file already exists; the stream
            // below truncates it either way.
            file.createNewFile();

            //Convert bitmap to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

            //write the bytes in file
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bitmapdata);
                fos.flush();
            }
        }catch (Exception e){
            e.printStackTrace();
            ret_val = false;
        }

        return  ret_val;
    }

    /**
     * A first decode reads only the image bounds; the second uses a sample size equal to the
     * smaller of the width and height ratios. Example: a 1024x768 file requested at 128x128 gives
     * min(8, 6) = 6, which BitmapFactory rounds down to the power of two 4, producing 256x192
     * rather than exactly 128x128.
     */
    public static Bitmap resizeBitmap(String filename,int width,int height) {
        Bitmap scaledBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

//      setting inSampleSize value allows to load a scaled down version of the original image

        options.inSampleSize = (width>0||height>0)?Math.min(actualWidth / width, actualHeight / height):1;

//      inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

        scaledBitmap = BitmapFactory.decodeFile(filename, options);
        return scaledBitmap;
    }


}
