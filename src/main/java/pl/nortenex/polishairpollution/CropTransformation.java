/*
 * Picasso transformation that cuts a fixed rectangle out of a loaded bitmap.
 */
package pl.nortenex.polishairpollution;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class CropTransformation implements Transformation {

    private int left;
    private int top;
    private int width;
    private int height;

    public CropTransformation(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * If the rectangle does not fit the source, createBitmap throws and the uncropped source is
     * returned. The source is recycled only when a separate bitmap was produced.
     */
    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = null;
        try
        {
            result = Bitmap.createBitmap(source, left, top, width, height);
        }
        catch (IllegalArgumentException e)
        {
            e.toString();
        }

        if (result != null && result != source) {
            source.recycle();
        }

        return result!=null?result:source;
    }

    @Override
    public String key() {
        return "cropmap";
    }
}
