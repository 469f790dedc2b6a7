package pl.nortenex.polishairpollution.database.fire.listeners;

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
		
		void onStationChanged (com.google.firebase.database.DataSnapshot dataSnapshot);
		
		void onCleared ();
	}
	
	public CityNameListener (Callback callback) {
		super();
		mCallback = callback;
		cityListeners = new ArrayList<>();
	}
	
	/**
	 * One reference per chosen source, each kept so unsubscribeCities can hand it the same
	 * stationInfoListener.
	 */
	private void subscribeCities () {
		if (AppSettings.sources != null && AppSettings.sources.size() > 0) {
			//listen for updates only if user has chosen the source
			for (String cityName : AppSettings.sources) {
				Query cityRef = AirPollutionApplication
						.databaseRoot
						.child("stations")
						.child(cityName)
						.orderByChild("city");
				cityRef.addValueEventListener(stationInfoListener);
				cityListeners.add(cityRef);
			}
		}
	}
	
	/**
	 * Sources are read only here, so later changes to AppSettings.sources are not picked up until
	 * onSignedIn runs again.
	 */
	@Override
	protected void onSignedIn () {
		subscribeCities();
	}
	
	@Override
	protected void onSignInFailed () {
		mCallback.onCleared();
	}
	
	/**
	 * Every snapshot goes to the callback unfiltered.
	 */
	@Override
	void handleStationInfo (com.google.firebase.database.DataSnapshot dataSnapshot) {
		mCallback.onStationChanged(dataSnapshot);
	}
	
	public void unsubscribeCities () {
		if (!cityListeners.isEmpty()) {
			for (Query ref : cityListeners) {
				ref.removeEventListener(stationInfoListener);
			}
		}
	}
	
	private Callback mCallback;
	private List<Query> cityListeners;
}
