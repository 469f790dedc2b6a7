/*
 * Builds the about screen. It sets the host toolbar, wires image clicks to open web pages, an
 * email composer or a social page, and loads two bundled HTML assets into WebViews, recoloured in
 * night mode. For premium users with custom colours on, it recolours eight scale swatches. The
 * options menu is enabled in onCreate so that onPrepareOptionsMenu can hide refresh and share
 * here.
 */
package pl.nortenex.polishairpollution.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.net.URISyntaxException;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.ui2.ResourceHelper;
import pl.nortenex.polishairpollution.util.AppSettings;

public class AboutFragment extends Fragment {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment gets no menu callbacks, and onPrepareOptionsMenu below would
		// never run.
		setHasOptionsMenu(true);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((InfoNewActivity) getActivity()).updateToolbar(R.drawable.chimney, getString(R.string.action_about), R.id.about,false,true,false);
        // Inflating with a null parent means the layout_* attributes on the layout's root are not
        // applied against the container.
        View view = inflater.inflate(R.layout.fragment_about, null);
		ScrollView scrollView = view.findViewById(R.id.scrollView1);
		// The scroll view takes focus only when no descendant wants it.
		scrollView.setDescendantFocusability(ScrollView.FOCUS_AFTER_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);
		// On each touch the scroll view pulls focus to itself. Returning false leaves the event to
		// normal scrolling.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});


        // Turns off nested scrolling for the root view, so it does not pass scroll offsets to a
        // scrolling parent.
        ViewCompat.setNestedScrollingEnabled(view, false);

		view.findViewById(R.id.wrotaImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.malopolska.pl/Obywatel/EKO-prognozaMalopolski/Malopolska/Strony/default.aspx"));
                startActivity(launchBrowser);
            }
        });
		view.findViewById(R.id.wioskrkImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://monitoring.krakow.pios.gov.pl/opis-monitorowanych-substancji"));
                startActivity(launchBrowser);
            }
        });
		view.findViewById(R.id.wikiImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wikipedia.org"));
                startActivity(launchBrowser);
            }
        });
		WebView wiosWebView = view.findViewById(R.id.wiosWebView);
		WebView photosWebView = view.findViewById(R.id.photosWebView);

		ResourceHelper resourceHelper = ResourceHelper.getInstance();
		Context context = getContext();
		// In night mode the fixed grey text colour in both assets is replaced with the theme's
		// dialog text colour. The edited HTML is then loaded with the asset folder as base URL, so
		// relative references inside it still resolve. In day mode the files load unchanged.
		if (resourceHelper.isNightMode(context)) {
			String color = resourceHelper.colorToHex(context, R.color.text_dialog);
			String stations = resourceHelper.readAsset(getContext(), "stations.html").replace("#7d7d7d", color);
			wiosWebView.loadDataWithBaseURL("file:///android_asset/", stations, "text/html", "utf-8", null);
			String photosSource = resourceHelper.readAsset(getContext(), "photosSource.html").replace("#7d7d7d", color);
			photosWebView.loadDataWithBaseURL("file:///android_asset/", photosSource, "text/html", "utf-8", null);
		} else {
			wiosWebView.loadUrl("file:///android_asset/stations.html");
			photosWebView.loadUrl("file:///android_asset/photosSource.html");
		}
		// A transparent background lets the fragment's own background show behind the HTML.
		wiosWebView.setBackgroundColor(Color.TRANSPARENT);
		photosWebView.setBackgroundColor(Color.TRANSPARENT);
		// Both WebViews are rendered with a software layer.
		wiosWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		photosWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		view.findViewById(R.id.ekoproImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ekoprognoza.pl/"));
				startActivity(launchBrowser);
			}
		});

		// One listener serves both the logo and the email icon. A URI that fails to parse, or no
		// app able to handle it, is caught, so the click then does nothing.
		View.OnClickListener emailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri("mailto:contact@mail.example", Intent.URI_INTENT_SCHEME);
                    startActivity(intent);
                } catch (URISyntaxException | ActivityNotFoundException e) {
                    e.toString();
                }
            }
        };
		view.findViewById(R.id.logoImage).setOnClickListener(emailClickListener);
		view.findViewById(R.id.emailImage).setOnClickListener(emailClickListener);

		view.findViewById(R.id.fbImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchBrowser = null;
                // getPackageInfo throws NameNotFoundException when the named app is missing. In
                // that case the web page is used instead of the app-specific URI.
                try {
                    getActivity()
                            .getPackageManager()
                            .getPackageInfo("com.facebook.katana", 0);
                    launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001"));
                } catch (PackageManager.NameNotFoundException e) {
                    launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
                }
                // If no activity can open the chosen intent, it retries with the web page.
                try {
                    startActivity(launchBrowser);
                } catch (ActivityNotFoundException e) {
                    launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
                    startActivity(launchBrowser);
                }
            }
        });

		// The colour scale must hold at least eight entries; indices 0–7 map in order from the
		// green swatch to the black one.
		if (BillingHelper.isPremium() && AppSettings.colorsEnabled) {
			int[] colorScale = AppPrefs.getColorScale(getActivity(), AppSettings.widgetColors);
			view.findViewById(R.id.green).setBackgroundColor(colorScale[0]);
			view.findViewById(R.id.lgreen).setBackgroundColor(colorScale[1]);
			view.findViewById(R.id.yellow).setBackgroundColor(colorScale[2]);
			view.findViewById(R.id.red).setBackgroundColor(colorScale[3]);
			view.findViewById(R.id.purple).setBackgroundColor(colorScale[4]);
			view.findViewById(R.id.dark_purple).setBackgroundColor(colorScale[5]);
			view.findViewById(R.id.darker_purple).setBackgroundColor(colorScale[6]);
			view.findViewById(R.id.black).setBackgroundColor(colorScale[7]);
		}

        return view;
    }

	/**
	 * Requires the menu to contain both items; findItem would return null and the chained call
	 * would throw otherwise.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hide the refresh and share options on this screen
		menu.findItem(R.id.action_refresh).setVisible(false).setEnabled(false);
		menu.findItem(R.id.action_share).setVisible(false).setEnabled(false);
	}
}
