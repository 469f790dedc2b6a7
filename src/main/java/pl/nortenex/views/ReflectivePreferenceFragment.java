/*
 * Creates a PreferenceManager in onCreate, lets a subclass inflate preference XML into it, and
 * shows the resulting screen in a ListView built in onCreateView. Binding the screen to that list
 * goes through a Handler message, and it waits until the activity has been created. Activity
 * result, stop and destroy events are passed on to the manager through reflection. The screen's
 * hierarchy state is saved and restored under one bundle key. A subclass must call
 * inflatePreferences only after super.onCreate, because checkPreferenceManager throws while the
 * manager is null.
 */
package pl.nortenex.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import pl.nortenex.polishairpollution.R;

// Hosts a PreferenceScreen in a support Fragment by calling PreferenceManager's hidden methods through reflection
public abstract class ReflectivePreferenceFragment extends Fragment {
	/**
	 * Message codes for the two jobs the handler runs later on the main thread.
	 */
	private static final int MSG_BIND_PREFERENCES   = 1;
	private static final int MSG_REQUEST_FOCUS      = 2;
	private PreferenceManager preferenceManager;
	/**
	 * Set once a non-null screen has been accepted, so that onActivityCreated binds it at once.
	 */
	private boolean           screenBound;
	private ListView          listView;
	/**
	 * Until this is true, applyPreferenceScreen only records screenBound, and the bind is left to
	 * onActivityCreated.
	 */
	private boolean           activityCreated;

