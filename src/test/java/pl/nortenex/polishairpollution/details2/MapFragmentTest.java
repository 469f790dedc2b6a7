/*
 * Tests the map screen of InfoNewActivity through the GoogleMap that the fragment tagged
 * "mapFragment" hands out. The map's marker list and marker click listener are private fields,
 * read here by reflection. Markers are compared by their toString text, which carries the icon and
 * other drawing details. The tests cover four cases: marker colours from the latest readings and
 * adding a tapped station to the favourites, the location flow after a denied permission, turning
 * the fade off in settings, and the loss of colour when a station drops out of the latest
 * readings.
 */
package pl.nortenex.polishairpollution.details2;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.DataSource;
import pl.nortenex.polishairpollution.database.fire.StationId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapFragmentTest extends AppTestBase {

    /**
     * Reads a field declared on the owner's own class, private or not, because setAccessible lifts
     * the access check. A field inherited from a superclass is not found and throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * findViewsWithText collects every view under view whose text contains the given text, so
     * "Kraków" also matches a longer line that includes it.
     */
    private static boolean shows(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Builds the part of a marker's toString that names its icon, using MarkerCache's marker for
     * that colour and source with both flags false. The trailing comma stops one icon name from
     * matching a longer one that starts the same way.
     */
    private static String icon(DataSource source, int color) {
        return "icon=" + MarkerCache.getMarker(color, source, false, false) + ",";
    }

    /**
     * getMapAsync hands the map to a callback, so the one-element array carries it out of the
     * lambda. idle is called before reading the array, and null comes back if the callback has not
     * run.
     */
    private static GoogleMap map(InfoNewActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getSupportFragmentManager().findFragmentByTag("mapFragment")).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(GoogleMap map) throws Exception {
        return (List<Marker>) field(map, "markers");
    }

    @Test
    public void markersShowLatestColoursAndATappedMarkerIsAddedToTheList() throws Exception {
        AppPrefs.setPrefInt(R.id.map, "currentMenuItemId", context);
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        GoogleMap map = map(activity);
        List<Marker> markers = markers(map);
        // gios 1 Kraków PM10 at 150% is average (yellow); gios 2 and 3 are below 50%, very good (green).
        await(() -> markers.size() == 3 && markers.toString().contains(icon(DataSource.GIOS, 0xFF63CC06)));
        Marker krakow = null;
        for (Marker marker : markers) {
            // The Kraków marker is recognised by its title "0:1".
            boolean isKrakow = marker.getTitle().equals("0:1");
            assertTrue(marker.toString(), marker.toString().contains(icon(DataSource.GIOS, isKrakow ? 0xFFEEC20B : 0xFF63CC06)));
            krakow = isKrakow ? marker : krakow;
        }

        ((GoogleMap.OnMarkerClickListener) field(map, "markerClickListener")).onMarkerClick(krakow);
        View card = activity.findViewById(R.id.bottomSheet);
        // The card fills in later, so the test waits for Kraków's 150% before it checks the street
        // and the city.
        await(() -> shows(card, "150%"));
        assertTrue(shows(card, "ul. Dietla") && shows(card, "Kraków"));

        // The first tap on the card of a station not yet on the list opens the dialog tagged
        // addMarkerStation.
        card.findViewById(R.id.relativeLay).performClick();
        idle();
        AlertDialog add = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("addMarkerStation")).getDialog();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(fragments.findFragmentByTag("disclaimer"));
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        // Favourites are stored as a size plus one id per index, so a size of 1 and an id of 1 at
        // index 0 mean that Kraków alone was saved.
        assertEquals(1, prefs.getInt("favouriteList_size", 0));
        assertEquals(1, prefs.getInt("favouriteList_id_0", 0));

        // Now on the list, the card opens it; the map stores its camera, centred on the tapped marker.
        card.findViewById(R.id.relativeLay).performClick();
        idle();
        assertNotNull(fragments.findFragmentByTag("userList"));
        // The latitude is stored as a float, so it is compared to 50.05 within 1e-4.
        assertEquals(50.05f, prefs.getFloat("map_lat", 0), 1e-4);
    }

    @Test
    public void allowAfterADenialTurnsOnTheLocationLayerAndMovesToTheLocation() throws Exception {
        AppPrefs.setPrefInt(R.id.map, "currentMenuItemId", context);
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        GoogleMap map = map(activity);
        ShadowActivity shadow = shadowOf(activity);
        // The location button starts a permission request. The test answers it by hand with one
        // denial for each requested permission.
        activity.findViewById(R.id.myLocBtn).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        idle();

        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("askAgainDialog")).getDialog();
        // The dialog tagged askAgainDialog appears after the denial, and its positive button asks
        // the system again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        // The grant and the last known location are set before the second result is delivered,
        // which is the point where the map is expected to turn on its location layer and move.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location inGdansk = new Location(LocationManager.GPS_PROVIDER);
        inGdansk.setLatitude(54.35);
        inGdansk.setLongitude(18.65);
        LocationManager manager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Every provider gets the same location, so any provider that is asked reports Gdańsk.
        for (String provider : manager.getAllProviders())
            shadowOf(manager).setLastKnownLocation(provider, inGdansk);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, granted);
        idle();

        assertTrue(map.isMyLocationEnabled());
        LatLng target = map.getCameraPosition().target;
        assertEquals(54.35, target.latitude, 1e-6);
        assertEquals(18.65, target.longitude, 1e-6);
    }

    @Test
    public void aFadeTurnedOffInSettingsDrawsPlainMarkersOnTheMap() throws Exception {
        AppPrefs.setPrefInt(R.id.map, "currentMenuItemId", context);
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        List<Marker> faded = markers(map(activity));
        // Faded markers are told apart by " 14x" in their description.
        await(() -> faded.size() == 3 && faded.toString().contains(" 14x"));

        NavigationView drawer = (NavigationView) activity.findViewById(R.id.navigationView);
        // The drawer is used to open settings and then the map again, so the map screen is shown
        // anew after the preference changes.
        drawer.getMenu().performIdentifierAction(R.id.settings, 0);
        idle();
        // commit writes the preference before it returns, so the value is in place before the map
        // is reopened.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_map_fade", false).commit();
        drawer.getMenu().performIdentifierAction(R.id.map, 0);
        idle();

        // The map and its marker list are fetched again after the screen is reopened, and not
        // reused from before.
        List<Marker> plain = markers(map(activity));
        await(() -> plain.size() == 3 && plain.toString().contains(" 16x"));
        assertFalse(plain.toString().contains(" 14x"));
    }

    @Test
    public void aStationDroppedFromTheLatestReadingsLosesItsColour() throws Exception {
        AppPrefs.setPrefInt(R.id.map, "currentMenuItemId", context);
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        List<Marker> markers = markers(map(activity));
        // The test first waits until Kraków's marker is yellow, so its later change to white can
        // only come from the index call.
        await(() -> markers.size() == 3 && markers.toString().contains(icon(DataSource.GIOS, 0xFFEEC20B)));

        // The latest stream names a station removed from it: gios 1 is Kraków.
        ((MapFragment) activity.getSupportFragmentManager().findFragmentByTag("mapFragment")).onIndexChanged(new StationId("gios", 1));
        idle();
        for (Marker marker : markers) {
            boolean isKrakow = marker.getTitle().equals("0:1");
            // Only the Kraków marker turns white. Every other marker must not carry the white
            // icon.
            assertEquals(marker.toString(), isKrakow, marker.toString().contains(icon(DataSource.GIOS, Color.WHITE)));
        }
    }
}
