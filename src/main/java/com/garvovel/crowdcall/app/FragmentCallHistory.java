/*
 * Shows the stored group calls in a list backed by a database cursor. A custom view binder fills
 * each row with the group size, a callee summary, a status icon and the creation time, looking up
 * the group's person records as it binds. Tapping a row opens the group detail activity with the
 * row's group and call ids. The result from that activity does one of three things through the
 * hosting MainTabActivity: it rebuilds an in-progress group and switches to the call tab, it
 * deletes the call record and requeries the cursor, or it shows an error dialog. setupUI reads
 * mainActivity, so onCreate must have set it before onCreateView runs.
 */
package com.garvovel.crowdcall.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.vo.CallContactRecord;
import com.garvovel.crowdcall.app.core.vo.GroupCall;
import com.garvovel.crowdcall.app.util.TimeUtil;

import java.util.ArrayList;

public class FragmentCallHistory extends SherlockFragment implements AdapterView.OnItemClickListener {

	private MainTabActivity mainActivity;
	private ListView mCallHistoryListView = null;
	private SimpleCursorAdapter mCallHistoryListViewAdapter = null;
	
	/**
	 * Request code that onActivityResult matches to recognise a result coming back from the group
	 * detail activity.
	 */
	private static final int START_ACTIVITY_CODE_CONTACT_RECORD_DETAIL = 1002;
	
	public static final int FRAGMENT_NUMBER = 2;
	
	private static final int DIALOG_ID_NETWORK_DISCONNECTED = 3;
	private static final int DIALOG_ID_DELETE_ALL = 4;

