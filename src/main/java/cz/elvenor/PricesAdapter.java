/*
 * Renders each CountryPrices as a row with the country name, a fixed-line price and a mobile
 * price. getView inflates a price_item row or reuses a recycled one, alternates two backgrounds by
 * position, and hides any price whose value is negative.
 */
package cz.elvenor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PricesAdapter extends ArrayAdapter<CountryPrices>
{
	/**
	 * This is the same list the caller passed in, and the cast in the constructor requires an
	 * ArrayList, which PricesActivity supplies.
	 */
	private ArrayList<CountryPrices> prices;

	public PricesAdapter(Context context, int resource, int textViewResourceId, List<CountryPrices> objects) {
		super(context, resource, textViewResourceId, objects);
        prices = (ArrayList<CountryPrices>) objects;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v;
     	LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	if (convertView == null) {
    		// A row is inflated only when no recycled view is given, and every field below is
    		// reset, so a reused row carries nothing over.
    		v = vi.inflate(R.layout.price_item, null);
    	} else {
    		v = convertView;
    	}
    	// Even positions get list_background1 and odd ones list_background2, so rows 0, 2 and 4
    	// share one background.
    	v.setBackgroundResource(position%2 == 0 ? R.drawable.list_background1 : R.drawable.list_background2);
    	CountryPrices cp = prices.get(position);
    	TextView country = (TextView) v.findViewById(R.id.country);
    	TextView price_fixed = (TextView) v.findViewById(R.id.price_fixed);
    	TextView price_cell = (TextView) v.findViewById(R.id.price_cell);
    	country.setText(cp.country);
    	price_fixed.setText(getContext().getString(R.string.prices_fixed, cp.fixed));
    	price_cell.setText(getContext().getString(R.string.prices_cell, cp.cell));
    	// A negative price hides its text, and INVISIBLE rather than GONE keeps the space it takes
    	// in the row layout.
    	price_fixed.setVisibility(cp.fixed < 0 ? View.INVISIBLE : View.VISIBLE);
    	price_cell.setVisibility(cp.cell < 0 ? View.INVISIBLE : View.VISIBLE);
    	return v;
    }
}
