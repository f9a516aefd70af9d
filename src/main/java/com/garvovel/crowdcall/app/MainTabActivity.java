/*
 * Runs the app's four-tab main screen and serves as the hub its fragments call into to place group
 * calls, manage scheduled calls and copy contact groups in the local database. onCreate pulls
 * shared state from MainApplication and builds a WebAPI client whose replies come back on mHandler
 * to a MainWebAPIResponseHandler bound to this activity. It also registers a broadcast receiver
 * for push-driven events and a SocialLocationManager whose fixes go both to StateManager and to
 * the server. Contacts are gathered in a single new-in-progress group and copied into a favorite
 * or call-history group when saved or called. Dialogs use the managed showDialog, onCreateDialog
 * and removeDialog cycle, keyed by the DIALOG_ID constants with Bundle arguments.
 */
package com.garvovel.crowdcall.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.garvovel.crowdcall.app.analytics.FlurryConstant;
import com.garvovel.crowdcall.app.billing.ActivityPurchase;
import com.garvovel.crowdcall.app.connectivity.NetworkConnectivityManager;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.StateManager;
import com.garvovel.crowdcall.app.core.vo.CallContactRecord;
import com.garvovel.crowdcall.app.core.vo.CrowdCallReservation;
import com.garvovel.crowdcall.app.core.vo.GroupCall;
import com.garvovel.crowdcall.app.core.vo.GroupRecord;
import com.garvovel.crowdcall.app.db.DBAdapter;
import com.garvovel.crowdcall.app.db.DBIntentService;
import com.garvovel.crowdcall.app.helper.EnterPhoneNumberActivity;
import com.garvovel.crowdcall.app.helper.IntroActivity;
import com.garvovel.crowdcall.app.location.ISocialLocationListener;
import com.garvovel.crowdcall.app.location.SocialLocationManager;
import com.garvovel.crowdcall.app.notification.urbanairship.NotificationReceiver;
import com.garvovel.crowdcall.app.util.AppUtil;
import com.garvovel.crowdcall.app.util.DeviceUtil;
import com.garvovel.crowdcall.app.util.IdFactory;
import com.garvovel.crowdcall.app.util.TimeUtil;
import com.garvovel.crowdcall.app.webapi.WebAPI;
import com.garvovel.crowdcall.app.webapi.WebAPIResponseHandler;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.ArrayList;

/**
 * Implements the location listener so fixes land in onLocationChanged and onProviderDisabled, and
 * the popup listener so share choices land in onItemSelected.
 */
public class MainTabActivity extends SherlockFragmentActivity implements ISocialLocationListener, PopupMenu.OnItemSelectedListener
{
	/**
	 * Item ids passed to menu.add and matched in onOptionsItemSelected; every value must stay
	 * distinct because one switch dispatches on them.
	 */
	public static final int ACTIONBAR_ITEM_ID_NONE 					= 101;
	public static final int ACTIONBAR_ITEM_ID_MORE_FEATURE 			= 102;
	public static final int ACTIONBAR_ITEM_ID_SHARE 				= 103;
	public static final int ACTIONBAR_ITEM_ID_CLEAR_CALL_HISTORY 	= 104;
	public static final int ACTIONBAR_ITEM_ID_SETTING 				= 105;
	public static final int ACTIONBAR_ITEM_ID_CONTACT_US 			= 106;
	public static final int ACTIONBAR_ITEM_ID_SCHEDULE_CALL 		= 107;
	public static final int ACTIONBAR_ITEM_ID_BUY 					= 108;

	/**
	 * Keys for the managed dialogs built in onCreateDialog. Each must be unique, because
	 * showDialog caches one instance per id and removeDialog(id) discards it by the same key.
	 */
	protected static final int DIALOG_ID_CROWDCALL_EXCEPTION 		= 1;
	protected static final int DIALOG_ID_NETWORK_DISCONNECTED 		= 2;
	protected static final int DIALOG_ID_CALL_FAILED		 		= 3;
	protected static final int DIALOG_ID_REQUEST_LOCATION 			= 4;
	protected static final int DIALOG_ID_PROGRESS_CREATE_CALL	 	= 5;
	protected static final int DIALOG_ID_CONTACT_NO_PHONE_NUMBER 	= 6;
	protected static final int DIALOG_ID_SERVER_INFO 				= 7;
	protected static final int DIALOG_ID_CALL_IN_CONFIRM 			= 8;

	protected static final int DIALOG_ID_GO_RATE_APP 				= 9;
	protected static final int DIALOG_ID_PROGRESS_CREATE_CALL_BACK 	= 10;
	protected static final int DIALOG_ID_VIEW_SCHEDULED_CALL_DETAIL 	= 11;
	protected static final int DIALOG_ID_PROGRESS_DELETE_SCHEDULED_CALL 	= 12;


	protected static final int DIALOG_ID_LOW_BALANCE			 	= 13;
	protected static final int DIALOG_ID_INVALID_MY_PHONE_NUMBER 			= 14;

	protected static final int GROUPCALL_LIST_LOADER				= 1;

	/**
	 * Tab mode switcher
	 */
	protected ActionBar.Tab mCallTab;
	/**
	 * Kept so the current tab can be compared by identity with getSelectedTab(), which decides the
	 * history refresh, the clear-history menu entry and Back-key routing.
	 */
	protected ActionBar.Tab mFavoriteTab;
	protected ActionBar.Tab mHistoryTab;
	protected ActionBar.Tab mScheduleTab;
	/**
	 * Each fragment is created once in onCreate and reused by its tab listener. The activity calls
	 * into these same instances (refreshListView, makeCall, updateScheduledCallList), so they must
	 * be the ones attached to the tabs.
	 */
	private FragmentCall fragmentCall;
	private FragmentCallHistory fragmentCallHistory;
	private FragmentFavorite fragmentFavorite;
	private FragmentCallReservation fragmentReservation;

	/**
	 * Device id from IdFactory, passed as the first argument of every WebAPI request made here.
	 */
	protected String appUuid;
	protected MainApplication application;
	protected StateManager mStateManager;
	/**
	 * Requests go out through mWebApiRequest and replies arrive on mHandler. The same handler also
	 * runs the delayed progress-dialog runnables and carries DBIntentService results, so all of
	 * them run on the thread that created it in onCreate.
	 */
	protected WebAPI mWebApiRequest = null;
	protected WebAPIResponseHandler mHandler = null;
	protected DBAdapter database;
	protected DBResultReceiver dbResultReceiver = null;
	private NotificationBroadcastReceiver mBroadcastReceiver;

	protected SocialLocationManager mlocManager  = null;


	/**
	 * Held in a field so onDestroy can unregister this exact instance. SharedPreferences keeps
	 * listeners weakly, so the field also keeps the anonymous listener reachable.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener ;

	/**
	 * Pending call-back timeout. onPause cancels it so its error dialog is not raised after the
	 * screen has gone to the background. Only the call-back path stores its runnable here.
	 */
	protected Runnable mRemoveCallCreateProgressBarRunable;



	/**
	 * Item ids matched in onItemSelected. The first three open a page in WebViewActivity, and the
	 * email id opens a share chooser.
	 */
	private static final int POPUP_MENU_SHARE_FACEBOOK 			= 1;
	private static final int POPUP_MENU_SHARE_TWITTER 			= 2;
	private static final int POPUP_MENU_SHARE_LINKEDIN 			= 3;
	private static final int POPUP_MENU_SHARE_EMAIL 				= 4;
	private static final int POPUP_MENU_SHARE_TEXTMESSAGE 		= 5;

	/**
	 * Static so other components can ask, through isOnForeground(), whether this screen is
	 * visible. It is set true in onResume and false in onPause.
	 */
	private static boolean isOnForeground = false;