	private ProgressDialog mProgressDialog;
    /**
     * The one cursor shared by the adapter and refreshListView, which requeries it in place
     * instead of replacing it.
     */
    private Cursor mListCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("CrowdCall", getClass().getSimpleName() + " onCreate()");
		// The cast requires the host to be a MainTabActivity; setupUI and the binder later read
		// its database and state manager through this reference.
		mainActivity = (MainTabActivity) getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("CrowdCall", getClass().getSimpleName() + " onActivityCreated()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("CrowdCall", getClass().getSimpleName() + " onCreateView()");
		View fragmentView = inflater.inflate(R.layout.fragment_callhistory, container, false);
		setupUI(fragmentView);
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("CrowdCall", getClass().getSimpleName() + " onResume()");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void setupUI(View fragmentView) {
		Log.i("CrowdCall", getClass().getSimpleName() + " setupUI()");
		mainActivity.invalidateOptionsMenu();
		mListCursor = mainActivity.database.getGroupCallsCursor();
		// The activity manages the cursor's lifecycle from here, deactivating and requerying it
		// with the activity and closing it when the activity is destroyed.
		mainActivity.startManagingCursor(mListCursor);
		// Each column maps to the view id at the same position. "_id" maps to the description
		// view, whose text the binder replaces with the callee summary, and SimpleCursorAdapter
		// needs that column in the cursor anyway.
		String[] columns = new String[] {
			"groupId", 
			"timeCreate", 
			"callStatus", 
			"_id"};
		mCallHistoryListViewAdapter = new SimpleCursorAdapter(mainActivity, 
				R.layout.list_row_callhistory, mListCursor, columns, 
				new int[] {R.id.txt_name, R.id.txt_time, 
				R.id.icon_call_status, R.id.txt_description});

		mCallHistoryListViewAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				final int viewId = view.getId();
				boolean handled = false;
				// The binder runs once for each mapped view, so the group's person records are
				// loaded from the database for every one of the four views in every row, including
				// the time and status views that do not use them.
				long groupId = cursor.getLong(
						cursor.getColumnIndex("groupId"));
				ArrayList<CallContactRecord> contacts = 
						mainActivity.database.getPersonRecords(groupId);
				if (viewId == R.id.txt_name) {
					TextView tvName = (TextView) view;
					tvName.setText(contacts.size() + " " + getResources().
							getString(R.string.people_lowercase));
					handled = true;
				} else if (viewId == R.id.txt_description) {
					TextView tvDescription = (TextView) view;
					tvDescription.setText(getCalleeSummaryString(contacts));
					handled = true;
				} else if (viewId == R.id.icon_call_status) {
					ImageView imgCallStatus = (ImageView) view;
					int callstatus = cursor.getInt(
							cursor.getColumnIndex("callStatus"));
					// Both listed statuses show the same outgoing icon; any other status sets no
					// image but is still reported as handled.
					switch (callstatus) {
						case GroupCall.CALLSTATUS_CALLER_CONNECTED:
							imgCallStatus.setImageResource(R.drawable.ic_call_out);
							break;
						case GroupCall.CALLSTATUS_CALLER_DIALED:
							imgCallStatus.setImageResource(R.drawable.ic_call_out);
							break;
					}
					handled = true;
				} else if (viewId == R.id.txt_time) {
					TextView tv = (TextView) view;
					long epochTime = cursor.getLong(
							cursor.getColumnIndex("timeCreate"));
					tv.setText(TimeUtil.getDisplayTime(mainActivity, epochTime));
					handled = true;
				}
				// Returning false lets SimpleCursorAdapter apply its default binding to a view
				// this binder does not recognise.
				return handled;
			}
		});
		mCallHistoryListView = (ListView) fragmentView.findViewById(R.id.call_list);
		mCallHistoryListView.setAdapter(mCallHistoryListViewAdapter);
		mCallHistoryListView.setOnItemClickListener(this);
		registerForContextMenu(mCallHistoryListView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns the adapter's cursor already moved to this row, so the columns read
		// below belong to the tapped entry.
		Cursor cursor = (Cursor) mCallHistoryListViewAdapter.getItem(position);
		long groupId = cursor.getLong(
				cursor.getColumnIndex("groupId"));
		long callId = cursor.getLong(
				cursor.getColumnIndex("_id"));
		Intent intent = new Intent(getActivity(), ActivityCallHistoryGroupDetail.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("callId", callId);
		startActivityForResult(intent, START_ACTIVITY_CODE_CONTACT_RECORD_DETAIL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case START_ACTIVITY_CODE_CONTACT_RECORD_DETAIL:
			if (resultCode == Activity.RESULT_OK) {
				Log.d("CrowdCall", "Return with RESULT_OK");
				// With RESULT_OK the code assumes data is non-null and carries the action key.
				String actionSelected = data.getStringExtra(ActivityCallHistoryGroupDetail.ACTIVITY_RETURN_ACTION_KEY);
				if (ActivityCallHistoryGroupDetail.ACTIVITY_RETURN_ACTION_CALL_GROUP.equals(actionSelected)) {
					// A missing extra gives -1, which is passed to the host unchecked.
					long groupId = data.getLongExtra("groupId", -1);
					mainActivity.buildInProgressGroupFromExistingGroup(groupId);
					// Posting to the host's handler runs the tab switch on a later pass of the
					// message queue rather than inside this callback.
					mainActivity.mHandler.post(new Runnable() {
						public void run() {
							mainActivity.gotoCallTab();
						}
					});
				} else if (ActivityCallHistoryGroupDetail.ACTIVITY_RETURN_ACTION_DELETE_CALL_RECORD.equals(actionSelected)) {
					long callId = data.getLongExtra("callId", -1);
					mainActivity.deleteCallRecordWithRelatedGroupAndContactRecords(callId);
					// The record is deleted first and the cursor is requeried afterwards so the
					// removed row drops out of the list.
					refreshListView();
				} else if (ActivityCallHistoryGroupDetail.ACTIVITY_RETURN_ACTION_ERROR_OCCURRED.equals(actionSelected)) {
					int errorCode = data.getIntExtra(
							"errorCode", Constant.ErrorCode.UNKNOWN);
					Bundle args = new Bundle();
					args.putInt("errorCode", errorCode);
					mainActivity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, args);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (data == null) {
					Log.d("CrowdCall", "Return from back key. data is null.");
				} else {
					Log.d("CrowdCall", "Return from back key. data is " + data.toString());
				}
			}
			break;
		}
	}

	/**
	 * Reruns the query on the existing cursor and tells the list to redraw, keeping the adapter
	 * bound to the same cursor object.
	 */
	protected void refreshListView() {
		mListCursor.requery();
		mCallHistoryListViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the row description text. With a limit of 3 and contacts Ann, (no name, p1), Bob, (no
	 * name, p2), the first loop collects Ann and Bob and the phones p1 and p2. The second loop
	 * adds p1, which reaches 3, and the result is "Ann, Bob, p1 and 1 others".
	 */
	private String getCalleeSummaryString(ArrayList<CallContactRecord> contacts) {
		String summary = "";
		
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> phones = new ArrayList<String>();
		
		for (CallContactRecord contact : contacts) {
			String name = contact.getDisplayName(
					mainActivity.mStateManager.getContactNameDisplayFormat());
			// A contact whose display name is empty is shown by phone number, but only after all
			// the named contacts.
			if (name.length() > 0) {
				names.add(name);
			} else {
				phones.add(contact.getPhoneNumber());
			}
			
			// Scanning stops once the limit is reached, so later contacts are not read; they are
			// only counted through contacts.size().
			if (names.size() == Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT) {
				break;
			}
		}
		
		// Fill up remaining slots with bare phone numbers
		if (names.size() < Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT) {
			for (String phone : phones) {
				names.add(phone);
				
				if (names.size() == Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT) {
					break;
				}
			}
		}
		
		// For an empty list the fixed text is returned without an " and" suffix, because 0 is not
		// greater than 0.
		if (names.size() == 0) {
			summary += "No person was called";
		} else if (names.size() == 1){
			summary += names.get(0);
		} else if (names.size() <= Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
			summary += names.get(0);
			for (int i = 1; i < names.size(); i++) 
			{
				summary += ", " + names.get(i);
			}
		}
		
		// Any contact not shown, whether named or not, is counted in the trailing "and N others".
		if (contacts.size() > names.size()) {
			summary += " and " + (contacts.size() - names.size()) + " others";
		}
		return summary;
	}
}
