package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.database.DatabaseReference;

import pl.nortenex.polishairpollution.database.fire.StationId;

/**
 * subscribes updates to a single station and its latest measurements
 */
public class StationFeedListener extends AbstractStationSync {
	
	public StationFeedListener (StationListener stationListener) {
		this.listener = stationListener;
	}
	
	/**
	 * Signing in builds nothing here; references appear only once subscribeStation or
	 * subscribeLatest is called.
	 */
	@Override
	protected void onSignedIn () {}
	
	/**
	 * The reference kept from the previous call gets stationInfoListener passed to
	 * removeEventListener before a new one is built; the first call has none to pass.
	 */
	public void subscribeStation (StationId stationId) {
		if (stationRef != null) {
			stationRef.removeEventListener(stationInfoListener);
		}
		stationRef = buildReference("stations", stationId);
		stationRef.addValueEventListener(stationInfoListener);
	}
	
	public void subscribeLatest (StationId stationId) {
		if (latestRef != null) {
			latestRef.removeEventListener(measurementsListener);
		}
		latestRef = buildReference("latest", stationId);
		latestRef.addValueEventListener(measurementsListener);
	}
	
	private DatabaseReference stationRef;
	private DatabaseReference latestRef;
}
