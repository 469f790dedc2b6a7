/*
 * Base for classes that keep Firebase value listeners on per-station nodes. Subclasses attach the
 * two shared listeners to references from buildReference. Each snapshot is mapped to
 * StationMeasurements or StationInfo, tagged with a StationId read back from its path, and handed
 * to listener. Sign-in comes from AnonymousAuthenticator, whose onSignedIn the subclasses
 * implement.
 */
package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import pl.nortenex.polishairpollution.AirPollutionApplication;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;
import pl.nortenex.polishairpollution.util.StationRegistry;

public abstract class AbstractStationSync extends AnonymousAuthenticator {

    /**
     * Set by subclass constructors. Both handlers call it with no null check, so it must be set
     * before any listener is attached.
     */
    StationListener listener;

    public interface StationListener {
        void onMeasurements(StationId sid, StationMeasurements sm);

        void onStationInfo(StationInfo si);
    }

    /**
     * One listener object shared by every attached reference, so removeEventListener can detach it
     * reference by reference.
     */
    ValueEventListener measurementsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            handleMeasurements(dataSnapshot);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            databaseError.toException();
        }
    };
    ValueEventListener stationInfoListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            handleStationInfo(dataSnapshot);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            databaseError.toException();
        }
    };

    AbstractStationSync() {
    }

    private void handleMeasurements(DataSnapshot dataSnapshot) {
        StationMeasurements sm = dataSnapshot.getValue(StationMeasurements.class);
        StationId sid = parseStationId(dataSnapshot);
        if (sm != null) {
            sm.id = sid;
        }

        // Also called when the node holds no value, with sm null, so the listener learns the data
        // is missing.
        listener.onMeasurements(sid, sm);
    }

    /**
     * The path is section/sourceKey/index, e.g. "latest" with LOOK and 7 gives latest/look/7;
     * parseStationId reads the same layout back.
     */
    DatabaseReference buildReference(String section, StationId sid) {
        return AirPollutionApplication.databaseRoot.child(section).child(sid.getKey()).child(String.valueOf(sid.getIndex()));
    }

    /**
     * The snapshot's getKey() value must be an integer index, otherwise NumberFormatException
     * propagates to the caller.
     */
    StationId parseStationId(DataSnapshot dataSnapshot) {
        int index = Integer.valueOf(dataSnapshot.getKey());
        // The source key is the parent node's key, matching the middle segment that buildReference
        // writes.
        String srcKey = dataSnapshot.getRef().getParent().getKey();
        return new StationId(srcKey, index);
    }

    /**
     * Only a non-null station is stored in StationRegistry, and this happens before the listener
     * is told; a null one is passed on as it is.
     */
    void handleStationInfo(DataSnapshot dataSnapshot) {
        StationInfo si = dataSnapshot.getValue(StationInfo.class);
        if (si != null) {
            si.id = parseStationId(dataSnapshot);
            StationRegistry.putStation(si);
        }

        listener.onStationInfo(si);
    }

}
