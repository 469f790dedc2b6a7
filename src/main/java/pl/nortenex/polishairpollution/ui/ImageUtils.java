/*
 * Helpers that draw proportional value bars into ImageViews and load cropped map images. showBar
 * delegates to showBarAnimated. That method draws a one-pixel-thick bitmap and either sets it
 * directly or cross-fades from the view's current drawable. loadMapImage builds a URL from the
 * type flags, fetches it with Picasso using a crop chosen by the first flag, and opens ImageViewer
 * with the full URL on click.
 */
package pl.nortenex.polishairpollution.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

import com.squareup.picasso.Picasso;

import pl.nortenex.polishairpollution.CropTransformation;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.activity.ImageViewer;
import pl.nortenex.polishairpollution.map.MapUrlBuilder;

public class ImageUtils {

	/**
	 * Converts with the display density and truncates: 10 dp at density 1.5 gives 15 px.
	 */
	public static int dpToPx(DisplayMetrics metrics, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}

	public static void showBar(int color, ImageView imageView, int value, int wholeValue, boolean horizontal) {
		showBarAnimated(color, imageView, value, wholeValue, horizontal, false);
	}

	public static void showBarAnimated(int color, ImageView imageView, int value, int wholeValue, boolean horizontal, boolean animated) {
		// The scale never goes below 100. With wholeValue 60 and value 30, the bar fills 30 of 100
		// units, not half.
		if (wholeValue < 100) {
			wholeValue = 100;
		}
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		// A horizontal bar is 2 px per unit and 1 px high; a vertical one is 1 px wide and 1 px per
		// unit.
		Bitmap barBitmap = horizontal ? Bitmap.createBitmap(wholeValue * 2, 1, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(1, wholeValue, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(barBitmap);
		paint.setColor(color);

		// Vertical, wholeValue 100 and value 40: the rect runs from row 60 to 100, filling the
		// bottom 40 rows. Horizontal: it runs from x 0 to 80 of 200 pixels.
		canvas.drawRect(0, horizontal ? 	0		  		: barBitmap.getHeight() - value,
				 		horizontal ? 	2 * value 		: 1,
				 		horizontal ?   1				  	: barBitmap.getHeight(), paint);
		// A cross-fade needs an existing drawable for its first layer, so a view that is still
		// empty gets the bitmap directly.
		if (animated && imageView.getDrawable() != null) {
			ImageUtils.crossFadeBitmap(imageView, barBitmap);
		} else {
			imageView.setImageBitmap(barBitmap);
		}
	}

	private static void crossFadeBitmap(ImageView imageView, Bitmap to) {
		TransitionDrawable trans = new TransitionDrawable(new Drawable[]{imageView.getDrawable(), new BitmapDrawable(imageView.getResources(), to)});
		imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), to));
		imageView.setImageDrawable(trans);
		trans.setCrossFadeEnabled(true);
		// The cross-fade runs over 500 ms.
		trans.startTransition(500);
	}

	public static void loadMapImage(ImageView view, int[] typeFlags) {
		final String url = MapUrlBuilder.buildUrl(typeFlags);
		int x = 0, y = 0, w = 0, h = 0;
		// typeFlags[0] picks the crop rectangle; any other value leaves all four at zero.
		if (typeFlags[0] == 0) {
			x = 41;
			y = 123;
			w = 421;
			h = 373;
		} else if (typeFlags[0] == 1) {
			x = 52;
			y = 136;
			w = 565;
			h = 534;
		} else if (typeFlags[0] == 2) {
			x = 52;
			y = 157;
			w = 565;
			h = 489;
		}

		final Context context = view.getContext();
		RequestCreator request = Picasso.get().load(url);
		request.placeholder(R.drawable.progress_animation);
		request.error(R.drawable.warn);
		// Types other than 0, 1 and 2 pass an all-zero rectangle to the crop.
		request.transform(new CropTransformation(x, y, w, h));
		request.into(view);

		// The click opens ImageViewer with the uncropped URL under the key "url", started from the
		// view's own context.
		view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ImageViewer.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
            }
        });
	}
}
