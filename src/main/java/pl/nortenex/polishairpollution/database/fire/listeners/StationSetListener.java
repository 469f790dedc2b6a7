package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.HashSet;
import java.util.Set;

import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;

/**
 * subscribes updates to multiple stations and their latest measurements
 */
public class StationSetListener extends AbstractStationSync {
	
	public StationSetListener (StationListener stationListener, Set<StationId> stationIds, boolean withMeasurements) {
		this.listener = stationListener;
		// The caller's set is kept, not copied, so changes to it count at the next sign-in.
		this.stationIds = stationIds;
		this.withMeasurements = withMeasurements;
	}
	
	private void subscribeLatest () {
		if (stationIds != null && stationIds.size() > 0) {
			for (StationId stationId : stationIds) {
				// Final so the anonymous handler can read it when rebuilding the id.
				final DatabaseReference latest = buildReference("latest", stationId);
				if (withMeasurements) {
					latest.runTransaction(new Transaction.Handler() {
						@Override
						public Transaction.Result doTransaction (MutableData mutableData) {
							StationMeasurements stationMeasurements = mutableData.getValue(StationMeasurements.class);
							// With no data there is no callback; the data is handed back unchanged
							// either way.
							if (stationMeasurements == null) {
								return Transaction.success(mutableData);
							}
							// the id is not part of the data, so it is rebuilt from the reference path
							int stationNo = Integer.valueOf(latest.getKey());
							// The key must be numeric or Integer.valueOf throws
							// NumberFormatException.
							String cityKey = latest.getParent().getKey();
							stationMeasurements.id = new StationId(cityKey, stationNo);
							listener.onMeasurements(stationMeasurements.id, stationMeasurements);
							return Transaction.success(mutableData);
						}
						
						@Override
						public void onComplete (com.google.firebase.database.DatabaseError databaseError, boolean committed, com.google.firebase.database.DataSnapshot dataSnapshot) {
						
						}
					});
				}
				else {
					// Without withMeasurements every station shares measurementsListener and no id
					// is rebuilt here.
					latest.addValueEventListener(measurementsListener);
				}
			}
		}
	}
	
	private void subscribeStations () {
		if (stationIds != null && stationIds.size() > 0) {
			if (listeners == null) {
				listeners = new HashSet<>();
			}
			for (StationId stationId : stationIds) {
				DatabaseReference stationRef = buildReference("stations", stationId);
				listeners.add(stationRef);
				stationRef.addValueEventListener(stationInfoListener);
			}
		}
	}
	
	@Override
	protected void onSignedIn () {
		// With no listener nothing is built, since results would have nowhere to go.
		if (listener != null) {
			subscribeStations();
			subscribeLatest();
		}
	}
	
	private Set<StationId> stationIds;
	private Set<DatabaseReference> listeners;
	private boolean withMeasurements;
}
