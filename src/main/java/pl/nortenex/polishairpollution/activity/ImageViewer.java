/*
 * Shows a zoomable image in a window over the caller. A built-in preview appears first, then
 * Picasso loads the image from the intent's "url" extra, showing a spinner while loading and a
 * warning icon on failure. Tapping outside the photo or outside the window finishes the activity.
 */
package pl.nortenex.polishairpollution.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;

import okhttp3.OkHttpClient;

import pl.nortenex.polishairpollution.R;

public class ImageViewer extends Activity {

	private Picasso picasso;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		setContentView( R.layout.image_viewer );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

		// Touches outside the window bounds close it, while OutsideTapCloser handles taps inside
		// the view but off the image.
		setFinishOnTouchOutside( true );

		PhotoView photoView = findViewById( R.id.iv_photo );

			photoView.setImageDrawable( getResources().getDrawable( R.drawable.widget_preview ) );

			photoView.setScaleType( ImageView.ScaleType.FIT_CENTER );

			// Zoom stays between 1x and 5x of the fitted size.
			photoView.setMinimumScale( 1f );
			photoView.setMaximumScale( 5f );

			photoView.setOnOutsidePhotoTapListener( new OutsideTapCloser() );

			Bundle b = getIntent().getExtras();
			String url = null;
			// Without extras, the bundled preview drawable stays on screen. Without a "url" extra,
			// url stays null.
			if ( b != null ) {

				url = b.getString( "url" );

				// Each activity builds its own client and Picasso instance, and onDestroy shuts
				// that instance down.
				OkHttpClient okHttpClient=new OkHttpClient();

				Picasso.Builder builder = new Picasso.Builder(this);
				builder.downloader(new OkHttp3Downloader(okHttpClient));
				picasso = builder.build();

				RequestCreator requestCreator= picasso.load(url);
				requestCreator.placeholder(R.drawable.progress_animation);
				requestCreator.error(R.drawable.warn);

				requestCreator.into(photoView);
			}
	}

	private class OutsideTapCloser implements OnOutsidePhotoTapListener {

		@Override
		public void onOutsidePhotoTap( ImageView view ) {

			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the threads of the loader built in onCreate.
		if ( picasso != null ) picasso.shutdown();
	}
}
