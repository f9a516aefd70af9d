/*
 * Sells credit. Tapping a row of the product list starts BillingStandIn.purchase with this
 * activity as the listener. onPurchaseFinished then either reports an unfinished purchase or posts
 * addCredit to the web API. The server's answer comes back through the handler built in onCreate
 * to PurchaseWebAPIResponseListener, which shows the server's message in the result text or opens
 * the update-failed dialog. The key and the WebAPI object are set up once in onCreate and serve
 * every later purchase.
 */
package com.garvovel.crowdcall.app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.garvovel.crowdcall.app.MainApplication;
import com.garvovel.crowdcall.app.R;
import com.garvovel.crowdcall.app.analytics.FlurryConstant;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.util.IdFactory;
import com.garvovel.crowdcall.app.webapi.IWebAPIResponseListener;
import com.garvovel.crowdcall.app.webapi.WebAPI;
import com.garvovel.crowdcall.app.webapi.WebAPIResponseHandler;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Lists the credit products. A paid purchase adds its amount to the balance through the web API,
 * with the server's key: the "key" extra of the low-balance dialog, else the stored purchase key.
 */
public class ActivityPurchase extends Activity implements AdapterView.OnItemClickListener,
		BillingStandIn.OnPurchaseFinishedListener {

	/**
	 * Gives the row order of the list, and onItemClick maps a row position straight back into this
	 * array, so the adapter must keep being built from it.
	 */
	private static final String[] PRODUCTS = { Constant.Purchase.Catalog.SKU.CREDIT_10_DOLLOR,
			Constant.Purchase.Catalog.SKU.CREDIT_20_DOLLOR, Constant.Purchase.Catalog.SKU.CREDIT_50_DOLLOR };

	private static final int DIALOG_ID_UPDATE_BALANCE_FAILED = 1;

	private MainApplication application;
	private WebAPI mWebApiRequest;
	private TextView mTextResult;
	private String mKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		setTitle(R.string.purchase_credit);

		application = (MainApplication) getApplication();
		// The key is fixed here for the life of the activity; a key stored later in the state
		// manager is not seen until the activity is created again.
		mKey = getIntent().getStringExtra("key");
		if (mKey == null) {
			mKey = application.getStateManager().getPurchaseKey();
		}

		WebAPIResponseHandler handler = new WebAPIResponseHandler();
		// Every answer to a request made through mWebApiRequest reaches
		// PurchaseWebAPIResponseListener through this handler.
		handler.addResponseListener(new PurchaseWebAPIResponseListener());
		mWebApiRequest = new WebAPI(this, handler, Constant.CROWDCALL_BASE_URL);

		mTextResult = (TextView) findViewById(R.id.txt_result);
		ListView listView = (ListView) findViewById(R.id.listview_product);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, PRODUCTS));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BillingStandIn.purchase(this, PRODUCTS[position], this);
	}

	@Override
	public void onPurchaseFinished(String sku, boolean paid) {
		if (!paid) {
			mTextResult.setText(R.string.purchase_not_completed);
			return;
		}
		// Logged for every paid purchase before the server is asked, so it is logged even when
		// crediting later fails.
		application.getFlurryClient().logViewVisit(FlurryConstant.EventId.Action.PurchaseProduct);
		// "credit_20" adds 20
		int amount = Integer.parseInt(sku.substring(sku.indexOf('_') + 1));
		mWebApiRequest.addCredit(IdFactory.getDeviceUuid(this), mKey, amount);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the update-failed id builds a dialog; the activity's managed-dialog mechanism keeps
		// the built dialog and reuses it on later showDialog calls.
		if (id != DIALOG_ID_UPDATE_BALANCE_FAILED) {
			return null;
		}
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.error)
				.setMessage(R.string.expt_update_balance_failed)
				.setPositiveButton(R.string.ok, null)
				.create();
	}

	private class PurchaseWebAPIResponseListener implements IWebAPIResponseListener {

		@Override
		public void processWebApiResponse(int requestId, HashMap<String, String> args, String response) {
			// A body that is not JSON, one that lacks status or alertmessage, or one reporting any
			// status but ACTION_SUCCEED all end at the same failure dialog below.
			try {
				JSONObject jresponse = new JSONObject(response);
				if (jresponse.getInt("status") == WebAPI.ACTION_SUCCEED) {
					mTextResult.setText(jresponse.getString("alertmessage"));
					return;
				}
			} catch (Exception e) {
			}
			showDialog(DIALOG_ID_UPDATE_BALANCE_FAILED);
		}

		@Override
		public void processWebApiErrorResponse(int requestId, HashMap<String, String> args) {
			// A request that failed outright gets the same dialog as one the server refused, so
			// the user cannot tell the two apart.
			showDialog(DIALOG_ID_UPDATE_BALANCE_FAILED);
		}
	}
}
