/*
 * Shows a full-screen list of per-country call prices. onCreate sets up the list view and calls
 * loadPrices, which shows a progress dialog and fetches the prices from the shared API instance on
 * a worker thread. That thread moves a fixed set of countries to the top of the list, then posts
 * back through the handler to dismiss the dialog and install a PricesAdapter.
 */
package cz.elvenor;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import java.util.ArrayList;

public class PricesActivity extends ListActivity {
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread, where dialogs and adapters must be touched.
	 */
	private Handler handler = new Handler();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prices);
		
		getListView().setDividerHeight(0);
        getListView().setFastScrollEnabled(true);
        
        loadPrices();
	}
	
	private void loadPrices() {
		final API api = API.getInstance(this);
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.menu_prices), getString(R.string.loading));
		Thread t = new Thread() {
			@Override
			public void run() {
				// The network call runs here, off the UI thread, and the reordering below finishes
				// before any adapter sees the list.
				final ArrayList<CountryPrices> prices = api.getPrices();
				// reorder; null when the price list could not be loaded
				for (int i = 0; prices != null && i < prices.size(); i++) {
					CountryPrices cp, tmpCP;
	    			cp = prices.get(i);
					
					// Each named country has a fixed target slot from 0 to 7, and the i>slot test
					// skips a country already at or above its slot. Example: with [USA, Egypt,
					// Česká republika], at i=2 Česká republika swaps with slot 0 to give [Česká
					// republika, Egypt, USA], and slot 2 is then checked again.
					if (cp.country.equals("Česká republika") && i>0) {
						tmpCP = prices.get(0); prices.set(0, cp); prices.set(i, tmpCP);
					} else if (cp.country.equals("Egypt") && i>1) {
						tmpCP = prices.get(1); prices.set(1, cp); prices.set(i, tmpCP);
					} else if (cp.country.equals("Slovensko") && i>2) {
						tmpCP = prices.get(2); prices.set(2, cp); prices.set(i, tmpCP);
					} else if (cp.country.equals("Německo") && i>3) {
						tmpCP = prices.get(3); prices.set(3, cp); prices.set(i, tmpCP);
					} else if (cp.country.equals("Vietnam") && i>4) {
						tmpCP = prices.get(4); prices.set(4, cp); prices.set(i, tmpCP);
					} else if (cp.country.equals("Čína") && i>5) {
						tmpCP = prices.get(5); prices.set(5, cp); prices.set(i, tmpCP);
					} else if (cp.country.equals("Ukrajina") && i>6) {
						tmpCP = prices.get(6); prices.set(6, cp); prices.set(i, tmpCP);
					} else if (cp.country.equals("USA") && i>7) {
						tmpCP = prices.get(7); prices.set(7, cp); prices.set(i, tmpCP);
					}
					// The country swapped into slot i may itself belong further up.
					if (prices.get(i) != cp) i--;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The dialog is dismissed before the null check, so a failed load still
						// clears it and the list stays empty.
						if (progressDialog.isShowing()) progressDialog.dismiss();
						if (prices == null) return;
						// Resource ids of 0 are passed because PricesAdapter inflates its own row
						// layout in getView.
						PricesAdapter adapter = new PricesAdapter(PricesActivity.this, 0, 0, prices);
						setListAdapter(adapter);
					}
				});
	    	}
		};
		t.start();
	}
}
