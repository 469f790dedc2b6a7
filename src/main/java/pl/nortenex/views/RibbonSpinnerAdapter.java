package pl.nortenex.views;

import android.content.Context;
import android.view.View;

import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.BillingHelper;

public class RibbonSpinnerAdapter extends SpinnerItemAdapter {

	public RibbonSpinnerAdapter( Context context, int resId, String[] objects, int[] itemValues ) {
		super( context, resId, objects, itemValues, R.layout.spinner_item_ribbon );
	}

	@Override
	protected void onViewInflated( View view ) {
		// Click and long click both open the buy screen. The long click returns true to consume
		// the event.
		view.setOnClickListener( v -> BillingHelper.startBuyActivity( context ) );
		view.setOnLongClickListener( v -> {
			BillingHelper.startBuyActivity( context );
			return true;
		} );
	}
}
