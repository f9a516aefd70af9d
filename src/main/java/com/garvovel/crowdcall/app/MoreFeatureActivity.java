/*
 * Shows a list of information pages, plus a development entry in debug mode, and opens the page
 * that is tapped. onCreate builds the label list in display order and hands it to
 * MoreFeatureListAdapter. onItemClick gets the label back from the adapter and compares it with
 * each constant, then opens WebViewActivity with a URL or starts DebugActivity. onStart and onStop
 * open and close a FlurryAgent analytics session.
 */
package com.garvovel.crowdcall.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.debug.DebugActivity;

import java.util.ArrayList;

public class MoreFeatureActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	
	String mDeviceId;
	/**
	 * The order of the adds in onCreate is the order of the rows on screen.
	 */
	ArrayList<String> mMoreFeatures = new ArrayList<String>();
	
	//setup more feature list.
	private ListView mMoreFeatureListView = null;
	private MoreFeatureListAdapter mMoreFeatureListAdapter = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		// The theme is set before super.onCreate and setContentView so the layout inflates with
		// it.
		setTheme(R.style.Theme_CrowdCallSherlock_Light);
        super.onCreate(icicle);
        setContentView(R.layout.more_feature);
        setTitle(R.string.more);
        
		MainApplication application = (MainApplication)getApplication();
		
		// init features
		mMoreFeatures.add(Constant.MoreFeatureEnum.ABOUT);
		mMoreFeatures.add(Constant.MoreFeatureEnum.FAQ);
		mMoreFeatures.add(Constant.MoreFeatureEnum.TERMS_OF_SERVICE);
		mMoreFeatures.add(Constant.MoreFeatureEnum.PRIVACY_POLICY);
		
		//if debug mode is on, add development page;
		if( application.isDebugMode() ) {
			// DEVELOPMENT is added last and only when isDebugMode is true, so release lists hold
			// four entries.
			mMoreFeatures.add(Constant.MoreFeatureEnum.DEVELOPMENT);
		}
		
		// These labels are also the keys matched in onItemClick.
		mMoreFeatureListAdapter = new MoreFeatureListAdapter(this, mMoreFeatures.toArray(new String[mMoreFeatures.size()]));
		
		mMoreFeatureListView = (ListView)findViewById(R.id.moreFeatureList);
		mMoreFeatureListView.setAdapter(mMoreFeatureListAdapter);
		mMoreFeatureListView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d("CrowdCall", this.getClass().getSimpleName() + " onResume()");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// getItem maps any position past the end to the last label; a label matching no constant
		// does nothing.
		String featureName = mMoreFeatureListAdapter.getItem(position);
		if(featureName.equals(Constant.MoreFeatureEnum.ABOUT)) {
			showWebView("http://crowdapp.example/cc/about.php");
		}
		else if(featureName.equals(Constant.MoreFeatureEnum.TERMS_OF_SERVICE)) {
			showWebView("http://crowdapp.example/cc/tos.php");
		}
		else if(featureName.equals(Constant.MoreFeatureEnum.PRIVACY_POLICY)) {
			showWebView("http://crowdapp.example/cc/privacy.php");
		}
		else if(featureName.equals(Constant.MoreFeatureEnum.FAQ)) {
			showWebView("http://crowdapp.example/cc/faq.php");
		}
		else if(featureName.equals(Constant.MoreFeatureEnum.DEVELOPMENT)) {
			Intent intent = new Intent(this, DebugActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The session opened here is closed in onStop, so each start and stop pair forms one
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Opens WebViewActivity and passes the address in the extra keyed "url".
	 */
	private void showWebView(String url) {
		Intent i = new Intent(this, WebViewActivity.class);
		i.putExtra("url", url);
		startActivity(i);
	}
}
