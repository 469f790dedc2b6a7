/*
 * Base for the Robolectric tests. A static block writes a JSON database whose readings are stamped
 * ten minutes back, and points the firebase.database.file property at it before any test starts
 * the app. setUpApp supplies the context and Picasso's provider before each test. resetStatics
 * clears cached statics after each test, so one test's premium state, preferences or station
 * choices don't leak into the next. The helpers drive the main looper (idle, await), capture a
 * view's pixels (draw) and mark the app premium (makePremium).
 */
package pl.nortenex.polishairpollution;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import pl.nortenex.polishairpollution.list.StationListAdapter;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in Robolectric on a database file written here with current timestamps, and puts
 * the app's static state back as a fresh process has it after each test.
 * <p>
 * Stations: gios 1 Kraków (PM10 75, PM25 20, NO2 40), gios 2 Warszawa (PM10 20, PM25 10),
 * gios 3 Gdańsk (PM10 10, no PM25), look 11 Łódź (PM10 30, PM25 15), look 12 Zakopane (pro,
 * PM10 60, PM25 40). All readings are ten minutes old.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static {
        // Computed once, when the class loads, so every reading carries the same timestamp, ten
        // minutes before that moment.
        long t = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10);
        // Written with single quotes and a # placeholder; both are replaced before writing, so no
        // value here may contain a ' or a # of its own.
        String json = "{'stations':{'gios':{"
                + "'1':{'city':'Kraków','street':'ul. Dietla','provinceId':0,'lat':50.05,'lng':19.94,'isPro':false},"
                + "'2':{'city':'Warszawa','street':'ul. Marszałkowska','provinceId':6,'lat':52.22,'lng':21.01,'isPro':false},"
                + "'3':{'city':'Gdańsk','street':'ul. Leczkowa','provinceId':10,'lat':54.38,'lng':18.62,'isPro':false}},"
                + "'look':{"
                + "'11':{'city':'Łódź','street':'ul. Piotrkowska','provinceId':5,'lat':51.76,'lng':19.46,'isPro':false},"
                + "'12':{'city':'Zakopane','street':'ul. Krupówki','provinceId':0,'lat':49.30,'lng':19.95,'isPro':true}}},"
                + "'locations':{'gios':{'1':{'lat':50.05,'lng':19.94},'2':{'lat':52.22,'lng':21.01},'3':{'lat':54.38,'lng':18.62}},"
                + "'look':{'11':{'lat':51.76,'lng':19.46},'12':{'lat':49.30,'lng':19.95}}},"
                + "'latest':{'gios':{"
                + "'1':{'PM10':{'value':75,'timestamp':#},'PM25':{'value':20,'timestamp':#},'NO2':{'value':40,'timestamp':#}},"
                + "'2':{'PM10':{'value':20,'timestamp':#},'PM25':{'value':10,'timestamp':#}},"
                + "'3':{'PM10':{'value':10,'timestamp':#}}},"
                + "'look':{'11':{'PM10':{'value':30,'timestamp':#},'PM25':{'value':15,'timestamp':#}},"
                + "'12':{'PM10':{'value':60,'timestamp':#},'PM25':{'value':40,'timestamp':#}}}}}";
        try {
            // createTempFile picks a new name on each run, and the file is removed when the JVM
            // exits.
            File file = File.createTempFile("firebase-test-data", ".json");
            file.deleteOnExit();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                writer.write(json.replace('\'', '"').replace("#", String.valueOf(t)));
            }
            // Set in the static initializer so that it is in place before any subclass's test
            // starts the app.
            System.setProperty("firebase.database.file", file.getPath());
        } catch (Exception e) {
            // Any failure stops the class from loading, so no test runs without its database.
            throw new IllegalStateException(e);
        }
    }

    protected Context context;

    @Before
    public void setUpApp() {
        context = RuntimeEnvironment.getApplication();
        // Robolectric does not start the manifest's providers; Picasso.get() needs this one.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void resetStatics() throws Exception {
        BillingHelper.releaseBilling();
        reset(AppPrefs.class, "prefs");
        reset(StationRegistry.class, "stations", "location", "selections");
        reset(AppSettings.class, "unit", "colorsEnabled", "useDistance", "widgetColors");
        reset(StationListAdapter.class, "isProVersion");
    }

    /**
     * Sets each named static field back to its type's default: false for boolean, 0 for int, and
     * null for anything else. A field of another primitive type, such as long, would reject null,
     * so fields added to the lists above must be boolean, int or a reference type.
     * getDeclaredField finds only fields declared on owner itself, not inherited ones.
     */
    private static void reset(Class<?> owner, String... names) throws Exception {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            // Needed because the fields are private.
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : null);
        }
    }

    /** Runs what is posted to the main looper, delayed messages included. */
    protected static void idle() {
        // Advances simulated time by one second and runs everything due by then; work posted
        // further ahead stays queued.
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Idles the looper until the condition holds, for work handed to other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to ten seconds of wall time, idling the looper on each round so
        // that results posted back by other threads get delivered; if the time runs out, the
        // assertion fails.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** What the view shows, drawn at its size (with @GraphicsMode(NATIVE)). */
    protected static Bitmap draw(View view) {
        // The size comes from the last layout; a view with zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The billing library's own purchase cache, as the store fills it after a purchase. Only a
     * test makes the app premium, and only through this call.
     */
    protected void makePremium() {
        // The key is built from the package name. Alongside the stored value, a .version entry
        // taken from System.nanoTime() is written, so each call stores a different version.
        String key = context.getPackageName() + "_preferences.products.cache.v2_6";
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, "one_time_purch>>>>>{}>>>>>test")
                .putString(key + ".version", String.valueOf(System.nanoTime()))
                .commit();
    }
}