	@SuppressLint( "HandlerLeak" )
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			switch ( msg.what ) {
			case MSG_BIND_PREFERENCES:
				bindPreferenceScreen();
				break;
			case MSG_REQUEST_FOCUS:
				// Tells the list's parent that the list can take focus; it is posted from
				// ensureListView and so runs after that lookup returns.
				listView.focusableViewAvailable( listView );
				break;
			}
		}
	};

	private void applyPreferenceScreen( PreferenceScreen screen ) {
		try {
			Method setPreferencesMethod = PreferenceManager.class.getDeclaredMethod( "setPreferences", PreferenceScreen.class );
			setPreferencesMethod.setAccessible( true );
			// If the activity is not yet created, nothing is scheduled here, and onActivityCreated
			// sees screenBound and binds instead.
			if ( (boolean)setPreferencesMethod.invoke( preferenceManager, screen ) && ( screen != null ) ) {
				screenBound = true;
				if ( activityCreated )
					scheduleBind();
			}
		} catch ( Exception ignored ) {}
	}

	private void bindPreferenceScreen() {
		PreferenceScreen screen = getPreferenceScreen();
		if ( screen != null )
			screen.bind( getListView() );
	}

	private void ensureListView() {
		// Cached lookup; onDestroyView resets it to null, so a new view is searched again.
		if ( listView != null )
			return;
		// getView is null before onCreateView and after the view is destroyed, so binding in that
		// window throws.
		View root = getView();
		if ( root == null )
			throw new IllegalStateException( "Content view not yet created" );
		View rawListView = root.findViewById( android.R.id.list );
		if ( rawListView == null )
			throw new RuntimeException( "Your content must have a ListView whose id attribute is 'android.R.id.list'" );
		if ( !( rawListView instanceof ListView ) )
			throw new RuntimeException( "Content has view with id attribute 'android.R.id.list' that is not a ListView class" );
		listView = (ListView)rawListView;
		handler.sendEmptyMessage( MSG_REQUEST_FOCUS );
	}

	private ListView getListView() {
		ensureListView();
		return listView;
	}

	private void scheduleBind() {
		// Checking for a pending message folds several inflations before the next loop turn into a
		// single bind.
		if ( !handler.hasMessages( MSG_BIND_PREFERENCES ) )
			handler.sendEmptyMessage( MSG_BIND_PREFERENCES );
	}

	private void checkPreferenceManager() {
		if ( preferenceManager == null )
			throw new RuntimeException( "This should be called after super.onCreate." );
	}

	protected Preference findPreference( CharSequence key ) {
		// Returns null instead of throwing when the manager was not created, unlike
		// inflatePreferences.
		if ( preferenceManager == null )
			return null;
		return preferenceManager.findPreference( key );
	}

	protected void inflatePreferences( int resId ) {
		checkPreferenceManager();
		try {
			Method inflateFromResourceMethod = PreferenceManager.class.getDeclaredMethod( "inflateFromResource", Context.class, int.class, PreferenceScreen.class );
			inflateFromResourceMethod.setAccessible( true );
			// Passes the current screen, which is null on the first call, as the root, so a later
			// call inflates into the existing screen.
			PreferenceScreen screen = (PreferenceScreen)inflateFromResourceMethod.invoke( preferenceManager, getActivity(), resId, getPreferenceScreen() );
			applyPreferenceScreen( screen );
		} catch ( Exception ignored ) {}
	}

	protected PreferenceScreen getPreferenceScreen() {
		try {
			Method getPreferenceScreenMethod = PreferenceManager.class.getDeclaredMethod( "getPreferenceScreen" );
			getPreferenceScreenMethod.setAccessible( true );
			// With a null manager, invoking an instance method throws NullPointerException, which
			// is caught, so the result is null.
			return (PreferenceScreen)getPreferenceScreenMethod.invoke( preferenceManager );
		} catch ( Exception ignored ) {}
		return null;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		// A screen applied before this point is bound directly here, not through the handler.
		if ( screenBound )
			bindPreferenceScreen();
		activityCreated = true;
		if ( savedInstanceState != null ) {
			// Same key that onSaveInstanceState writes.
			Bundle container = savedInstanceState.getBundle( "android:preferences" );
			if ( container != null ) {
				PreferenceScreen screen = getPreferenceScreen();
				if ( screen != null ) {
					screen.restoreHierarchyState( container );
				}
			}
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		try {
			Method dispatchActivityResultMethod = PreferenceManager.class.getDeclaredMethod( "dispatchActivityResult", int.class, int.class, Intent.class );
			dispatchActivityResultMethod.setAccessible( true );
			dispatchActivityResultMethod.invoke( preferenceManager, requestCode, resultCode, data );
		} catch ( Exception ignored ) {}
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		try {
			Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor( Activity.class, int.class );
			constructor.setAccessible( true );
			// Any failure leaves preferenceManager null, so checkPreferenceManager throws and
			// findPreference returns null.
			preferenceManager = constructor.newInstance( getActivity(), 100 );
		} catch ( Exception ignored ) {}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		ListView lv = new ListView( getActivity() );
		// This id lets ensureListView find the list with the android.R.id.list lookup.
		lv.setId( android.R.id.list );
		lv.setVerticalScrollBarEnabled( false );
		// Side padding is added only below Lollipop.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
			int paddingSize = getResources().getDimensionPixelSize( R.dimen.activity_horizontal_margin );
			lv.setPadding( paddingSize, 0, paddingSize, 0 );
		}
		lv.setBackgroundColor( getResources().getColor( R.color.background_solid ) );
		return lv;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			Method dispatchActivityDestroyMethod = PreferenceManager.class.getDeclaredMethod( "dispatchActivityDestroy" );
			dispatchActivityDestroyMethod.setAccessible( true );
			dispatchActivityDestroyMethod.invoke( preferenceManager );
		} catch ( Exception ignored ) {}
	}

	@Override
	public void onDestroyView() {
		// Dropping the list and every pending message before the view goes away keeps a queued
		// bind or focus request from reaching a destroyed list.
		listView = null;
		handler.removeCallbacksAndMessages( null );
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if ( preferenceScreen != null ) {
			Bundle container = new Bundle();
			preferenceScreen.saveHierarchyState( container );
			// Read back in onActivityCreated when the fragment is recreated.
			outState.putBundle( "android:preferences", container );
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			Method dispatchActivityStopMethod = PreferenceManager.class.getDeclaredMethod( "dispatchActivityStop" );
			dispatchActivityStopMethod.setAccessible( true );
			dispatchActivityStopMethod.invoke( preferenceManager );
		} catch ( Exception ignored ) {}
	}
}
