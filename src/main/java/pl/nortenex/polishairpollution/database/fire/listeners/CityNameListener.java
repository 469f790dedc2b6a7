/*
 * Subscribes to the station list of each source named in AppSettings.sources, ordered by the city
 * child, and forwards every snapshot to a Callback. Subscriptions start from the onSignedIn
 * override, and a failed sign-in reports onCleared instead. The queries are kept so that
 * unsubscribeCities can detach the shared stationInfoListener from each of them.
 */
package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.List;

import pl.nortenex.polishairpollution.AirPollutionApplication;
import pl.nortenex.polishairpollution.util.AppSettings;

/**
 * listens for the city entries of the stations of every chosen source
 */
public class CityNameListener extends AbstractStationSync {
	
	public interface Callback {
		
		void onStationChanged (DataSnapshot dataSnapshot);
		
		void onCleared ();
	}
	
	public CityNameListener (Callback callback) {
		super();
		mCallback = callback;
		sourceQueries = new ArrayList<>();
	}
	
	/**
	 * When the sources are null or empty, nothing is subscribed, so the callback never fires.
	 */
	private void subscribeCities () {
		if (AppSettings.sources != null && AppSettings.sources.size() > 0) {
			//listen for updates only if user has chosen the source
			for (String source : AppSettings.sources) {
				Query sourceQuery = AirPollutionApplication
						.databaseRoot
						.child("stations")
						.child(source)
						.orderByChild("city");
				sourceQuery.addValueEventListener(stationInfoListener);
				sourceQueries.add(sourceQuery);
			}
		}
	}
	
	@Override
	protected void onSignedIn () {
		subscribeCities();
	}
	
	@Override
	protected void onSignInFailed () {
		mCallback.onCleared();
	}
	
	@Override
	void handleStationInfo (DataSnapshot dataSnapshot) {
		mCallback.onStationChanged(dataSnapshot);
	}
	
	/**
	 * subscribeCities gave each stored query the same stationInfoListener, so removing that
	 * listener from each query stops its updates.
	 */
	public void unsubscribeCities () {
		if (!sourceQueries.isEmpty()) {
			for (Query ref : sourceQueries) {
				ref.removeEventListener(stationInfoListener);
			}
		}
	}
	
	private Callback mCallback;
	private List<Query> sourceQueries;
}