	/**
	 * Receives completion codes from DBIntentService through the shared mHandler. Only
	 * DELETE_CALL_HISTORY is acted on. The list is refreshed only while the history tab is
	 * selected, since fragmentCallHistory is removed from the container on other tabs.
	 */
	class DBResultReceiver extends ResultReceiver {
		 public DBResultReceiver(Handler handler) {
		  super(handler);
		 }

		 @Override
		 public void onReceiveResult(int command, Bundle resultData) {
			switch (command) {
			case DBIntentService.DELETE_CALL_HISTORY:
				Log.d("CrowdCall", getClass().getSimpleName() + "  Intent service to clear call history successfully returned");
				if(getSupportActionBar().getSelectedTab() == mHistoryTab)
					fragmentCallHistory.refreshListView();
				break;
			}
		 }
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		// The theme must be applied before super.onCreate so the action bar and forced-overflow
		// style are in place when the window is built.
		setTheme(R.style.Theme_CrowdCallSherlock_Light_ForceOverflow);
			super.onCreate(savedInstanceState);

			final ActionBar actionBar = getSupportActionBar();

			// Initialize parameters and managers
			appUuid = IdFactory.getDeviceUuid(this);
			// The application object owns the shared StateManager and DBAdapter, so every screen
			// reads and writes the same preferences and database.
			application = (MainApplication) this.getApplication();
			mStateManager = application.getStateManager();
			database = application.getDBAdapter();

			// Check if we need to show Intro activity
			if(!mStateManager.isIntroDisplayed()){
				// The intro has not been shown, so hand off to IntroActivity and finish. finish()
				// only schedules the close, so the setup below still runs in this call.
				Intent intent = new Intent(this, IntroActivity.class);
				startActivity(intent);
				finish();
			}

			// The intro is done but no country code or number is stored, so the user is sent to
			// enter them first. This and the intro check cannot both fire, because this one needs
			// isIntroDisplayed() to be true.
			if(mStateManager.isIntroDisplayed() && (mStateManager.getLastReportedPhoneCountryCode() == null||mStateManager.getLastReportedPhoneNumber() == null)){
				Intent intent = new Intent(this, EnterPhoneNumberActivity.class);
				startActivity(intent);
				finish();
			}

			// Responses are dispatched to a MainWebAPIResponseHandler that holds this activity.
			// The handler is built on the UI thread, so its callbacks and posted runnables run
			// there.
			mHandler = new WebAPIResponseHandler();
			mHandler.addResponseListener(new MainWebAPIResponseHandler(this));
			mWebApiRequest = new WebAPI(this, mHandler, Constant.CROWDCALL_BASE_URL);

			// Sharing mHandler makes DBIntentService results arrive on the UI thread, where the
			// history fragment can be refreshed directly.
			dbResultReceiver = new DBResultReceiver(mHandler);

			// Matches four push-driven actions: registration finished, info dialog, open URL and
			// server command. Senders must also add the category below, or the filter will not
			// match.
			mBroadcastReceiver = new NotificationBroadcastReceiver(this);
			IntentFilter filter = new IntentFilter(Constant.Notification.Event.AndroidBroadcast.Action.URBANAIRSHIP_REGISTRATION_FINISHED);
			filter.addAction(Constant.Notification.Event.AndroidBroadcast.Action.SERVER_INFO_DIALOG);
			filter.addAction(Constant.Notification.Event.AndroidBroadcast.Action.SERVER_INFO_OPEN_URL);
			filter.addAction(Constant.Notification.Event.AndroidBroadcast.Action.SERVER_COMMAND);
			filter.addCategory(Constant.Notification.Event.AndroidBroadcast.Category.CROWDCALL);

			// Registered with a broadcast permission, so only senders holding it are delivered
			// here. It is unregistered in onDestroy.
			registerReceiver(mBroadcastReceiver, filter, Constant.Notification.Event.AndroidBroadcast.PERMISSION, null);

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// The stored registration id is only logged; the id actually reported to the server
			// comes from registerDeviceAndNumber.
			String registrationId = sp.getString(Constant.Settings.Notification.KEY_C2DM_REGISTRATION_ID, null);
			Log.d("CrowdCall", "C2DM registration id is: " + registrationId);

			// Prepare location related stuff
			mlocManager = new SocialLocationManager(this,this);
            // Seeds the position for this session. A last known fix is saved and reported at once.
            // If there is none but a position was reported before (report time above zero), the
            // stored coordinates are resent instead.
            Location location = mlocManager.getLastKnownLocation();
            if(null != location){
				Log.d("CrowdCall", this.getClass().getSimpleName() + " - My lastknown location is lat: " + location.getLatitude() +", log: " + location.getLongitude() );
				mStateManager.setLastLocationLatitude((float)location.getLatitude());
				mStateManager.setLastLocationLongitude((float)location.getLongitude());
				mWebApiRequest.updateLocation(appUuid, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
			}
			else if(mStateManager.getLastLocationReportTime() > 0){
				mWebApiRequest.updateLocation(appUuid, String.valueOf(mStateManager.getLastLocationLatitude()), String.valueOf(mStateManager.getLastLocationLongitude()));
			}

			// Live updates are requested only when no location has ever been reported, and never
			// on an emulator. Fixes then arrive in onLocationChanged.
			if(mStateManager.getLastLocationReportTime()==0 && !DeviceUtil.isEmulator())
            	mlocManager.registerLocationUpdates();

	        // UI initialization
	        setContentView(R.layout.main_tab);

	        // Tab navigation mode must be set before tabs are added for them to show as action-bar
	        // tabs.
	        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

	        // One instance per tab, created before the tab listeners that hold them.
	        fragmentCall = new FragmentCall();
	        fragmentCallHistory = new FragmentCallHistory();
	        fragmentFavorite = new FragmentFavorite();
	        fragmentReservation = new FragmentCallReservation();

	        // Tabs are added in the order Call, Scheduled, History, Favorites. Each listener swaps
	        // its fragment into R.id.fragment_container, so setContentView has to come first.
	        mCallTab = actionBar.newTab();
	        mCallTab.setText(R.string.tab_main)
	    	        		.setTabListener(new MyTabListener(this, fragmentCall));
	        actionBar.addTab(mCallTab);

	        mScheduleTab = actionBar.newTab();
	        mScheduleTab.setText(R.string.scheduled)
	        		.setTabListener(new MyTabListener(this, fragmentReservation));
	        actionBar.addTab(mScheduleTab);

	        mHistoryTab = actionBar.newTab();
	        mHistoryTab.setText(R.string.history)
	                .setTabListener(new MyTabListener(this, fragmentCallHistory));
	        actionBar.addTab(mHistoryTab);

	        mFavoriteTab = actionBar.newTab();
	        mFavoriteTab.setText(R.string.favorites)
	                .setTabListener(new MyTabListener(this, fragmentFavorite));
	        actionBar.addTab(mFavoriteTab);


	        // Report device name and Platform-dependent push notification ID to server
	        checkUpgradeAction();
	        // checkUpgradeAction runs first so any number it rewrites is the one reported here.
	        // Passing null makes the push id come from the push library's stored preferences.
	        registerDeviceAndNumber(null);

	        // Handles the extras of the intent that started this instance; later intents arrive
	        // through onNewIntent.
	        checkLaunchReason(this.getIntent());


	        // Re-registers with the server whenever the stored country code or phone number
	        // changes, so the server sees a new number without a restart. Other keys are ignored.
	        sharedPreferenceListener =  new SharedPreferences.OnSharedPreferenceChangeListener() {

				@Override
				public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
					if(getResources().getString(R.string.pref_key_my_country_code).equals(key)
							|| getResources().getString(R.string.pref_key_my_phone_number).equals(key)
							){
				        registerDeviceAndNumber(null);
					}
				}
			};

