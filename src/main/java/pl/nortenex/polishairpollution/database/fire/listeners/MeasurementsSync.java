package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.h.a_2;
import com.google.firebase.h.b_2;
import com.google.firebase.h.c_2;
import com.google.firebase.h.e_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.nortenex.polishairpollution.AirPollutionApplication;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;
import pl.nortenex.polishairpollution.util.AppSettings;

/**
 * Watches every configured source under "latest" as a whole and reports stations through the
 * callback.
 */
public class MeasurementsSync extends AbstractStationSync {

    public interface MeasurementCallback {

        void onMeasurementsAdded(StationMeasurements measurements);

        void onMeasurementsChanged(StationMeasurements measurements);

        void onStationRemoved(int index);
    }

    private MeasurementCallback callback;
    private List<e_2> subscriptions;
    private a_2 listener2;
    private boolean listening;

    public MeasurementsSync(MeasurementCallback callback, StationListener listener) {
        this.callback = callback;
        this.listener = listener;
        subscriptions = new ArrayList<>();
    }

    /**
     * Nothing is attached when sources is null or empty, yet startListening still marks the sync
     * as listening.
     */
    private void attachListeners(String root, a_2 listener, List<e_2> subscriptions) {
        Set<String> sources = AppSettings.sources;
        if (sources != null && sources.size() > 0) {
            for (String src : AppSettings.sources) {
                e_2 ref = AirPollutionApplication.databaseRoot.b(root).b(src);
                ref.a(listener);
                subscriptions.add(ref);
            }
        }
    }

    /**
     * An id that fails to parse is left null rather than stopping delivery. sm itself may also be
     * null.
     */
    private StationMeasurements handleMeasurements(b_2 dataSnapshot) {
        StationMeasurements sm = dataSnapshot.a(StationMeasurements.class);
        if (sm != null) {
            try {
                sm.id = parseStationId(dataSnapshot);
            } catch (NumberFormatException e) {
            }
        }
        return sm;
    }

    private void startListening() {
        // Created once and kept, so stopListening can detach the same instance that was attached.
        if (listener2 == null) {
            listener2 = new a_2() {
                @Override
                public void a(b_2 dataSnapshot) {
                    if (dataSnapshot != null) {
                        try {
                            // Keys that are not integers are dropped without a callback.
                            int index = Integer.valueOf(dataSnapshot.b());
                            callback.onStationRemoved(index);
                            String msg = "" + index;
                        } catch (NumberFormatException e) {
                        }
                    }
                }

                @Override
                public void a(b_2 dataSnapshot, String s) {
                    // sm may be null or carry a null id.
                    StationMeasurements sm = handleMeasurements(dataSnapshot);
                    callback.onMeasurementsAdded(sm);
                }

                @Override
                public void b(b_2 dataSnapshot, String s) {

                }

                @Override
                public void c(b_2 dataSnapshot, String s) {
                    StationMeasurements sm = handleMeasurements(dataSnapshot);
                    callback.onMeasurementsChanged(sm);
                }

                @Override
                public void a(c_2 databaseError) {

                }
            };
        }
        attachListeners("latest", listener2, subscriptions);

        listening = true;
    }

    @Override
    protected void onSignedIn() {
        if (callback != null) {
            startListening();
        }
    }

    public boolean isListening() {
        return listening;
    }

    public void stopListening() {
        if (!subscriptions.isEmpty()) {
            for (e_2 dbRef : subscriptions) {
                dbRef.b(listener2);
            }
        }
        listening = false;
    }

}
