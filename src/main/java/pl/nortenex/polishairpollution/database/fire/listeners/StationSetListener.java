/*
 * Watches a fixed set of stations. For each id it listens to the station node under "stations" and
 * to the measurement node under "latest", both built by buildReference. The onSignedIn override
 * first calls detachAll and then attaches again, so stationRefs and latestListeners describe what
 * the last sign-in attached. With withMeasurements set, each latest node gets its own listener
 * that parses StationMeasurements and reports them through listener.onMeasurements. Otherwise the
 * shared measurementsListener is used.
 */
package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;

/**
 * subscribes updates to multiple stations and their latest measurements
 */
public class StationSetListener extends AbstractStationSync {
	
	/**
	 * stationIds may be null or empty, and then sign-in subscribes nothing.
	 */
	public StationSetListener (StationListener stationListener, Set<StationId> stationIds, boolean withMeasurements) {
		this.listener = stationListener;
		this.stationIds = stationIds;
		this.withMeasurements = withMeasurements;
	}
	
	private void subscribeLatest () {
		if (stationIds != null && stationIds.size() > 0) {
			if (latestListeners == null) {
				latestListeners = new HashMap<>();
			}
			for (StationId stationId : stationIds) {
				final DatabaseReference latest = buildReference("latest", stationId);
				if (withMeasurements) {
					// There is one listener per reference because it reads its station id back
					// from that reference's key and parent key. The map keeps each pair for
					// detachAll.
					ValueEventListener latestListener = new ValueEventListener() {
						@Override
						public void onDataChange (DataSnapshot dataSnapshot) {
							StationMeasurements stationMeasurements = dataSnapshot.getValue(StationMeasurements.class);
							// With no data there is no callback.
							if (stationMeasurements == null) {
								return;
							}
							// the id is not part of the data, so it is rebuilt from the reference path
							int stationNo = Integer.valueOf(latest.getKey());
							String sourceKey = latest.getParent().getKey();
							stationMeasurements.id = new StationId(sourceKey, stationNo);
							listener.onMeasurements(stationMeasurements.id, stationMeasurements);
						}
						
						@Override
						public void onCancelled (DatabaseError databaseError) {
						
						}
					};
					latest.addValueEventListener(latestListener);
					latestListeners.put(latest, latestListener);
				}
				else {
					// The shared listener is also stored in the map, so detachAll removes it from
					// this reference just like the per-station ones.
					latest.addValueEventListener(measurementsListener);
					latestListeners.put(latest, measurementsListener);
				}
			}
		}
	}
	
	private void subscribeStations () {
		if (stationIds != null && stationIds.size() > 0) {
			if (stationRefs == null) {
				stationRefs = new HashSet<>();
			}
			for (StationId stationId : stationIds) {
				DatabaseReference stationRef = buildReference("stations", stationId);
				stationRefs.add(stationRef);
				stationRef.addValueEventListener(stationInfoListener);
			}
		}
	}
	
	@Override
	protected void onSignedIn () {
		if (listener != null) {
			// A repeated sign-in subscribes afresh instead of adding a second set of listeners.
			detachAll();
			subscribeStations();
			subscribeLatest();
		}
	}
	
	/**
	 * Removes every listener the last sign-in attached; the owner calls it once it is done.
	 */
	public void detachAll () {
		if (stationRefs != null) {
			for (DatabaseReference stationRef : stationRefs) {
				stationRef.removeEventListener(stationInfoListener);
			}
			stationRefs.clear();
		}
		if (latestListeners != null) {
			for (Map.Entry<DatabaseReference, ValueEventListener> latest : latestListeners.entrySet()) {
				latest.getKey().removeEventListener(latest.getValue());
			}
			latestListeners.clear();
		}
	}
	
	private Set<StationId> stationIds;
	private Set<DatabaseReference> stationRefs;
	private Map<DatabaseReference, ValueEventListener> latestListeners;
	private boolean withMeasurements;
}