		 // Registered on the same preferences object that StateManager writes to, so changes made
		 // through StateManager reach this listener.
		 mStateManager.getDefaultSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPreferenceListener);
	}


	@Override
	public void onDestroy(){
		Log.i("CrowdCall", this.getClass().getSimpleName() + " onDestroy()");
		// Stops location updates before dropping the manager, then releases the receiver and
		// preference listener registered in onCreate, in the same order of ownership.
		mlocManager.unregisterLocationUpdates();
		mlocManager = null;
		unregisterReceiver(mBroadcastReceiver);
		mStateManager.getDefaultSharedPreferences().unregisterOnSharedPreferenceChangeListener(sharedPreferenceListener);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d("CrowdCall", this.getClass().getSimpleName() + " onResume()");
		isOnForeground = true;
		super.onResume();
	}

	@Override
	protected void onPause(){
		Log.d("CrowdCall", this.getClass().getSimpleName() + " onPause()");
		isOnForeground = false;
		// Progress dialogs tied to in-flight requests are discarded when the screen leaves the
		// foreground. The pending call-back timeout is cancelled so it cannot show its error after
		// the user has left.
		removeDialog(DIALOG_ID_PROGRESS_CREATE_CALL_BACK);
		removeDialog(DIALOG_ID_PROGRESS_DELETE_SCHEDULED_CALL);
		if(this.mRemoveCallCreateProgressBarRunable != null){
			this.mHandler.removeCallbacks(mRemoveCallCreateProgressBarRunable);
		}
		super.onPause();
	}

	/* Activity Life Cycle Management */
	@Override
	protected void onStart() {
	  Log.d("CrowdCall", this.getClass().getSimpleName() + " onStart()");
	  super.onStart();
	  // The analytics session spans onStart to onStop.
	  FlurryAgent.onStartSession(this, "FLURRY_API_KEY");

	}

	@Override
	protected void onStop() {
	  Log.d("CrowdCall", this.getClass().getSimpleName() + " onStop()");
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}


	@Override
	public void onNewIntent(Intent intent) {
		// getIntent() is not replaced here, so the new intent is passed straight to
		// checkLaunchReason.
		Log.d("CrowdCall", "Receive a new intent in MainTab");

		checkLaunchReason(intent);
	}

	/**
	 * Writes nothing and skips the base class, so no fragment or dialog state goes into the
	 * bundle. After re-creation, onCreate rebuilds the tabs and fragments from scratch.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

	}

	public static boolean isOnForeground(){
		return isOnForeground;
	}


	/* Option menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The clear-history entry is added only if the history tab is selected when this menu is
		// built.
		final ActionBar actionBar = getSupportActionBar();
		if(actionBar.getSelectedTab() == this.mHistoryTab)
			menu.add(Menu.NONE, ACTIONBAR_ITEM_ID_CLEAR_CALL_HISTORY, 0, R.string.clear_call_history)
			.setIcon(R.drawable.ic_default)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// Share is shown in the bar when there is room; every other entry goes to the overflow.
		menu.add(Menu.NONE, ACTIONBAR_ITEM_ID_SHARE, 0 , R.string.share)
			.setIcon(R.drawable.ic_share_white)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(Menu.NONE, ACTIONBAR_ITEM_ID_SETTING, 0, R.string.settings)
			.setIcon(R.drawable.ic_settings)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, ACTIONBAR_ITEM_ID_BUY, 0, R.string.purchase_credit)
		.setIcon(R.drawable.ic_default)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, ACTIONBAR_ITEM_ID_CONTACT_US, 0, R.string.contact_us)
			.setIcon(R.drawable.ic_default)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, ACTIONBAR_ITEM_ID_MORE_FEATURE, 0, R.string.more)
			.setIcon(R.drawable.ic_settings)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each branch acts and then falls through to super. The return value therefore comes from
		// the base class rather than signalling that the item was handled here.
		switch(item.getItemId()){
			case ACTIONBAR_ITEM_ID_MORE_FEATURE:
			{
				Intent intent = new Intent(this, MoreFeatureActivity.class);
				startActivity(intent);

				break;
			}
			case ACTIONBAR_ITEM_ID_BUY:
			{
				Intent intent = new Intent(this, ActivityPurchase.class);
				startActivity(intent);

				break;
			}
			case ACTIONBAR_ITEM_ID_SHARE:
			{

				// Plain-text share through the system chooser, using subject and body taken from
				// resources.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_share_crowdcall) );
				sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_body_share_crowdcall) );
				startActivity(Intent.createChooser(sendIntent, getString(R.string.share_crowdcall)));

				break;
			}
			case ACTIONBAR_ITEM_ID_CLEAR_CALL_HISTORY:
			{
				clearCallHistory();

				break;
			}
			case ACTIONBAR_ITEM_ID_SCHEDULE_CALL:
			{
				Intent intent = new Intent(this, ActivityScheduleCall.class);
				startActivity(intent);

				break;
			}
			case ACTIONBAR_ITEM_ID_SETTING:
			{
				Intent intent = new Intent(this, ActivitySetting.class);
				startActivity(intent);
				break;
			}

		    case ACTIONBAR_ITEM_ID_CONTACT_US:
			{
				// The type is set twice, and the later message/rfc822 is the one that counts when
				// the chooser is built. The short device name is appended to the subject.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");

				String[] crowdcall_email = {"support@vendor.example"};
				emailIntent.putExtra(Intent.EXTRA_EMAIL, crowdcall_email);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_contact_us)+ IdFactory.getDeviceShortName(this));

				emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_body_contact_us));
				emailIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_us_an_email)));

				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}


	/* Tab navigation control */
	class MyTabListener implements ActionBar.TabListener {
		/**
		 * Binds one tab to one fragment instance. Selecting the tab replaces whatever is in
		 * fragment_container with it, and unselecting removes it.
		 */
		private SherlockFragment fragment;
		private SherlockFragmentActivity activity;

        public MyTabListener(SherlockFragmentActivity activity, SherlockFragment fragment) {
            this.fragment = fragment;
            this.activity = activity;
        }

        /**
         * Builds and commits its own transaction, with slide animations, instead of using the ft
         * supplied by the action bar.
         */
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        	FragmentManager fm = activity.getSupportFragmentManager();
        	FragmentTransaction transaction = fm.beginTransaction();
        	transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        	transaction.replace(R.id.fragment_container, fragment, null);
        	transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
        	transaction.commit();
        }

        /**
         * commitAllowingStateLoss lets the removal go through even after state has been saved,
         * where commit() would throw.
         */
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        	FragmentManager fm = activity.getSupportFragmentManager();
        	FragmentTransaction transaction = fm.beginTransaction();
        	transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        	transaction.remove(fragment);
        	transaction.commitAllowingStateLoss();
        }

        /**
         * Reselecting the current tab leaves the fragment as it is.
         */
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

	/* Dialog */
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle bundle) {
		// Builds a dialog once per id. showDialog reuses that instance until removeDialog(id) is
		// called, which is why the button handlers call removeDialog: the next show then rebuilds
		// it with fresh Bundle values.
		Dialog dialog;
		String title, message;
		switch(id)
		{
		case DIALOG_ID_GO_RATE_APP:{

			// Rate prompt, raised by the RATE_APP server command. Rate opens the store page for
			// this package.
			dialog = new AlertDialog.Builder(MainTabActivity.this)
					.setTitle(R.string.rate_crowdcall)
					.setMessage(R.string.dialog_rate_crowdcall)
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(DIALOG_ID_GO_RATE_APP);
							launchNativePlayStoretApp();
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(DIALOG_ID_GO_RATE_APP);
						}
					}).create();
		}
		break;

		case DIALOG_ID_LOW_BALANCE:
		{
			// Reads alertTitle, alertMessage and key from the bundle, so this id must be shown
			// with a non-null bundle. The key is passed on to ActivityPurchase as its "key" extra.
			title = bundle.getString("alertTitle");
			message =  bundle.getString("alertMessage");
			final String key = bundle.getString("key");

			dialog = new AlertDialog.Builder(MainTabActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.purchase_credit), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(DIALOG_ID_LOW_BALANCE);
							startPurchaseActivity(key);
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(DIALOG_ID_LOW_BALANCE);
						}
					}).create();
		}
		break;


		case DIALOG_ID_PROGRESS_CREATE_CALL:
		{
			// progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			// Cancelable indeterminate spinner for call-in creation. initiateCall removes it after
			// 20 seconds.
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.dialog_progress_create_call));
			dialog = progressDialog;
			break;
		}
		case DIALOG_ID_PROGRESS_CREATE_CALL_BACK:
		{
			// progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			// Same spinner as the call-in one, with an icon and a title added. The 25-second
			// call-back runnable removes it and shows the timeout error in its place.
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.setIcon(R.drawable.appicon_small);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(R.string.title_please_stand_by);
			progressDialog.setMessage(getResources().getString(R.string.dialog_progress_create_call_back));
			dialog = progressDialog;
			break;
		}
		case DIALOG_ID_PROGRESS_DELETE_SCHEDULED_CALL:
		{
			// progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			// Spinner without a title while a scheduled call is being deleted; onPause discards
			// it.
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.setIcon(R.drawable.appicon_small);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.dialog_progress_delete_schedule_call));
			dialog = progressDialog;
			break;
		}


		case DIALOG_ID_CALL_FAILED:
		{
			// Uses the server-supplied title and message when hasServerMessage is true, and the
			// generic connect-error strings otherwise. A missing flag reads as false.
			if(bundle.getBoolean("hasServerMessage")){
				title = bundle.getString("alertTitle");
				message = bundle.getString("alertMessage");
			}
			else{
				title = getResources().getString(R.string.title_call_failed);
				message = getResources().getString(R.string.dialog_call_connect_error);
			}
			dialog = new AlertDialog.Builder(MainTabActivity.this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(title)
								.setMessage(message).setCancelable(true)
								.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										removeDialog(DIALOG_ID_CALL_FAILED);
									}
								}).create();
			break;
		}


		case DIALOG_ID_NETWORK_DISCONNECTED:
		{
			dialog = new AlertDialog.Builder(MainTabActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getResources().getString(R.string.expt_internet_not_connected))
			.setMessage(getResources().getString(R.string.dialog_internet_not_connected))
			.setCancelable(true)
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_NETWORK_DISCONNECTED);
				}
			}).create();
			break;
		}
		case DIALOG_ID_CROWDCALL_EXCEPTION:
		{
			boolean req_report = false;
			// errorCode chooses the title and message. req_report switches to a two-button dialog
			// whose Report action sends a support email for that code.
			final int errorCode = bundle.getInt("errorCode");
			switch(errorCode){
			  case Constant.ErrorCode.Call.CREATE_CALL_TIMEOUT:{
    			  // Counts consecutive create-call timeouts. Say the limit were 3. Stored counts 0
    			  // and 1 become 1 and 2, are saved, and the dialog offers a retry. The third
    			  // timeout computes 3, which is not below 3, so it asks for a report without
    			  // saving, and the stored count stays 2 until Report resets it to 0.
    			  int timeoutCount = mStateManager.getCallCreateTimeoutCount();
				  timeoutCount++;
    			  if(timeoutCount< Constant.Call.CALL_CREATE_MAX_TIMEOUT_BEFORE_REPORT){
    				  mStateManager.setCallCreateTimeoutCount(timeoutCount);
    				  title = getResources().getString(R.string.timeout);
    				  message = getResources().getString(R.string.expt_call_create_timeout_ask_retry);
    				  req_report = false;
    			  }
    			  else{
    				  title = getResources().getString(R.string.timeout);
    				  message = getResources().getString(R.string.expt_call_create_timeout_req_report);
    				  req_report = true;
    			  }
    			  break;
			  }

			  case Constant.ErrorCode.ScheduledCall.GET_SCHEDULED_CALL_FAILED:{
				   title = getResources().getString(R.string.title_get_scheduled_call_failed);
				   message = getResources().getString(R.string.expt_get_scheduled_call_failed);
				   req_report = false;
				   break;
			  }
			  case Constant.ErrorCode.ScheduledCall.SCHEDULE_CALL_TIMEOUT: {
				   title = getResources().getString(R.string.timeout);
				   message = getResources().getString(R.string.expt_call_schedule_timeout_req_report);
				   req_report = true;
				   break;
			  }
			  // This case and those below leave req_report false, so they get a single OK button.
			  case Constant.ErrorCode.CallHistory.NO_GROUP_IN_CALL_RECORD:
			  {
				   title = getResources().getString(R.string.title_no_call_details);
				   message = getResources().getString(R.string.expt_dialog_no_call_group);
				   break;
			  }
			  case Constant.ErrorCode.Callee.EXCCEED_MAX_CALLEE_ALLOWED:
			  {
				  title = getResources().getString(R.string.title_cannot_add_contact);
				  message = getResources().getString(R.string.expt_dialog_exceed_max_callee_allowed);
				  break;
			  }
			  case Constant.ErrorCode.Callee.NO_PHONE_NUMBER:
			  {
				  title = getResources().getString(R.string.title_cannot_add_contact);
				  message = getResources().getString(R.string.expt_dialog_callee_no_number);
				  break;
			  }
			  case Constant.ErrorCode.Callee.INVALID_PHONE_NUMBER:
			  {
				  title = getResources().getString(R.string.title_cannot_add_contact);
				  message = getResources().getString(R.string.expt_dialog_callee_invalid_number);
				  break;
			  }
			  case Constant.ErrorCode.Callee.ADD_CALLEE_FAIL_ALREADY_EXISIT:
			  {
				  title = getResources().getString(R.string.title_cannot_add_contact);
				  message = getResources().getString(R.string.expt_dialog_number_existed);
				  break;
			  }
			  case Constant.ErrorCode.Callee.PHONE_NUMBER_ALREADY_EXIST:
			  {
				  title = getResources().getString(R.string.title_cannot_add_contact);
				  message = getResources().getString(R.string.expt_dialog_callee_phone_number_existed);
				  break;
			  }

			  // Also covers Constant.ErrorCode.UNKNOWN, raised by the in-progress group lookups
			  // when they find several matches.
			  default:{
				  title = getResources().getString(R.string.error);
				  message = getResources().getString(R.string.expt_dialog_unknown_error);
				  break;
			  }
			}

			// Report sends the support email first and only then resets the counter. Cancel just
			// discards the dialog.
			if(req_report){
				dialog = new AlertDialog.Builder(MainTabActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.report), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						removeDialog(DIALOG_ID_CROWDCALL_EXCEPTION);
						AppUtil.sendSupportEmail(MainTabActivity.this, errorCode);
						// Only the create-call timeout has a counter, and it is reset only when
						// the user chooses Report.
						if(errorCode == Constant.ErrorCode.Call.CREATE_CALL_TIMEOUT)
							mStateManager.setCallCreateTimeoutCount(0);
					}

				}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						removeDialog(DIALOG_ID_CROWDCALL_EXCEPTION);
					}
				}).create();
			}
			else{
				dialog = new AlertDialog.Builder(MainTabActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						removeDialog(DIALOG_ID_CROWDCALL_EXCEPTION);
					}
				}).create();
			}

			break;
		}

		case DIALOG_ID_REQUEST_LOCATION:
		{
			// Not cancelable, so Back does not close it. Settings opens the system location
			// settings. Neither button calls removeDialog, so the cached instance is shown again
			// next time.
			dialog = new AlertDialog.Builder(MainTabActivity.this)
								.setIcon(android.R.drawable.ic_dialog_info)
						        .setTitle(getResources().getString(R.string.title_location_needed))
						        .setMessage(getResources().getString(R.string.dialog_location_needed))
						        .setCancelable(false)
						        .setPositiveButton(getResources().getString(R.string.settings),
										new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(i);
								}
						}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create();
			break;
		}

		case DIALOG_ID_SERVER_INFO:
		{
			// The text comes from the serverMessage extra passed by checkLaunchReason or the
			// broadcast receiver. OK and Back remove the dialog, so the next message builds a new
			// one instead of reusing the old text.
			message =  bundle.getString("serverMessage");
			dialog = new AlertDialog.Builder(MainTabActivity.this)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(R.string.app_name)
								.setMessage(message)
								.setCancelable(true)
								.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										removeDialog(DIALOG_ID_SERVER_INFO);
									}
								}).create();
			break;
		}

		case DIALOG_ID_CALL_IN_CONFIRM:
		{
			// The number shown is formatted for display, but the raw number is what gets recorded
			// and dialled.
			final String number = bundle.getString("phoneNumber");
			dialog = new AlertDialog.Builder(MainTabActivity.this)
								.setTitle(R.string.dial_in_number)
								.setMessage(PhoneNumberUtils.formatNumber(number))
								.setCancelable(true)
								.setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										MainTabActivity.this.removeDialog(DIALOG_ID_CALL_IN_CONFIRM);
										// The call is recorded in history before the dialer is
										// launched.
										addGroupCallToDB(number);
										launchNativeDialer(number);

									}
								}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										removeDialog(DIALOG_ID_CALL_IN_CONFIRM);
									}
								}).create();
			break;
		}

		case DIALOG_ID_INVALID_MY_PHONE_NUMBER:
		{

			// Builds the title suffix from the stored number, as a newline, "+", the code, two
			// spaces and the number. For example, code 33 and number 612 give a second line
			// reading "+33  612".
			String fullPhoneNumber = "\n+" + mStateManager.getLastReportedPhoneCountryCode() + "  " + mStateManager.getLastReportedPhoneNumber() ;

			dialog = new AlertDialog.Builder(MainTabActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getResources().getString(R.string.title_invalid_my_number) + " "+ fullPhoneNumber)
			.setMessage(R.string.dialog_invalid_my_phone_number)
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.settings),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_INVALID_MY_PHONE_NUMBER);
					startSettingsActivity();
				}
			}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_INVALID_MY_PHONE_NUMBER);
				}
			}).setNeutralButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_INVALID_MY_PHONE_NUMBER);
					// The neutral button goes ahead with the call through
					// fragmentCall.makeCall(true), despite the warning.
					fragmentCall.makeCall(true);
				}
			}).create();
			break;
		}

		default:
			// Unknown ids return null.
			dialog= null;
			break;
		}
		// Only dialogs built from a bundle get this listener. Ones shown without a bundle (rate,
		// network, progress) stay cached after Back and are reused next time.
		if (dialog != null && bundle != null) {
			// Built from its Bundle: dismissed with Back, it is removed so the next one is rebuilt.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface cancelled) {
					// id is the final parameter, captured so each listener removes the dialog it
					// belongs to.
					removeDialog(id);
				}
			});
		}
		return dialog;
	}


	protected void gotoCallTab(){
		// Selecting the tab runs its MyTabListener, which swaps fragmentCall into the container.
		this.getSupportActionBar().selectTab(mCallTab);
	}



	/**
	 * Reports the device name, push id and stored number to the server, and logs a registration
	 * analytics event. The push id is the argument when non-empty; otherwise it is the push
	 * library's stored id, or empty when it has none.
	 */
	private void registerDeviceAndNumber(String urbanAirshipApId){
		// Get device name
		String registerName = IdFactory.getDeviceName(this);
		Log.d("CrowdCall", "Register device name = " + registerName);

		// Get Urban Airship APID
		String uaApId;
		if(urbanAirshipApId!=null && urbanAirshipApId.length()>0)
			uaApId = urbanAirshipApId;
		else{
			PushPreferences uaPrefs = PushManager.shared().getPreferences();
			uaApId = uaPrefs.getPushId();
			if(null == uaApId)
				uaApId = "";
		}
		Log.d("CrowdCall", "App APID: " + uaApId);
		Log.d("CrowdCall", "Push notification environment debug mode: "  + application.isDebugMode());

		String phoneNumber = mStateManager.getLastReportedPhoneNumber();
		String reportPhoneNumber="";
		if(phoneNumber != null && phoneNumber.length() != 0){
			// Formats to E.164 and keeps digits only; for example, "+33 612" becomes "33612". The
			// number stays empty when none is stored or when formatting yields nothing.
			String phoneNumberE164 = DeviceUtil.getFullPhoneNumberWithCountryCode(this, phoneNumber, Constant.PhoneNumber.Format.E164);
			if(null != phoneNumberE164 && phoneNumberE164.length()>0){
				reportPhoneNumber = phoneNumberE164.replaceAll("\\D", "");
			}
		}
		mWebApiRequest.registerCrowdCallDeviceWithNumber(appUuid, registerName, uaApId, reportPhoneNumber, application.isDebugMode());

		application.getFlurryClient().logViewVisit(FlurryConstant.EventId.Action.Registration.REGISTER);
	}

	protected void getScheduledCalls(){
		// The request returns at once; the list comes back later through mHandler's response
		// listener.
		mWebApiRequest.getScheduledCalls(appUuid);
	}

	protected void updateScheduledCallList(ArrayList<CrowdCallReservation> rList){
		// Forwards the server's list to the scheduled-calls fragment, which does the display.
		fragmentReservation.updateScheduledCallList(rList);
	}

	protected void deleteScheduledCall(String rId){
		// The request returns at once; the outcome comes back through the response listener and
		// reaches onScheduledCallDeleted.
		mWebApiRequest.deleteScheduledCall(appUuid, rId);
	}

	protected void onScheduledCallDeleted(boolean success){
		// Lets the fragment update its list or report failure based on the flag.
		this.fragmentReservation.onScheduledCallDeleted(success);
	}

	protected boolean isMyOwnNumberValid(){
		// Checks the stored number, without its country code, using DeviceUtil's rules.
		String number = mStateManager.getLastReportedPhoneNumber();
		return DeviceUtil.isValidPhoneNumber(this, number);
	}

	protected void initiateCall(String[] calleeList) {
		// When offline, only the network dialog is shown. Otherwise one of three requests is sent:
		// a direct call (debug builds only), call-in or call-back, chosen by the stored connect
		// mode. A mode that matches neither constant sends nothing.
		if(isInternetConnectedOrShowDialog()){

			boolean	isDirectCall  = false;

			// In debug mode, a single callee starting with six zeros has them stripped and is
			// called directly. For example, "000000123" becomes "123". The caller's array is
			// changed in place.
			if(application.isDebugMode() && calleeList.length == 1 && calleeList[0].startsWith("000000")){
				calleeList[0] = calleeList[0].substring(6);
				isDirectCall = true;
			}

			if(isDirectCall){
				mWebApiRequest.createDirectCrowdCall(appUuid, calleeList, Float.toString(mStateManager.getLastLocationLatitude()), Float.toString(mStateManager.getLastLocationLongitude()));
			}
			else{

				// Call-in needs a location that was reported before (report time above zero);
				// otherwise the location-request dialog is shown and nothing is sent. The else
				// branch matches only zero, so a negative time sends nothing and shows nothing.
				if(mStateManager.getGroupCallCallerConnectMode(application.isDebugMode()) == Constant.Preference.GroupCall.CALLER_CONNECT_MODE_CALL_IN){
					// request server to create crowd call
					if(mStateManager.getLastLocationReportTime() > 0){
						mWebApiRequest.createCrowdCall(appUuid, calleeList, Float.toString(mStateManager.getLastLocationLatitude()), Float.toString(mStateManager.getLastLocationLongitude()));
						showDialog(DIALOG_ID_PROGRESS_CREATE_CALL);

						// Removes the spinner after 20 × 1000 ms = 20 seconds, whatever the
						// outcome. This runnable is not stored, unlike the call-back timeout, and
						// any exception from removeDialog is caught and logged.
						mHandler.postDelayed(new Runnable(){
					        public void run() {
					        	try{
					        		removeDialog(DIALOG_ID_PROGRESS_CREATE_CALL);
					        	}catch(Exception e){
					        		Log.e("CrowdCall", getClass().getSimpleName() + " Fixed the dismissDialog crash! This really should have been handled by Android platform.");
					        	}
					        }

						}, 20 * 1000);
						application.getFlurryClient().logViewVisit(FlurryConstant.EventId.Action.PLACE_CALL);
					}
					else if(mStateManager.getLastLocationReportTime() == 0){
						// Ask user to enable location service
						showDialog(DIALOG_ID_REQUEST_LOCATION);
					}
				}
				else if(mStateManager.getGroupCallCallerConnectMode(application.isDebugMode()) == Constant.Preference.GroupCall.CALLER_CONNECT_MODE_CALL_BACK){
					// The greeting language is derived from the ISO region of the user's number.
					// Stored coordinates are sent as they are, even if no location was ever
					// reported.
					String greetingLanguage = DeviceUtil.getVoiceLanguageFromCountryIsoCode(mStateManager.getReportedPhoneCountryIsoRegionCode());
					mWebApiRequest.createCrowdCallCallback7(appUuid, calleeList, Float.toString(mStateManager.getLastLocationLatitude()), Float.toString(mStateManager.getLastLocationLongitude()), greetingLanguage);
					showDialog(DIALOG_ID_PROGRESS_CREATE_CALL_BACK);

					// If nothing cancels it within 25 × 1000 ms = 25 seconds, this replaces the
					// spinner with the create-call timeout error, which feeds the timeout counter
					// in onCreateDialog.
					this.mRemoveCallCreateProgressBarRunable = new Runnable(){
					        public void run() {
					        	try{
						        	removeDialog(DIALOG_ID_PROGRESS_CREATE_CALL_BACK);
						        	Bundle bundle = new Bundle();
									bundle.putInt("errorCode", Constant.ErrorCode.Call.CREATE_CALL_TIMEOUT);
									showDialog(DIALOG_ID_CROWDCALL_EXCEPTION, bundle);
								    Log.e("CrowdCall", getClass().getSimpleName() + " Error: create CrowdCall timeout!");
					        	}catch(Exception e){
					        		Log.e("CrowdCall", getClass().getSimpleName() + " Fixed the dismissDialog crash! This really should have been handled by Android platform.");
					        	}
					        }
						};

					mHandler.postDelayed(mRemoveCallCreateProgressBarRunable, 25 * 1000);

					// Call-back calls go into history right away with an empty access number.
					// Call-in calls are recorded only when the dial-in number is confirmed.
					this.addGroupCallToDB("");
					application.getFlurryClient().logViewVisit(FlurryConstant.EventId.Action.PLACE_CALL);
				}
			}
		}
	}

	protected boolean launchNativeDialer(String number){

		 // ACTION_CALL places the call straight away instead of opening the dialer, which needs
		 // the CALL_PHONE permission. This method always returns true.
		 String callnumber = "tel:"+number;
		 Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse(callnumber));
		 startActivity(callIntent);
		 return true;
	}

	private boolean launchNativePlayStoretApp(){
		boolean retrunValue = false;
		try{
		    String appPackageName = getApplicationContext().getPackageName();
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
		    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    startActivity(intent);
		    retrunValue = true;
		}
		catch(Exception e){}

		return retrunValue;
	}

	/**
	 * Create InProgressGroup in DB if not exists
	 * @return new group record with auto generated ID set
	 */
	protected GroupRecord getOrCreateGroupNewInProgress(){
		// Exactly one new-in-progress group is expected. With several, the unknown-error dialog is
		// shown and null returned. With none, one is created and named from the new-group string
		// plus the epoch time, and its database id is stored on it. With one, that record is
		// returned.
		ArrayList<GroupRecord> groupRecords = database.getGroupRecords(GroupRecord.CREATED_BY_NEW_IN_PROGRESS);
		GroupRecord group;

		if(groupRecords.size() > 1 ){
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", Constant.ErrorCode.UNKNOWN);
			showDialog(DIALOG_ID_CROWDCALL_EXCEPTION, bundle);
			Log.e("CrowdCall", getClass().getSimpleName() + " Error: the number of new-in-progress group record is " + groupRecords.size());
			group = null;
		}
		else if(groupRecords.size() == 0){
			long now = TimeUtil.getNowEpochTime();
			String name = getResources().getString(R.string.new_group) + " " + now;
			group = new GroupRecord(name, GroupRecord.CREATED_BY_NEW_IN_PROGRESS, false, now);
			long newId = database.addGroupRecord(group);
			group.setId(newId);
		}
		else{ // size == 1
			group = groupRecords.get(0);
		}
		return group;
	}

	protected GroupRecord getGroupNewInProgress(){
		// Same lookup, but it never creates a group. It returns null for zero or several matches,
		// and only the several case shows a dialog, so callers must expect null.
		ArrayList<GroupRecord> groupRecords = database.getGroupRecords(GroupRecord.CREATED_BY_NEW_IN_PROGRESS);
		GroupRecord group;

		if(groupRecords.size() > 1 ){
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", Constant.ErrorCode.UNKNOWN);
			showDialog(DIALOG_ID_CROWDCALL_EXCEPTION, bundle);
			Log.e("CrowdCall", getClass().getSimpleName() + " Error: the number of new-in-progress group record is " + groupRecords.size());
			group = null;
		}
		else if(groupRecords.size() == 0){
			Log.e("CrowdCall", getClass().getSimpleName() + " Error: new-in-progress group record is not found");
			group = null;
		}
		else{ // size == 1
			group = groupRecords.get(0);
		}
		return group;
	}

	protected GroupRecord createFavoriteGroupRecord(String groupName){
		// Favorite groups are stored with the favorite flag set, and the new database id is
		// written back onto the record.
		long now = TimeUtil.getNowEpochTime();
		GroupRecord group = new GroupRecord(groupName, GroupRecord.CREATED_BY_FAVORATE, true, now);
		long newId = database.addGroupRecord(group);
		group.setId(newId);
		return group;
	}

	protected GroupRecord createCallHistoryGroupRecord(){
		// Named by the current time as display text, and starts with a call count of 1 and a
		// last-call time of now.
		long now = TimeUtil.getNowEpochTime();
		String groupName = TimeUtil.getDisplayTimeFullDetail(now);
		GroupRecord group = new GroupRecord(groupName, GroupRecord.CREATED_BY_GROUPCALL, false, now);
		group.setTimeLastCall(now);
		group.setCountCall(1);
		long newId = database.addGroupRecord(group);
		group.setId(newId);
		return group;
	}

	/**
	 * Copies every contact of the in-progress group into a new favorite group, setting create,
	 * update and last-call times to now and adding one to each copy's call count. Returns the new
	 * group's id, or -1 when the in-progress group cannot be found. In that case the favorite
	 * group just created is deleted again, so no empty group is left. The in-progress group is
	 * left untouched.
	 */
	protected long createFavoriteGroupAndContactFromInProgressGroup(String newGroupName){
		long groupId = -1;
		long now = TimeUtil.getNowEpochTime();
		GroupRecord srcGroup = this.getGroupNewInProgress();
		GroupRecord dstGroup = createFavoriteGroupRecord(newGroupName);

		if(dstGroup != null && srcGroup != null){
			ArrayList<CallContactRecord> srcRecords = database.getPersonRecords(srcGroup.getId());
			for(CallContactRecord srcRecord: srcRecords){
				CallContactRecord dstRecord = srcRecord.copy();
				dstRecord.setGroupId(dstGroup.getId());
				dstRecord.setTimeCreate(now);
				dstRecord.setTimeUpdate(now);
				dstRecord.setTimeLastCall(now);
				dstRecord.incrementCallCount();

				long newId = database.addPersonRecord(dstRecord);
				dstRecord.setId(newId);
			}
			groupId = dstGroup.getId();
		}
		else{
			if(dstGroup == null)
				Log.e("CrowdCall", getClass().getSimpleName() + " Error when creating FavoriteGroup from InProgressGroup: favoriteGroup is null (not properly created).");
			else{
				Log.e("CrowdCall", getClass().getSimpleName() + " Error when creating FavoriteGroup from InProgressGroup: InProgressGroup is null (cannot find in database).");
				database.deleteGroupRecord(dstGroup.getId());
			}
		}

		return groupId;
	}

	/**
	 * Same copy as the favorite variant, but the destination is a call-history group. The returned
	 * id, or -1, becomes the group of the call row written by addGroupCallToDB.
	 */
	protected long createCallHistoryGroupAndContactFromInProgressGroup(){
		long groupId = -1;
		long now = TimeUtil.getNowEpochTime();
		GroupRecord srcGroup = this.getGroupNewInProgress();
		GroupRecord dstGroup = this.createCallHistoryGroupRecord();

		if(dstGroup != null && srcGroup != null){
			ArrayList<CallContactRecord> srcRecords = database.getPersonRecords(srcGroup.getId());
			for(CallContactRecord srcRecord: srcRecords){
				CallContactRecord dstRecord = srcRecord.copy();
				dstRecord.setGroupId(dstGroup.getId());
				dstRecord.setTimeCreate(now);
				dstRecord.setTimeUpdate(now);
				dstRecord.setTimeLastCall(now);
				dstRecord.incrementCallCount();

				long newId = database.addPersonRecord(dstRecord);
				dstRecord.setId(newId);
			}
			groupId = dstGroup.getId();
		}
		else{
			if(dstGroup == null)
				Log.e("CrowdCall", getClass().getSimpleName() + " Error when creating CallHistoryGroup from InProgressGroup: callHistoryGroup is null (not properly created).");
			else{
				Log.e("CrowdCall", getClass().getSimpleName() + " Error when creating CallHistoryGroup from InProgressGroup: InProgressGroup is null (cannot find in database).");
				database.deleteGroupRecord(dstGroup.getId());
			}
		}

		return groupId;
	}

	protected void addGroupCallToDB(String accessPhoneNumber){

		// Snapshots the in-progress contacts into a history group first, so the call row below can
		// point at it.
		long groupId = this.createCallHistoryGroupAndContactFromInProgressGroup();

		long now = TimeUtil.getNowEpochTime();
		// New calls are stored as dialed by the caller and already read. A -1 from addGroupCall is
		// only logged.
		GroupCall call = new GroupCall(groupId, now, accessPhoneNumber, GroupCall.CALLSTATUS_CALLER_DIALED, GroupCall.READSTATUS_READ);
		long newId = database.addGroupCall(call);
		if(newId == -1){
			Log.e("CrowdCall", getClass().getSimpleName() + " Error when adding the group call to the database");
		}

	}

	/**
	 * Replaces the in-progress group's contacts with copies of another group's, so a past or
	 * favorite group can be called again. Unlike the copies above, it does not touch call count or
	 * last-call time.
	 */
	protected void buildInProgressGroupFromExistingGroup(long groupId){

		long now = TimeUtil.getNowEpochTime();
		GroupRecord dstGroup = this.getGroupNewInProgress();
		// clear old
		database.deletePersonRecordsByGroupId(dstGroup.getId());

		ArrayList<CallContactRecord> srcRecords = database.getPersonRecords(groupId);
		for(CallContactRecord srcRecord: srcRecords){
			CallContactRecord dstRecord = srcRecord.copy();
			dstRecord.setGroupId(dstGroup.getId());
			dstRecord.setTimeCreate(now);
			dstRecord.setTimeUpdate(now);

			long newId = database.addPersonRecord(dstRecord);
			dstRecord.setId(newId);
		}
	}

	/**
	 * Deletes the contacts first, then the group. Returns true only if at least one group row was
	 * deleted; the contacts are removed even when the group delete finds nothing.
	 */
	protected boolean deleteGroupAndContactRecords(long groupId){
		database.deletePersonRecordsByGroupId(groupId);

		if(database.deleteGroupRecord(groupId) > 0)
			return true;
		else
			return false;
	}

	/**
	 * Deletes the call's group and contacts first. The call row is deleted only if that removed a
	 * group row, so a call whose group is already gone is kept and false is returned.
	 */
	protected boolean deleteCallRecordWithRelatedGroupAndContactRecords(long callId){

		boolean retVal = false;
		GroupCall call = database.getGroupCall(callId);
		// delete related group and contacts first
		if(deleteGroupAndContactRecords(call.getGroupId())){
			// then delete call
			if(database.deleteGroupCall(call.getId()) > 0)
				retVal = true;
			else
				retVal = false;
		}

		return retVal;
	}

	protected void clearCallHistory(){
		// Hands the deletion to DBIntentService with dbResultReceiver attached. Completion comes
		// back as DELETE_CALL_HISTORY in DBResultReceiver.
		Intent intent = new Intent(Intent.ACTION_SYNC, null, this, DBIntentService.class);
		intent.putExtra(DBIntentService.SERVICE_RECEIVER, dbResultReceiver);
		intent.putExtra(DBIntentService.SERVICE_COMMAND, DBIntentService.DELETE_CALL_HISTORY);
		startService(intent);
	}

	protected boolean isInternetConnectedOrShowDialog(){
		// Shows the network dialog itself when offline, so callers only need to stop on false.
		if(!NetworkConnectivityManager.isOnline(this)){
			showDialog(DIALOG_ID_NETWORK_DISCONNECTED);
			return false;
		}
		else
			return true;
	}

	@Override
	public void onLocationChanged(Location loc) {
		if (loc != null) {
			Log.d("CrowdCall", this.getClass().getSimpleName() + " - Received location updates lat: " + loc.getLatitude() +", log: " + loc.getLongitude() );
			mStateManager.setLastLocationLatitude((float) loc.getLatitude());
			mStateManager.setLastLocationLongitude((float) loc.getLongitude());
			mWebApiRequest.updateLocation(appUuid, String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
		}
	}


	@Override
	public void onProviderDisabled(String provider) {
        // Prompts only if no location has ever been reported; once one exists, a disabled provider
        // is ignored.
        if(mStateManager.getLastLocationReportTime()==0)
        	showDialog(DIALOG_ID_REQUEST_LOCATION);
	}


	private void checkLaunchReason(Intent intent){

        if(intent.hasExtra("reason")
        		&& intent.getIntExtra("reason", -10) == 1){ // launched for a server message

        	int notificationEventType = intent.getIntExtra("notificationEventType", Constant.Notification.Event.Type.UNDEFINED);
        	if(notificationEventType == Constant.Notification.Event.Type.SERVER_MESSAGE_INFO_DIALOG){
        		String message = intent.getStringExtra("serverMessage");
        		Bundle bundle = new Bundle();
        		bundle.putString("serverMessage", message);
        		showDialog(DIALOG_ID_SERVER_INFO, bundle);
        	}
        	else if(notificationEventType == Constant.Notification.Event.Type.SERVER_MESSAGE_INFO_OPEN_URL){
        		String message = intent.getStringExtra("serverMessage");
        		String url = intent.getStringExtra("url");
        		openPhoneBrowser(this, url);
        	}
        	else if(notificationEventType == Constant.Notification.Event.Type.SERVER_COMMAND){
        		String subType = intent.getStringExtra("subType");
        		processServerCommand(subType);
        	}
        }
	}

	private void processServerCommand(String subType){
		// subType must be a decimal string, because parseInt throws NumberFormatException
		// otherwise. Only RATE_APP has an action.
		int subTypeValue = Integer.parseInt(subType);
		switch(subTypeValue){
			case Constant.Notification.Event.Type.SubTypeServerCommand.RATE_APP:
				showDialog(DIALOG_ID_GO_RATE_APP);
				break;
		}

	}

	private void openPhoneBrowser(Context context, String url){
	    // The URL's scheme decides which app handles the view intent.
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    context.startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
    	// On the call tab, Back is offered to fragmentCall first, and returning true consumes it.
    	// Otherwise the default Back handling runs, as it does on other tabs and for other keys.
    	final ActionBar actionBar = getSupportActionBar();

		if (actionBar.getSelectedTab() == mCallTab && event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
			    case KeyEvent.KEYCODE_BACK:
			        if(fragmentCall.pressedBackKey()){
			        	 return true;
			        }
			        break;
				}
		}
		return super.onKeyDown(keyCode, event);
	}


	private class NotificationBroadcastReceiver extends BroadcastReceiver{
		/**
		 * Keeps the context passed in at construction; onReceive works on the outer activity
		 * instead.
		 */
		private Context context;

		public NotificationBroadcastReceiver(Context context){
			this.context = context;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered without a scheduler, so it runs on the main thread and can call
			// showDialog and startActivity directly.
			String action = intent.getAction();
			if (action.equals(Constant.Notification.Event.AndroidBroadcast.Action.URBANAIRSHIP_REGISTRATION_FINISHED)) {// APID registration status received from Urban Airship
				boolean valid = intent.getBooleanExtra(NotificationReceiver.EXTRA_VALID, false);
				String apId;
				// A failed registration still re-registers the device, reporting a fixed
				// placeholder in place of a push id.
				if(valid)
					apId = intent.getStringExtra(NotificationReceiver.EXTRA_APID);
				else
					apId = "xxxxxxxx-failed_c2dm_registration_id-xxxxxxxx";	// if C2DM registration failed, report a placeholder ID

				Log.d("CrowdCall", "Urban Airship registration finished. Register the device to SD server to update the push token " + apId);
				registerDeviceAndNumber(apId);
			}
			else if(action.equals(Constant.Notification.Event.AndroidBroadcast.Action.SERVER_INFO_DIALOG)){
				String message = intent.getStringExtra("serverMessage");
	    		Bundle bundle = new Bundle();
	    		bundle.putString("serverMessage", message);
	    		showDialog(DIALOG_ID_SERVER_INFO, bundle);
			}
			else if(action.equals(Constant.Notification.Event.AndroidBroadcast.Action.SERVER_INFO_OPEN_URL)){
				// Same as openPhoneBrowser, but started from the outer activity.
				String message = intent.getStringExtra("serverMessage");
				String url = intent.getStringExtra("url");
				// Open URL in phone browser
			    Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse(url));
			    startActivity(i);
			}
			else if(action.equals(Constant.Notification.Event.AndroidBroadcast.Action.SERVER_COMMAND)){
        		String subType = intent.getStringExtra("subType");
        		processServerCommand(subType);
			}
		}
	}


	/**
	 * An unmanaged version of DIALOG_ID_CALL_IN_CONFIRM with a custom layout. showDialog does not
	 * track it, so onPause does not remove it. Call records the call in history and then dials, in
	 * the same order as the managed dialog.
	 */
	protected void showCallInConfirmDialog(final String number){
	    final Dialog dialog = new Dialog(this);

	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View vl = vi.inflate(R.layout.dialog_confirm_call_in, null);
	    dialog.setContentView(vl);
	    dialog.setCancelable(true);

	    TextView txtDialInNumber = (TextView) dialog.findViewById(R.id.txt_dial_in_number);
	    txtDialInNumber.setText(PhoneNumberUtils.formatNumber(number));

	    Button buttonOk = (Button) dialog.findViewById(R.id.button_call);
	    buttonOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				addGroupCallToDB(number);
				launchNativeDialer(number);
			}
	    });

	    Button buttonCancel = (Button) dialog.findViewById(R.id.button_cancel);
	    buttonCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
	    });

	    dialog.show();
	}

	private void startPurchaseActivity(String lowBalanceKey){
		// The low-balance key travels as the "key" extra, as in the low-balance dialog.
		Intent intent = new Intent(this, ActivityPurchase.class);
		intent.putExtra("key", lowBalanceKey);
		startActivity(intent);
	}


	private void startSettingsActivity(){
		Intent intent = new Intent(this, ActivitySetting.class);
		startActivity(intent);
	}

	@Override
	public void onItemSelected(PopupMenuItem item) {
		// Link items set url and share through one WebViewActivity launch at the end. Email starts
		// its chooser directly and leaves url null.
		String url = null;
		switch(item.getItemId()){
			case POPUP_MENU_SHARE_FACEBOOK:
				// Go to our facebook page
				url = "http://www.vendor.example/cc/facebook.php";
			    break;
			case POPUP_MENU_SHARE_TWITTER:
				// Go to our twitter page
				url = "http://www.vendor.example/cc/twitter.php";
			    break;
			case POPUP_MENU_SHARE_LINKEDIN:
				// Go to our LinkedIn page
				url = "http://www.vendor.example/cc/linkedin.php";
			    break;
			case POPUP_MENU_SHARE_EMAIL:
			{
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_share_crowdcall));
				i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_body_share_crowdcall));
				startActivity(Intent.createChooser(i, getString(R.string.email)));
				break;
			}
		}
		if(url != null){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	private void checkUpgradeAction() {
		// For stored build numbers below 10, strips a leading country code that was saved as part
		// of the number. For example, code "33" and number "33612" become "612". The length check
		// keeps a number equal to the code from becoming empty.
		if(mStateManager.getAppBuildNumber() < 10){
			// fix user country code and phone number issue: remove country code from phone number
			String countryCode = mStateManager.getLastReportedPhoneCountryCode();
			String phoneNumber = mStateManager.getLastReportedPhoneNumber();
			if(countryCode != null && countryCode.length()>0 && phoneNumber != null && phoneNumber.length() > countryCode.length() &&
					phoneNumber.substring(0, countryCode.length()).equals(countryCode)){
				phoneNumber = phoneNumber.substring(countryCode.length());
				mStateManager.setLastReportedPhoneNumber(phoneNumber);
			}
		}
		// The current version code is always stored, so whether the strip runs on later launches
		// depends on that new value.
		mStateManager.setAppBuildNumber(DeviceUtil.getVersionCode(this)); // update to latest app build number
	}
}
