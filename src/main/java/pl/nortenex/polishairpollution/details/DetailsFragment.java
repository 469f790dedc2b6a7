/*
 * Shows the detail screen for one pollutant, chosen by an index from 0 to 6, across the user's
 * selected stations. onCreate reads the pollutant and an optional station from the arguments.
 * onCreateView sets the toolbar, pull-to-refresh, the collapsible about and health pages and the
 * forecast map card. onResume hands the station set to a StationSetSync that reports back through
 * onStationInfo and onMeasurements, which count arrivals and collect per-station readings in
 * pollutions. Once both counts equal the station count, the accent colors are applied and the
 * station spinner is built. Picking a station animates the accent color, informs InfoNewActivity
 * and binds that station's current reading, bars and quality text.
 */
package pl.nortenex.polishairpollution.details;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.AirQualityCalculator;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;
import pl.nortenex.polishairpollution.database.fire.listeners.AbstractStationSync;
import pl.nortenex.polishairpollution.database.fire.listeners.StationSetSync;
import pl.nortenex.polishairpollution.pollution.PollutionLevels;
import pl.nortenex.polishairpollution.pollution.StationPollution;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;
import pl.nortenex.polishairpollution.ui.ImageUtils;
import pl.nortenex.polishairpollution.ui2.DialogHelper;
import pl.nortenex.polishairpollution.ui2.ResourceHelper;
import pl.nortenex.polishairpollution.ui2.StationViews;
import pl.nortenex.views.RibbonSpinnerAdapter;
import pl.nortenex.views.SpinnerItemAdapter;

/**
 * Registered with StationSetSync as its listener in onCreate, so station infos and measurements
 * arrive through onStationInfo and onMeasurements while the loader is attached between onResume
 * and onPause.
 */
public class DetailsFragment extends Fragment implements AbstractStationSync.StationListener {

    /**
     * Returns an unstarted animator; the caller starts it. Each frame writes the interpolated int
     * into the view's layout height and sets the params back, which requests a new layout. For
     * example, start 0 and end 300 grows the view from 0 to 300 pixels.
     */
    private ValueAnimator heightAnimator(final View v, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * The view is made VISIBLE before measuring, because a GONE view is not laid out and would not
     * show its growth. After the animation the height stays at the measured pixel value rather
     * than wrap content.
     */
    private void expand(final View v) {
        v.setVisibility(View.VISIBLE);
        // Both specs are UNSPECIFIED, so the size argument 0 is ignored and the view reports its
        // natural, unconstrained size.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);
        ValueAnimator animator = heightAnimator(v, 0, v.getMeasuredHeight());
        animator.start();
    }

    /**
     * Shrinks from the current laid-out height to 0. GONE is set only when the animation ends, so
     * the click handlers still see the view as visible while it is collapsing.
     */
    private void collapse(final View v) {
        ValueAnimator animator = heightAnimator(v, v.getHeight(), 0);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so the view is hidden either
                // way.
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Must run after the fragment is attached, because it uses getResources, getActivity and
     * getContext. pollutionType indexes both the title array and fileMapping, so it must lie
     * within both. The returned rootView is the same object that was passed in.
     */
    private View setupInfoCards(final View rootView) {

        // use the pollution name as the title
        String[] pollutionNames = getResources().getStringArray(R.array.pollutionType_array);
        String pollutionName = pollutionNames[pollutionType];
        // update the title in the activity too.
        getActivity().setTitle(pollutionName);

        // For index 6 the map card is hidden and setupMap never runs, so mapPosition stays -1 and
        // the map spinner gets no adapter here.
        if (pollutionType != 6) {
            setupMap(rootView, pollutionName);
        } else {
            final RelativeLayout layout = rootView.findViewById(R.id.mapCardLayout);
            layout.setVisibility(View.GONE);
        }

        // Maps pollutionType to the asset file prefix. Index 1 reuses the pm10 pages. For example,
        // type 3 loads so2_about.html and so2_health.html.
        final String[] fileMapping = {"pm10", "pm10", "no2", "so2", "o3", "co", "c6h6"};

        final WebView aboutWebView = rootView.findViewById(R.id.aboutPollutionWebview);
        final WebView healthWebView = rootView.findViewById(R.id.healthWebview);

        ResourceHelper rh = ResourceHelper.getInstance();
        final Context context = getContext();
        final boolean nightMode = rh.isNightMode(context);
        // In night mode each page is read as a string and the literal "#878787" is replaced with
        // the hex of R.color.text_dialog. The page is then loaded with the asset folder as its
        // base URL, so relative references inside the page still resolve. In day mode the files
        // load unchanged by URL.
        if (nightMode) {
            final String webviewColor = rh.colorToHex(context, R.color.text_dialog);
            String aboutHtml = rh.readAsset(getContext(), fileMapping[pollutionType] + "_about.html");
            aboutHtml = aboutHtml.replace("#878787", webviewColor);
            aboutWebView.loadDataWithBaseURL("file:///android_asset/", aboutHtml, "text/html", "utf-8", null);
            final String healthHtml = rh.readAsset(getContext(), fileMapping[pollutionType] + "_health.html").replace("#878787", webviewColor);
            healthWebView.loadDataWithBaseURL("file:///android_asset/", healthHtml, "text/html", "utf-8", null);
        } else {
            aboutWebView.loadUrl("file:///android_asset/" + fileMapping[pollutionType] + "_about.html");
            healthWebView.loadUrl("file:///android_asset/" + fileMapping[pollutionType] + "_health.html");
        }
        // A transparent background lets the card color show through the page.
        aboutWebView.setBackgroundColor(Color.TRANSPARENT);
        healthWebView.setBackgroundColor(Color.TRANSPARENT);

        // A WebView measures to zero height until its content has rendered. The listener therefore
        // re-measures on every layout pass and, at the first nonzero height, removes itself and
        // hides the page. The section then starts collapsed, while expand can later measure the
        // real height.
        aboutWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                aboutWebView.measure(widthSpec, heightSpec);
                if (aboutWebView.getMeasuredHeight() != 0) {
                    aboutWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    aboutWebView.setVisibility(View.GONE);
                }
            }
        });

        healthWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                healthWebView.measure(widthSpec, heightSpec);
                if (healthWebView.getMeasuredHeight() != 0) {
                    healthWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    healthWebView.setVisibility(View.GONE);
                }
            }
        });

        final RelativeLayout aboutArea = rootView.findViewById(R.id.aboutPollutionLayout);

        // Toggles on the current visibility: GONE expands and shows the up arrow, anything else
        // collapses and shows the down arrow. The views are looked up through getView() at click
        // time, not captured from rootView.
        aboutArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final WebView v = getView().findViewById(R.id.aboutPollutionWebview);
                final ImageView arrow = getView().findViewById(R.id.arrowAbout);
                if (v.getVisibility() == View.GONE) {
                    expand(v);
                    arrow.setImageResource(R.drawable.up_icon);
                } else {
                    collapse(v);
                    arrow.setImageResource(R.drawable.down_icon);
                }
            }
        });

        final RelativeLayout healthArea = rootView.findViewById(R.id.healthLayout);
        healthArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final WebView v = getView().findViewById(R.id.healthWebview);
                final ImageView arrow = getView().findViewById(R.id.arrowHealth);
                if (v.getVisibility() == View.GONE) {
                    expand(v);
                    arrow.setImageResource(R.drawable.up_icon);
                } else {
                    collapse(v);
                    arrow.setImageResource(R.drawable.down_icon);
                }
            }
        });
        return rootView;
    }

    private void setupRefresh(final View rootView) {
        // Stored in a field because the data callbacks and refreshData stop its indicator. It is
        // null until onCreateView runs, which is why the callbacks null-check it.
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        // These four packed ARGB ints are the same values that bindCurrentReading compares against
        // pollution.level.
        swipeRefresh.setColorSchemeColors(-10236922, -1129973, -3932160, -8519615);
    }

    /**
     * Maps pollutionType to a title string, icon and menu id and passes them to the activity's
     * updateToolbar. An index outside 0 to 6 matches no case, leaving icon and menu id 0 and the
     * title empty. The host activity must be an InfoNewActivity for the cast to succeed.
     */
    private void showPollutionMenu() {
        int menuToShow = 0;
        int icon = 0;
        String title = "";
        switch (pollutionType) {
            case 0: { //pm10
                title = getResources().getString(R.string.menu_pm10);
                icon = R.drawable.chimney;
                menuToShow = R.id.pm10;
                break;
            }
            case 1: { //pm25
                title = getResources().getString(R.string.menu_pm25);
                icon = R.drawable.chimney2;
                menuToShow = R.id.pm25;
                break;
            }
            case 2: { //no2
                title = getResources().getString(R.string.menu_no2);
                icon = R.drawable.car_smoke;
                menuToShow = R.id.no2;
                break;
            }
            case 3: { //so2
                title = getResources().getString(R.string.menu_so2);
                icon = R.drawable.chimney;
                menuToShow = R.id.so2;
                break;
            }
            case 4: { //o3
                title = getResources().getString(R.string.menu_o3);
                icon = R.drawable.chimney2;
                menuToShow = R.id.o3;
                break;
            }
            case 5: { //co
                title = getResources().getString(R.string.menu_co);
                icon = R.drawable.car_smoke;
                menuToShow = R.id.co;
                break;
            }
            case 6: { //c6h6
                title = getResources().getString(R.string.menu_c6h6);
                icon = R.drawable.car_smoke;
                menuToShow = R.id.c6h6;
                break;
            }
        }
        ((InfoNewActivity) getActivity()).updateToolbar(icon, title, menuToShow, true, true, false);
    }

    /**
     * -1 marks "not yet chosen". It is kept on the fragment instance, so a recreated view restores
     * the last map choice without reading preferences again. reloadMapSpinner reuses it.
     */
    private int mapPosition = -1;

    private void setupMap(final View rootView, final String pollutionName) {
        final TextView mapText = rootView.findViewById(R.id.mapText);
        // The initial caption always names today; the spinner listener replaces it once a
        // selection is made.
        final String mapStringToSet = pollutionName + ", " + getResources().getString(R.string.map_forecast,
                getResources().getString(R.string.map_today));
        mapText.setText(Html.fromHtml(mapStringToSet));
        final ImageView mapImage = rootView.findViewById(R.id.mapImage);
        final TextView mapLeftText = rootView.findViewById(R.id.mapLeftText);
        final TextView mapRightText = rootView.findViewById(R.id.mapRightText);
        final int[] flags = new int[]{0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

        final Spinner spin = rootView.findViewById(R.id.mapSpinner);
        final Context context = getContext();
        // Non-premium users get the adapter built with the flags array, premium users get it with
        // null flags. reloadMapSpinner builds the null-flags variant.
        if (!BillingHelper.isPremium()) {
            spin.setAdapter(new RibbonSpinnerAdapter(context, R.layout.transparent_text, getResources().getStringArray(
                    R.array.maps_single_array), flags));
        } else {
            spin.setAdapter(
                    new RibbonSpinnerAdapter(context, R.layout.transparent_text, getResources().getStringArray(
                            R.array.maps_single_array), null));
        }

        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, View view, int position, long l) {
                //now mapping pollutionType to map:
                // flags: [0] region, [1] day, [2] pollution type, [3] average or max
                final int actualPosition = position + 9;
                // The spinner position is shifted by 9 before PollutionLevels.getTypeFlags looks
                // up the flag set, so position 0 asks for entry 9. Slot 2 is then overwritten with
                // this fragment's pollutant, so every map shows the pollutant of this screen.
                final int[] actualFlags = PollutionLevels.getTypeFlags(actualPosition);
                actualFlags[2] = pollutionType;

                Spanned mapCaption = null;

                // Only day values 0, 1 and 2 are handled. Any other value leaves mapCaption null,
                // which clears the map caption.
                if (actualFlags[1] == 0) {
                    mapCaption = Html.fromHtml(pollutionName + ", " + DetailsFragment.this.getString(R.string.map_forecast,
                            DetailsFragment.this.getResources().getString(R.string.map_today)));
                } else if (actualFlags[1] == 1) {
                    mapCaption = Html.fromHtml(pollutionName + ", " + DetailsFragment.this.getString(R.string.map_forecast,
                            DetailsFragment.this.getResources().getString(R.string.map_tommorow)));
                } else if (actualFlags[1] == 2) {
                    mapCaption = Html.fromHtml(pollutionName + ", " + DetailsFragment.this.getString(R.string.map_forecast,
                            DetailsFragment.this.getResources().getString(R.string.map_dayaftertommorow)));
                }

                mapText.setText(mapCaption);
                // The region label changes only for region values 0, 1 and 2. Any other value
                // leaves the previous label in place, unlike the caption, which is cleared.
                if (actualFlags[0] == 0) {
                    mapLeftText.setText(DetailsFragment.this.getString(R.string.map_malopolskie));
                } else if (actualFlags[0] == 1) {
                    mapLeftText.setText(DetailsFragment.this.getString(R.string.map_poland));
                } else if (actualFlags[0] == 2) {
                    mapLeftText.setText(DetailsFragment.this.getString(R.string.map_europe));
                }

                // The same applies to slot 3: values other than 0 and 1 keep the previous
                // right-hand label.
                if (actualFlags[3] == 0) {
                    mapRightText.setText(DetailsFragment.this.getString(R.string.map_average));
                } else if (actualFlags[3] == 1) {
                    mapRightText.setText(DetailsFragment.this.getString(R.string.map_max));
                }

                // The chosen position is remembered on the instance and saved under
                // "mapSinglePosition", so the next setupMap on a new instance can restore it.
                ImageUtils.loadMapImage(mapImage, actualFlags);
                mapPosition = position;
                AppPrefs.setPrefInt(mapPosition, "mapSinglePosition", getContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Preferences are read only on the first setup for this instance, with 6 as the default.
        // Non-premium users are limited to positions 6 and 7; anything else falls back to 6. For
        // example, a stored 3 becomes 6 for a non-premium user, while a premium user keeps 3.
        if (mapPosition == -1) {
            mapPosition = settings.getInt("mapSinglePosition", 6);
            if (!(mapPosition >= 6 && mapPosition <= 7)) {
                if (!BillingHelper.isPremium()) {
                    mapPosition = 6;
                }
            }
        }

        // setSelection fires onItemSelected, which loads the map image and writes the position
        // back to preferences.
        spin.setSelection(mapPosition);
        // The typeface is created from the asset on every call.
        final Typeface typeLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");

        mapLeftText.setTypeface(typeLight);
        mapRightText.setTypeface(typeLight);
    }

    /**
     * Fragment argument for Pollution Type
     */
    // int pollution type, 0 - pm10...
    private int pollutionType;

    // selected station, may be null
    private StationId selectedStation;

    /**
     * Set in setupRefresh and used by the loader callbacks to stop the refresh indicator.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created once in onCreate with this fragment as listener. It is given the station set and
     * started in onResume, and detached in onPause.
     */
    private StationSetSync stationLoader;

    /**
     * Container for all selected stations
     */

    private Set<StationId> stations;

    /**
     * Created lazily on the first non-null reading and keyed by the reading's own station. No code
     * here removes entries, so readings from earlier resumes stay until replaced. While it is
     * null, refreshIfReady does nothing.
     */
    private Map<StationId, StationPollution> pollutions;
    // number of station infos loaded so far
    private int loadedInfos;
    /**
     * Counts every onMeasurements call, including those with null measurements, so it can reach
     * the station count even when some stations have no data.
     */
    private int loadedMeasurements;

    /**
     * Collect all station names in a List and saves the position of every station in a Map
     * station ID, position index
     * @param spinnerEntries data for spinner
     * @param dividers list of positions after which should be the divider instead of a setting item
     */
    private void collectStations(List<String> spinnerEntries, List<Integer> dividers) {
        // Walks favourites in registry order. A station is listed only if it has a reading for
        // this pollutant, is found in the registry, and is either not pro or the user is premium.
        // The counter i advances only for listed stations, so positions have no gaps. For example,
        // with A having data, B having none, and C of type 2 having data, the entries are [A, C],
        // the positions are A→0 and C→1, and dividers is [1]. Requires pollutions and
        // stationPositions to be non-null, which refreshIfReady ensures.
        List<FavouriteItem> favourites = StationRegistry.getSelections();
        if (favourites != null) {
            int i = 0;
            int size = favourites.size();
            for (int index = 0; index < size; index++) {
                FavouriteItem favourite = favourites.get(index);
                if (pollutions.get(favourite.itemId) != null) {
                    final StationInfo stationInfo = StationRegistry.findStation(favourite.itemId);
                    if (stationInfo != null) {
                        if (!stationInfo.isPro || BillingHelper.isPremium()) {
                            spinnerEntries.add(stationInfo.getSingleLineName());
                            stationPositions.put(stationInfo.id, i);
                            if (favourite.type == 2) {
                                dividers.add(i);
                            }
                            i++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Map filled in while collecting stations and used to map the position of every station in the spinner
     * I store Station ID, position info
     */
    private Map<StationId, Integer> stationPositions;

    /**
     * Falls back to -8684677 when there is no pollution data for the station, including a null
     * station id. bindCurrentReading compares pollution.level against the same value to decide
     * whether to show the bars.
     */
    private int stationColor(StationId stationId) {
        // Otherwise the station's pollution level is converted through AppSettings.indexOfColor.
        return pollutions != null && pollutions.size() > 0 && pollutions.get(stationId) != null ?
                AppSettings.indexOfColor(pollutions.get(stationId).level) : -8684677;
    }

    /**
     * Animates the color change from previous to last selected station when the
     * stations have different colors.
     * @param lastStationId the previous station
     * @param stationIndex the position in spinner where the mapping takes place
     */
    private void animateStationColor(StationId lastStationId, int stationIndex) {
        // Reverse lookup from the spinner position to the station. If no station is found, or it
        // has no reading, selectedStation is left unchanged.
        StationId stationId = findKeyByValue(stationPositions, stationIndex);
        if (stationId == null) {
            return;
        }
        StationPollution pollution = pollutions.get(stationId);
        if (pollution == null) {
            return;
        }
        // lastStationId comes from the caller as the old selectedStation value, read before this
        // assignment replaces it, so fromColor below is the previous station's color.
        selectedStation = pollution.station;

        // we need to update selected station in activity
        InfoNewActivity activity = (InfoNewActivity) getActivity();
        // The host activity must be an InfoNewActivity for this cast to succeed.
        activity.setStation(selectedStation);

        int fromColor = stationColor(lastStationId);
        View view = getView();
        if (view != null) {
            int toColor = AppSettings.indexOfColor(pollution.level);
            // Equal colors skip the animation, because the views already show that color from
            // applyColors or an earlier animation.
            if (fromColor == toColor) {
                return;
            }
            final TextView mapText = view.findViewById(R.id.mapText);
            final ImageView mapLine = view.findViewById(R.id.lineMap);
            final ImageView aboutLine = view.findViewById(R.id.lineAbout);
            final ImageView healthLine = view.findViewById(R.id.lineHealth);
            final TextView aboutHead = view.findViewById(R.id.aboutHeaderText);
            final TextView healthHead = view.findViewById(R.id.healthHeaderText);
            // ObjectAnimator drives setBackgroundColor and setTextColor through these property
            // names. ArgbEvaluator interpolates each color channel separately instead of the
            // packed int.
            ObjectAnimator mapLineAnim = ObjectAnimator.ofObject(mapLine, "backgroundColor", new ArgbEvaluator(), fromColor,
                    toColor);
            ObjectAnimator aboutLineAnim = ObjectAnimator.ofObject(aboutLine, "backgroundColor", new ArgbEvaluator(), fromColor,
                    toColor);
            ObjectAnimator healthLineAnim = ObjectAnimator.ofObject(healthLine, "backgroundColor", new ArgbEvaluator(), fromColor,
                    toColor);
            ObjectAnimator aboutHeadAnim = ObjectAnimator.ofObject(aboutHead, "textColor", new ArgbEvaluator(), fromColor,
                    toColor);
            ObjectAnimator healthHeadAnim = ObjectAnimator.ofObject(healthHead, "textColor", new ArgbEvaluator(), fromColor,
                    toColor);
            ObjectAnimator mapTextAnim = ObjectAnimator.ofObject(mapText, "textColor", new ArgbEvaluator(), fromColor,
                    toColor);

            // All six animators run together for 500 ms, so the lines and headers change color in
            // step.
            mapLineAnim.setDuration(500);
            aboutLineAnim.setDuration(500);
            healthLineAnim.setDuration(500);
            aboutHeadAnim.setDuration(500);
            healthHeadAnim.setDuration(500);
            mapTextAnim.setDuration(500);

            mapLineAnim.start();
            aboutLineAnim.start();
            healthLineAnim.start();
            aboutHeadAnim.start();
            healthHeadAnim.start();
            mapTextAnim.start();
        }
    }

    /**
     * Mapping method that looks for key that has a given value in Map
     */

    private <K, V> K findKeyByValue(Map<K, V> map, V value) {
        // Linear scan that returns the first matching key in map iteration order. Since
        // collectStations gives each station a distinct position, at most one key matches. equals
        // is used so boxed Integers compare by value.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (entry.getValue()
                    .equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns a new instance of this fragment for the given pollution type, without a selected station
     */
    public static Fragment newInstanceByType(int pollutionType) {
        // No station id is written to the arguments, so onCreate reads the -1 default and leaves
        // selectedStation null.
        return newInstance(pollutionType, null);
    }

    public static Fragment newInstance(int pollutionType, StationId station) {
        Fragment fragment = new DetailsFragment();
        Bundle args = new Bundle();
        args.putInt("pollution_type", pollutionType);
        // The station is stored as its index and key, and onCreate rebuilds a StationId from them.
        // -1 is the "no station" marker for the index.
        if (station != null) {
            args.putInt("selected_station_id", station.getIndex());
            args.putString("selected_station_source", station.getKey());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStationInfo(StationInfo info) {
        // Only the arrival is counted; the info itself is not stored here. The indicator is
        // stopped after the ready check.
        loadedInfos++;
        refreshIfReady();
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onMeasurements(StationId station, StationMeasurements measurements) {
        // Null measurements still count below, so a station without data does not block the ready
        // check.
        if (measurements != null) {
            AirQualityCalculator airQCalc = AirQualityCalculator.getInstance();
            // AirQualityCalculator extracts the reading for this fragment's pollutant. A null
            // result means the station has no value for it, and nothing is stored.
            StationPollution stationPollution = airQCalc.getMeasurement(measurements, pollutionType);
            if (stationPollution != null) {
                if (pollutions == null) {
                    pollutions = new HashMap<StationId, StationPollution>();
                }
                // Keyed by the reading's station rather than the station parameter, so later
                // lookups by StationId must match that key.
                pollutions.put(stationPollution.station, stationPollution);
            }
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }
        // Counted after storing, so when the last measurement arrives its reading is already in
        // pollutions for the ready check.
        loadedMeasurements++;
        refreshIfReady();
    }

    /**
     * Triggers data refresh when everything has been loaded(info and measurements)
     */
    private void refreshIfReady() {
        // stations is read in onResume, so callbacks must come after it. The view is rebuilt only
        // on the callback that makes both counts equal the station count. Any further callback
        // pushes one count past the station count, for example a fourth info with three stations,
        // so nothing more happens until onResume resets the counts.
        final int stationCount = stations.size();
        if (loadedInfos == stationCount && loadedMeasurements == stationCount && pollutions != null) {
            // Created, or emptied of an earlier refresh's positions, before setupStationSpinner,
            // because collectStations writes into it.
            if (stationPositions == null) {
                stationPositions = new HashMap<StationId, Integer>();
            } else {
                stationPositions.clear();
            }
            // getView() is null if the callbacks arrive while the fragment has no view; both
            // helpers then skip their work.
            final View view = getView();
            applyColors(view);
            setupStationSpinner(view);
        }
    }

    /**
     * Shows the current-reading card only when there is at least one station and at least one
     * listable station; otherwise the card is hidden.
     */
    private void setupStationSpinner(final View view) {
        if (view != null) {
            if (stations.size() > 0) {
                View bar = view.findViewById(R.id.currentBarCardLayout);
                bar.setVisibility(View.VISIBLE);

                final Spinner spinner = view.findViewById(R.id.stationSpinner);
                List<String> spinnerEntries = new ArrayList<String>();
                List<Integer> dividers = new ArrayList<Integer>();
                collectStations(spinnerEntries, dividers);
                if (spinnerEntries.size() > 0) {
                    String[] items = spinnerEntries.toArray(new String[spinnerEntries.size()]);
                    final SpinnerItemAdapter adapter = new SpinnerItemAdapter(getContext(),
                            R.layout.fragment_details_station_spinner_item, items, dividers, R.layout.spinner_item_location);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);

                    // The listener is set before setSelection, so the selection below reaches it.
                    // It passes the current selectedStation as the previous station, and
                    // animateStationColor then moves selectedStation to the picked entry before
                    // bindCurrentReading reads it.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(final AdapterView<?> adapterView, View itemView, int position, long l) {
                            animateStationColor(selectedStation, position);
                            bindCurrentReading(view);
                        }

                        @Override
                        public void onNothingSelected(final AdapterView<?> adapterView) {
                        }
                    });

                    // set the current selection, mostly the first one:
                    Integer selectionIndex = stationPositions.get(selectedStation);
                    // A null selectedStation, or one that was not listed, falls back to the first
                    // entry.
                    if (selectionIndex == null) {
                        selectionIndex = 0;
                    }
                    spinner.setSelection(selectionIndex);
                } else {
                    view.findViewById(R.id.currentBarCardLayout).setVisibility(View.GONE);
                }

            }  else {
                view.findViewById(R.id.currentBarCardLayout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the accent color immediately, without animation, from the selected station's reading.
     * With no selection or no reading it uses the stationColor fallback.
     */
    private void applyColors(View view) {
        if (view != null) {
            final int colorToSet = stationColor(selectedStation);
            final TextView mapText = view.findViewById(R.id.mapText);
            final ImageView mapLine = view.findViewById(R.id.lineMap);
            final ImageView aboutLine = view.findViewById(R.id.lineAbout);
            final ImageView healthLine = view.findViewById(R.id.lineHealth);
            final TextView aboutHead = view.findViewById(R.id.aboutHeaderText);
            final TextView healthHead = view.findViewById(R.id.healthHeaderText);
            mapText.setTextColor(colorToSet);
            aboutHead.setTextColor(colorToSet);
            healthHead.setTextColor(colorToSet);

            mapLine.setBackgroundColor(colorToSet);
            aboutLine.setBackgroundColor(colorToSet);
            healthLine.setBackgroundColor(colorToSet);
        }
    }



    /**
     * Only reports connectivity. The message depends on DialogHelper's network check, and the
     * indicator is stopped right away. Station data still comes through the loader callbacks.
     */
    public void refreshData() {
        Snackbar.make(swipeRefresh,
                !DialogHelper.getInstance()
                        .isNetworkAvailable(getContext()) ? getString(R.string.no_internet) : getString(
                        R.string.data_synchronized), Snackbar.LENGTH_LONG)
                .show();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Replaces the map adapter with the null-flags variant that setupMap uses for premium users,
     * then reselects the remembered position, which fires onItemSelected again. It does nothing
     * when there is no view or no map spinner.
     */
    public void reloadMapSpinner() {
        final View view = getView();
        if (view != null) {
            final Spinner spinner = view.findViewById(R.id.mapSpinner);
            if (spinner != null) {
                spinner.setAdapter(new RibbonSpinnerAdapter(getActivity(), R.layout.transparent_text, getResources()
                        .getStringArray(R.array.maps_single_array), null));
                spinner.setSelection(mapPosition);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        // Arguments must be present, so the fragment has to be created through newInstance. A
        // missing "pollution_type" would read as 0.
        pollutionType = args.getInt("pollution_type");
        final int selectedStationId = args.getInt("selected_station_id", -1);
        if (selectedStationId != -1) {
            // The station key defaults to "gios" when it is missing from the arguments.
            String selectedStationSource = args.getString("selected_station_source", "gios");
            selectedStation = new StationId(selectedStationSource, selectedStationId);
        }
        // The loader is created once per fragment instance. It is pointed at the current stations
        // and started in onResume.
        stationLoader = new StationSetSync(this, true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The toolbar is updated before the view is inflated; it needs only the activity and
        // pollutionType.
        showPollutionMenu();

        View rootView = inflater.inflate(R.layout.fragment_details, container, false);
        setupRefresh(rootView);
        setupInfoCards(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Info and measurement counting restart on every resume, and the station set is re-read
        // from the registry before the loader attaches, so the ready check compares against the
        // current selection.
        loadedInfos = 0;
        loadedMeasurements = 0;
        final FragmentActivity activity = getActivity();
        stations = StationRegistry.getSelectedStationIds();
        // The loader gets the new station set before ensureSignedIn runs with the activity.
        stationLoader.setStations(stations);
        stationLoader.ensureSignedIn(activity);
    }

    @Override
    public void onPause() {
        // Detached before super.onPause, pairing each attach done in onResume with a detach here.
        stationLoader.detachAll();
        super.onPause();
    }

    private void bindCurrentReading(View view) {
        // Reads the reading for selectedStation, so it must run after animateStationColor has
        // updated the selection. It returns without changes when that station has no reading.
        StationPollution pollution = pollutions.get(selectedStation);
        if (pollution == null) {
            return;
        }
        TextView timeText = view.findViewById(R.id.timeText);
        // pollution.date is used as epoch milliseconds. It is formatted in the default time zone
        // with US digits and separators.
        timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(pollution.date));

        // calculate the age of the point, if it's significant show a warning in red:
        final long ageMs = new Date().getTime() - pollution.date;
        final long refreshInterval = AppPrefs.getRefreshInterval();
        if (ageMs > refreshInterval) {
            timeText.setTextColor(ContextCompat.getColor(getContext(), R.color.redText));
        } else {
            timeText.setTextColor(ContextCompat.getColor(getContext(), R.color.cardText));
        }

        // Creates the light typeface from the asset again on each bind.
        Typeface typeLight = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Light.ttf");
        timeText.setTypeface(typeLight);

        // bind station provider:
        final TextView stationProviderText = view.findViewById(R.id.stationProviderText);
        final View stationProviderMoreInfo = view.findViewById(R.id.stationProviderMoreInfo);
        stationProviderText.setTypeface(typeLight);
        final StationViews sh = StationViews.getInstance();
        // The provider label and the "more info" view both get the same click handler for the
        // selected station.
        sh.setSensorLabel(selectedStation, stationProviderText);
        sh.setProviderClick(stationProviderText, selectedStation, (AppCompatActivity) getActivity());
        sh.setProviderClick(stationProviderMoreInfo, selectedStation, (AppCompatActivity) getActivity());

        // if color is defined show the percentage bars
        if (pollution.level != -8684677) {
            // set percents:
            TextView percentHText = view.findViewById(R.id.percentHText);
            // Percent and raw value are shown as given. The norm bar color comes from
            // indexOfColor(-4404170), and its limit text is built from PollutionLevels.getLimit
            // for the reading's type.
            percentHText.setText(pollution.percent + "%");
            TextView valueText = view.findViewById(R.id.valueText);
            valueText.setText(String.valueOf(pollution.value));

            RelativeLayout normBarLayout = view.findViewById(R.id.normBarLayout);
            final ImageView normBar = view.findViewById(R.id.normBarImage);
            ImageUtils.showBarAnimated(AppSettings.indexOfColor(-4404170), normBar, 100, pollution.percent, true, false);

            TextView normUnit = view.findViewById(R.id.normTunitText);
            normUnit.setText(
                    Html.fromHtml(PollutionLevels.getLimit(pollution.type) + " " + getString(R.string.ugm3oneline)));
            normBarLayout.setVisibility(View.VISIBLE);

            TextView valueUnit = view.findViewById(R.id.valueUnitText);
            valueUnit.setText(Html.fromHtml(getString(R.string.ugm3)));

            // bind quality text:
            TextView qualityText = view.findViewById(R.id.qualityText);
            final WebView qualityDescText = view.findViewById(R.id.qualityDescText);
            final String foreground = ResourceHelper.getInstance().colorToHex(getContext(), R.color.cardText);
            // Builds a page whose style embeds Roboto Light from a relative url and uses the card
            // text color. The level-specific paragraph is appended and the page is closed below. A
            // level that matches no branch leaves an empty paragraph and keeps the previous
            // quality text.
            final StringBuilder htmlBuilder = new StringBuilder("<html><body> <style>@font-face { font-family: \"Roboto Light\"; src: url('Roboto-Light.ttf'); } body { width:100%; height: 100%; padding: 0px; margin: 0px; color: ").append(foreground).append("; } p { font-family: \"Roboto Light\"; }</style> <p align=\"justify\">");

            if (pollution.level == -8519615 || pollution.level == -11272149 || pollution.level == -13041635 || pollution.level == -16777216) {
                // Indexed by pollution.type in pollutionType order (0 pm10 … 6 c6h6), so
                // pollution.type must stay within 0..6. pm10 and pm2.5 share one text, and no2, co
                // and c6h6 share another.
                final int[] texts = new int[] {
                    R.string.pm10_25_very_bad,
                    R.string.pm10_25_very_bad,
                    R.string.no2_co_very_bad,
                    R.string.so2_very_bad,
                    R.string.o3_very_bad,
                    R.string.no2_co_very_bad,
                    R.string.no2_co_very_bad
                };
                // Four levels share this branch. Only -8519615 gets quality_very_bad; the other
                // three get quality_very2up_bad.
                qualityText.setText(pollution.level == -8519615 ? R.string.quality_very_bad : R.string.quality_very2up_bad);
                htmlBuilder.append(getString(texts[pollution.type]));
                qualityText.setVisibility(View.VISIBLE);
                qualityDescText.setVisibility(View.VISIBLE);
            } else if (pollution.level == -3932160) {
                qualityText.setText(R.string.quality_bad);
                // Same indexing rule as the first branch: pollution.type must stay within 0 to 6.
                final int[] texts = new int[] {
                        R.string.pm10_25_bad,
                        R.string.pm10_25_bad,
                        R.string.no2_co_bad,
                        R.string.so2_bad,
                        R.string.o3_bad,
                        R.string.no2_co_bad,
                        R.string.no2_co_bad
                };
                htmlBuilder.append(getString(texts[pollution.type]));
                qualityText.setVisibility(View.VISIBLE);
                qualityDescText.setVisibility(View.VISIBLE);
            } else if (pollution.level == -1129973) {
                qualityText.setText(R.string.quality_average);
                // Same indexing rule as the first branch: pollution.type must stay within 0 to 6.
                final int[] texts = new int[] {
                        R.string.pm10_25_average,
                        R.string.pm10_25_average,
                        R.string.no2_co_average,
                        R.string.so2_average,
                        R.string.o3_average,
                        R.string.no2_co_average,
                        R.string.no2_co_average
                };
                htmlBuilder.append(getString(texts[pollution.type]));
                qualityText.setVisibility(View.VISIBLE);
                qualityDescText.setVisibility(View.VISIBLE);
            } else if (pollution.level == -4404170) {
                // The two best levels use one text for every pollutant, so no per-type array is
                // needed.
                qualityText.setText(R.string.quality_good);
                htmlBuilder.append(getString(R.string.all_good));
                qualityText.setVisibility(View.VISIBLE);
                qualityDescText.setVisibility(View.VISIBLE);
            } else if (pollution.level == -10236922) {
                qualityText.setText(R.string.quality_very_good);
                htmlBuilder.append(getString(R.string.all_very_good));
                qualityText.setVisibility(View.VISIBLE);
                qualityDescText.setVisibility(View.VISIBLE);
            }
            // The asset base URL is needed so that url('Roboto-Light.ttf') in the style resolves
            // to the bundled font.
            qualityDescText.loadDataWithBaseURL("file:///android_asset/", htmlBuilder.append("</p> </body></html>").toString(), "text/html", "utf-8", null);
            qualityDescText.setBackgroundColor(Color.TRANSPARENT);

            // The quality label and the percent bar use the same level color as the accent lines.
            int color = AppSettings.indexOfColor(pollution.level);
            qualityText.setTextColor(color);

            ImageView percentBar = view.findViewById(R.id.percentBarImage);
            ImageUtils.showBarAnimated(color, percentBar, pollution.percent, 100, true, true);
        }
    }
}
