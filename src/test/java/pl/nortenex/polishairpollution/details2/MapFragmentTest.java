package pl.nortenex.polishairpollution.details2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MapFragmentTest extends AppTestBase {

    /** The map hands measurements to worker threads; idles the looper until they are shown. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean shows(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static String icon(DataSource source, int color) {
        return "icon=" + MarkerCache.getMarker(color, source, false, false) + ",";
    }

    @Test
    public void markersShowLatestColoursAndATappedMarkerIsAddedToTheList() throws Exception {
        AppPrefs.setPrefInt(R.id.map, "currentMenuItemId", context);
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        MapFragment fragment = (MapFragment) fragments.findFragmentByTag("mapFragment");
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        idle();
        @SuppressWarnings("unchecked")
        List<Marker> markers = (List<Marker>) field(map[0], "markers");
        // gios 1 Kraków PM10 at 150% is average (yellow); gios 2 and 3 are below 50%, very good (green).
        await(() -> markers.size() == 3 && markers.toString().contains(icon(DataSource.GIOS, 0xFF63CC06)));
        Marker krakow = null;
        for (Marker marker : markers) {
            boolean isKrakow = marker.getTitle().equals("0:1");
            assertTrue(marker.toString(), marker.toString().contains(icon(DataSource.GIOS, isKrakow ? 0xFFEEC20B : 0xFF63CC06)));
            krakow = isKrakow ? marker : krakow;
        }

        ((GoogleMap.OnMarkerClickListener) field(map[0], "markerClickListener")).onMarkerClick(krakow);
        View card = activity.findViewById(R.id.bottomSheet);
        await(() -> shows(card, "150%"));
        assertTrue(shows(card, "ul. Dietla") && shows(card, "Kraków"));

        card.findViewById(R.id.relativeLay).performClick();
        idle();
        AlertDialog add = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("addMarkerStation")).getDialog();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(fragments.findFragmentByTag("disclaimer"));
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        assertEquals(1, prefs.getInt("favouriteList_size", 0));
        assertEquals(1, prefs.getInt("favouriteList_id_0", 0));

        // Now on the list, the card opens it; the map stores its camera, centred on the tapped marker.
        card.findViewById(R.id.relativeLay).performClick();
        idle();
        assertNotNull(fragments.findFragmentByTag("userList"));
        assertEquals(50.05f, prefs.getFloat("map_lat", 0), 1e-4);
    }
}
