/*
 * Adapts a string array for a spinner, choosing the dropdown row per position. A position whose
 * index appears in itemValues gets layoutResource and the onViewInflated hook, and every other
 * position gets the platform dropdown row. The closed spinner keeps ArrayAdapter's own view from
 * resId. Dropdown rows are inflated fresh on each call, and convertView is not reused.
 */
package pl.nortenex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import pl.nortenex.polishairpollution.R;

public class SpinnerItemAdapter extends ArrayAdapter<String> {
	private String[]  items;
	/**
	 * Holds row positions, not item values.
	 */
	private int[]     itemValues;
	private int       layoutResource;
	protected Context context;

	public SpinnerItemAdapter( Context context, int resId, String[] objects, List<Integer> itemValues, int layoutResource ) {
		this( context, resId, objects, toIntArray( itemValues ), layoutResource );
	}

	public SpinnerItemAdapter( Context context, int resId, String[] objects, int[] itemValues, int layoutResource ) {
		super( context, resId, objects );
		this.context = context;
		items = objects;
		this.itemValues = itemValues;
		this.layoutResource = layoutResource;
	}

	@Override
	public View getDropDownView( int position, View convertView, ViewGroup parent ) {
		return getItemView( position, convertView, parent );
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) {
		return super.getView( position, convertView, parent );
	}

	// Positions listed in itemValues use the custom layout, all others the default dropdown item
	private View getItemView( int position, View convertView, ViewGroup parent ) {
		LayoutInflater vi = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View root = null;
		CheckedTextView tv = null;
		if ( itemValues != null ) {
			// Linear scan; a null array sends every row to the default layout. With {2, 4},
			// position 4 gets the custom layout and position 3 the default.
			for ( int itemValue : itemValues ) {
				if ( position == itemValue ) {
					root = vi.inflate( layoutResource, parent, false );
					// The custom layout needs a view with id R.id.text1, since setText below uses
					// it.
					tv = root.findViewById( R.id.text1 );
					// Only custom rows reach this hook.
					onViewInflated( root );
					break;
				}
			}
		}
		if ( root == null ) {
			root = vi.inflate( android.R.layout.simple_spinner_dropdown_item, parent, false );
			tv = root.findViewById( android.R.id.text1 );
		}
		tv.setText( items[position] );
		return root;
	}

	protected void onViewInflated( View view ) {
	}

	/**
	 * Unboxes each element in order, so [1, 3] becomes {1, 3}. A null element would throw
	 * NullPointerException.
	 */
	private static int[] toIntArray( List<Integer> list ) {
		int[] ret = new int[list.size()];
		Integer[] retarr = list.toArray( new Integer[list.size()] );
		for ( int i = 0; i < ret.length; i++ )
			ret[i] = retarr[i].intValue();
		return ret;
	}
}
