package pl.nortenex.polishairpollution.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import c.b.a.s;
import c.b.a.t;
import c.b.a.x;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.e_2;

import e.v;

import pl.nortenex.polishairpollution.R;

public class ImageViewer extends Activity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		setContentView( R.layout.image_viewer );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

		// A tap outside the dialog window closes it, and OutsideTapCloser, registered below,
		// closes it for a tap outside the photo inside the window.
		setFinishOnTouchOutside( true );

		PhotoView photoView = ( PhotoView ) findViewById( R.id.iv_photo );

			photoView.setImageDrawable( getResources().getDrawable( R.drawable.widget_preview ) );

			photoView.setScaleType( ImageView.ScaleType.FIT_CENTER );

			// With FIT_CENTER, scale 1 is the fitted size, so zoom runs from that fit up to five
			// times.
			photoView.setMinimumScale( 1f );
			photoView.setMaximumScale( 5f );

			photoView.setOnOutsidePhotoTapListener( new OutsideTapCloser() );

			Bundle b = getIntent().getExtras();
			String path = null;
			// Without extras, the bundled preview drawable stays on screen. Without a "url" extra,
			// path stays null.
			if ( b != null ) {

				path = b.getString( "url" );

				v okHttpClient=new v();

				t.b_2 builder = new t.b_2(this);
				builder.a(new s(okHttpClient));
				builder.a();

				x requestCreator= com.squareup.picasso.provider.a_2.a().a(path);
				requestCreator.b(R.drawable.progress_animation);
				requestCreator.a(R.drawable.warn);

				requestCreator.a(photoView);
			}
	}

	/**
	 * Finishes the activity whenever its callback runs.
	 */
	private class OutsideTapCloser implements e_2 {

		@Override
		public void a( ImageView view ) {

			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}
