/*
 * Full-screen picker for forecast maps that lists option ids 0 to 8 through ForecastMapAdapter. It
 * pre-selects the indices of StationRegistry favourites of type 1. Leaving via back or the toolbar
 * home button stores the selection with StationRegistry.selectStationIds and returns RESULT_OK
 * with a "forecastMapsRefreshed" flag. It also adds "proPurchased" when a purchase finished on
 * this screen.
 */
package pl.nortenex.polishairpollution.activity.forecastmapselect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DividerItemDecoration;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

public class ForecastMapSelectActivity extends AppCompatActivity {

	private ForecastMapAdapter adapter;
	private boolean proPurchased;

	/**
	 * The extra is added only when true, so callers see it absent rather than false.
	 */
	private void addProExtra( Intent intent ) {
		if( proPurchased )
			intent.putExtra( "proPurchased", proPurchased );
	}

	/**
	 * Collects the index of every favourite whose type is 1, and returns an empty list when there
	 * are none.
	 */
	private List<Integer> getActiveStationIds() {
		List<Integer> ids = new ArrayList<Integer>();

		List<FavouriteItem> selected = StationRegistry.getSelections();
		if( selected != null && selected.size() > 0 ) {
			for( FavouriteItem item : selected ) {
				if( item.type == 1 ) {
					ids.add( item.itemId.getIndex() );
				}
			}
		}
		return ids;
	}

	private void initRecyclerView() {

		RecyclerView rv = findViewById( R.id.recyclerView );

		LinearLayoutManager llm = new LinearLayoutManager( this );

		rv.setLayoutManager( llm );

		rv.addItemDecoration( new DividerItemDecoration( rv.getContext(), llm.getOrientation() ) );

		// forecast map option ids shown as rows
		int[] options = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
		List<Integer> active = getActiveStationIds();

		adapter = new ForecastMapAdapter( this, options, active );
		rv.setAdapter(adapter);
	}

	private void returnResult() {
		// Saves the selection, sets the result, finishes and plays the slide-down exit.
		if( adapter.getSelectedIds() != null ) {
			StationRegistry.selectStationIds( adapter.getSelectedIds() );

			Intent intent = new Intent();
			intent.putExtra( "forecastMapsRefreshed", true);
			addProExtra( intent );

			setResult( Activity.RESULT_OK, intent );

			finish();
			overridePendingTransition( R.anim.stay, R.anim.slide_down );
		}
	}
	/**
	 * Runs when request code 8104 returns RESULT_OK. Rebinding every row hides the ribbons and
	 * enables toggling.
	 */
	private void onPurchaseComplete() {
		adapter.refreshPro();
		adapter.notifyDataSetChanged();
		proPurchased = true;
	}

	/**
	 * Once any row is toggled, the up arrow is replaced by a done icon.
	 */
	public void showDoneIcon() {
		Toolbar toolbar = findViewById( R.id.toolbar );

		toolbar.setNavigationIcon( R.drawable.ic_done );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if( requestCode == 8104 && resultCode == Activity.RESULT_OK ) {
			onPurchaseComplete();
		}
		else {
			super.onActivityResult( requestCode, resultCode, data );
		}
	}

	@Override
	public void onBackPressed() {
		returnResult();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.stations_select_activity );
		overridePendingTransition( R.anim.slide_up, R.anim.stay );
		// Pull-to-refresh from the shared layout is turned off for this list.
		findViewById( R.id.swipeRefresh ).setEnabled( false );

		setSupportActionBar(findViewById( R.id.toolbar ));
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		initRecyclerView();
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		if( item.getItemId() == android.R.id.home) {
			returnResult();
		}
		return super.onOptionsItemSelected(item);
	}
}
