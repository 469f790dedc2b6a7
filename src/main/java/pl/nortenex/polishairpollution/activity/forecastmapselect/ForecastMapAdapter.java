/*
 * Backs the forecast map picker list. Each row describes one map option from
 * PollutionLevels.getTypeFlags as region, forecast day, parameter, and average or maximum. Premium
 * users toggle rows, which are kept in a sparse boolean set and read back through getSelectedIds.
 * Other users are sent to the purchase screen on tap and see a pro ribbon on each row. After a
 * purchase the activity calls refreshPro and rebinds every row.
 */
package pl.nortenex.polishairpollution.activity.forecastmapselect;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.pollution.PollutionLevels;

class ForecastMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ForecastMapSelectActivity activity;

	private int[] options;

	/**
	 * Holds only selected keys, each mapped to true. Deselecting deletes the key, so iterating
	 * keyAt yields exactly the selected ones. toggleSelection stores adapter positions as keys.
	 */
	private SparseBooleanArray selectedIds;

	private Typeface robotoLight;
	private Typeface robotoRegular;

	/**
	 * Static so that the static RowViewHolder can read it in bind, which means every adapter
	 * instance shares it.
	 */
	private static boolean isPro;

	ForecastMapAdapter( ForecastMapSelectActivity activity, int[] options, List<Integer> preSelectedIds ) {
		this.activity = activity;
		this.options=options;
		initSelection( preSelectedIds );
		isPro = BillingHelper.isPremium();
	}

	private void initSelection( List<Integer> preSelectedIds ) {
		selectedIds = new SparseBooleanArray();

		if( preSelectedIds.size() > 0 ) {
			for( int id : preSelectedIds ) {
				selectedIds.append( id, true );
			}
		}
	}

	/**
	 * Flips membership for the key, redraws that row and switches the activity's toolbar to the
	 * done icon.
	 */
	private void toggleSelection( int index ) {
		if( selectedIds.get( index, false ) ) {
			selectedIds.delete( index );
		}
		else {
			selectedIds.put( index, true );
		}
		notifyItemChanged( index );
		activity.showDoneIcon();
	}

	@Override
	public int getItemCount() {
		return options.length;
	}

	@Override
	public int getItemViewType( int position ) {
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
		// Both typefaces are loaded from assets once, for the first holder, and reused for every
		// later row.
		if( robotoLight == null ) {
			robotoLight = Typeface.createFromAsset( parent.getContext().getAssets(), "Roboto-Light.ttf" );
			robotoRegular = Typeface.createFromAsset( parent.getContext().getAssets(), "Roboto-Regular.ttf" );
		}

		View v = LayoutInflater.from( parent.getContext() ).inflate( R.layout.forecast_map_select_row, parent, false );
		return new RowViewHolder( v, robotoLight, robotoRegular );
	}

	@Override
	public void onBindViewHolder( final RecyclerView.ViewHolder holder, final int position ) {
		if( holder instanceof RowViewHolder) {
			( ( RowViewHolder ) holder ).bind(options[position]);

			// The premium check runs at bind time, so rows bound before a purchase need a rebind
			// to get the toggle listener.
			if( BillingHelper.isPremium() ) {
				holder.itemView.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is read at click time because the bound position can go
						// stale.
						toggleSelection(holder.getAdapterPosition());
					}
				} );
				// The activated state marks a selected row. Rows bound for non-premium users never
				// set it.
				holder.itemView.setActivated( selectedIds.get( position, false ) );
			}
			else {
				holder.itemView.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						BillingHelper.startBuyActivity( activity );
					}
				} );
			}
		}
	}

	/**
	 * Keys come out in ascending order because SparseBooleanArray keeps its keys sorted.
	 */
	List<Integer> getSelectedIds() {
		List<Integer> ids = new ArrayList<Integer>( selectedIds.size() );
		for( int i = 0; i < selectedIds.size(); i++ )
			ids.add( selectedIds.keyAt( i ) );

		return ids;
	}

	void refreshPro() {
		isPro = BillingHelper.isPremium();
	}

	static class RowViewHolder extends RecyclerView.ViewHolder {

		TextView provinceText,forecastTypeText,detailsText,paramText;
		View proRibbon;

		RowViewHolder( View itemView, Typeface lightTypeface, Typeface regularTypeface ) {
			super( itemView );

			provinceText = itemView.findViewById( R.id.provinceText );
			forecastTypeText = itemView.findViewById( R.id.forecastTypeText );
			detailsText = itemView.findViewById( R.id.detailsText );

			paramText = itemView.findViewById( R.id.paramText );
						proRibbon = itemView.findViewById( R.id.proRibbonImage );

			applyTypefaces( lightTypeface, regularTypeface );
		}

		private void applyTypefaces( Typeface lightTypeface, Typeface regularTypeface ) {
			provinceText.setTypeface( regularTypeface );
			forecastTypeText.setTypeface( lightTypeface );

			detailsText.setTypeface( lightTypeface );
			paramText.setTypeface( lightTypeface );
		}

		/**
		 * Flag index 0 is the region, 1 the day, 2 the parameter (8 for CAQI, 9 for AQI) and 3
		 * average (0) or maximum (1). Any other value leaves that text null, which empties the
		 * TextView.
		 */
		private void bindOptions(int[] typeFlags) {
			String province =null;
			String forecastType =null;
			String details =null;
			String param =null;

			//param
			if(typeFlags[2]== 8) {
				param="CAQI";
			}
			if(typeFlags[2]== 9) {
				param="AQI";
			}
			paramText.setText(param);

			//details
			Resources resources = forecastTypeText.getContext().getResources();
			if(typeFlags[3]== 0) details = resources.getString(R.string.map_average);
			else if(typeFlags[3]== 1) details = resources.getString(R.string.map_max);
			detailsText.setText(details);

			//province
			if(typeFlags[0]== 0) province=resources.getString(R.string.map_malopolskie);
			else if(typeFlags[0]== 1) province=resources.getString(R.string.map_poland);
			else if(typeFlags[0]== 2) province=resources.getString(R.string.map_europe);
			provinceText.setText(province);

			//day
			if(typeFlags[1]== 0) forecastType =", "+resources.getString(R.string.map_forecast,resources.getString(R.string.map_today));
			else if(typeFlags[1]== 1) forecastType =", "+resources.getString(R.string.map_forecast,resources.getString(R.string.map_tommorow));
			else if(typeFlags[1]== 2) forecastType =", "+resources.getString(R.string.map_forecast,resources.getString(R.string.map_dayaftertommorow));
			forecastTypeText.setText( forecastType);
		}

		void bind(int optionId) {
			bindOptions(PollutionLevels.getTypeFlags(optionId));

			proRibbon.setVisibility(!isPro ? View.VISIBLE : View.GONE);
			}
	}
}
