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
	 * Signing in builds nothing here; references appear only once parseStationId or
	 * subscribeLatest is called.
	 */
	@Override
	protected void onSignedIn () {}
	
	/**
	 * The reference kept from the previous call gets stationInfoListener passed to c before a new
	 * one is built; the first call has none to pass.
	 */
	public void parseStationId (StationId stationId) {
		if (stationsListener != null) {
			stationsListener.removeEventListener(stationInfoListener);
		}
		stationsListener = buildReference("stations", stationId);
		stationsListener.addValueEventListener(stationInfoListener);
	}
	
	public void subscribeLatest (StationId stationId) {
		if (latestListener != null) {
			latestListener.removeEventListener(measurementsListener);
		}
		latestListener = buildReference("latest", stationId);
		latestListener.addValueEventListener(measurementsListener);
	}
	
	private DatabaseReference stationsListener;
	private DatabaseReference latestListener;
}
