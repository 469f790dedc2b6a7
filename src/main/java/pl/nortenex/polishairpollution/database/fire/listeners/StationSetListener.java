package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.h.e_2;
import com.google.firebase.h.j;
import com.google.firebase.h.n;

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
				final e_2 latest = buildReference("latest", stationId);
				if (withMeasurements) {
					latest.a(new n.b_2() {
						@Override
						public n.c_2 a (j mutableData) {
							StationMeasurements stationMeasurements = mutableData.a(StationMeasurements.class);
							// With no data there is no callback; the data is handed back unchanged
							// either way.
							if (stationMeasurements == null) {
								return n.a(mutableData);
							}
							// the id is not part of the data, so it is rebuilt from the reference path
							int stationNo = Integer.valueOf(latest.c());
							// The key must be numeric or Integer.valueOf throws
							// NumberFormatException.
							String cityKey = latest.d().c();
							stationMeasurements.id = new StationId(cityKey, stationNo);
							listener.onMeasurements(stationMeasurements.id, stationMeasurements);
							return n.a(mutableData);
						}
						
						@Override
						public void a (com.google.firebase.h.c_2 databaseError, boolean committed, com.google.firebase.h.b_2 dataSnapshot) {
						
						}
					});
				}
				else {
					// Without withMeasurements every station shares measurementsListener and no id
					// is rebuilt here.
					latest.a(measurementsListener);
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
				e_2 stationRef = buildReference("stations", stationId);
				listeners.add(stationRef);
				stationRef.a(stationInfoListener);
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
	private Set<e_2> listeners;
	private boolean withMeasurements;
}
