/*
 * Shows the contacts of the group tied to one past call and hands the user's choice back to the
 * activity that started it. onCreate loads the call and group records by the IDs in the launching
 * Intent. If the group is missing, it returns an error result and finishes; otherwise setupUI
 * fills in the title, wires the delete and call buttons and binds the contact list. Every outcome
 * returns RESULT_OK with an "action" extra, and the caller reads that extra to decide whether to
 * call the group, delete the call record or handle an error. Each outcome also carries the
 * matching ID.
 */
package com.garvovel.crowdcall.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;
import com.garvovel.crowdcall.app.analytics.FlurryConstant;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.vo.GroupCall;
import com.garvovel.crowdcall.app.core.vo.GroupRecord;
import com.garvovel.crowdcall.app.db.DBAdapter;

public class ActivityCallHistoryGroupDetail extends SherlockActivity {

	/**
	 * Key of the result extra whose value is one of the three action strings below; the caller
	 * branches on it because the result code is RESULT_OK in every case.
	 */
	public final static String ACTIVITY_RETURN_ACTION_KEY = "action";

	public final static String ACTIVITY_RETURN_ACTION_CALL_GROUP = "callGroup";

	public final static String ACTIVITY_RETURN_ACTION_DELETE_CALL_RECORD = "deleteCallRecord";

	public final static String ACTIVITY_RETURN_ACTION_ERROR_OCCURRED = "errorOccurred";

	ImageButton buttonKeypad;
	ImageButton buttonContact;
	EditText inputPhoneNumber;
	Button addPhoneNumberButton;
	Button buttonFavorite;
	Button buttonCall;
	Cursor mContactRecordCursor;
	TextView txtGroupTitle;

	Button buttonDeleteGroup;


	private MainApplication application;

	private DBAdapter database;

	// phone numbers
	ListView mContactRecordListView = null;
	ListAdapterCallHistoryGroupDetail mContactRecordListAdapter = null;

	private GroupRecord mGroupRecord;

	private GroupCall mCallRecord;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme has to be set before super.onCreate and setContentView, or the layout would be
		// inflated with the previous theme.
		this.setTheme(R.style.Theme_CrowdCallSherlock_Light);
		super.onCreate(savedInstanceState);
		// This screen reuses the favorite-group layout, so it relies on the same view IDs: title,
		// delete button, call button and contact list.
		setContentView(R.layout.activity_favorite_group_detail);

		setTitle(R.string.call_detail);

		application = (MainApplication) getApplication();
		database = application.getDBAdapter();

		// grab the call record ID
		long callId = getIntent().getLongExtra("callId", -1);
		// getLongExtra yields -1 when the launching Intent has no "callId", and that value goes
		// straight to the database lookup.
		mCallRecord = this.database.getGroupCall(callId);

		// grab the group record ID
		long groupId = getIntent().getLongExtra("groupId", -1);
		mGroupRecord = this.database.getGroupRecord(groupId);

		// setupUI reads the group's name and ID at once, so a missing group ends the activity here
		// with an error result instead of building the UI.
		if (mGroupRecord == null) {

			Intent returnIntent = new Intent();
			returnIntent.putExtra(
					ACTIVITY_RETURN_ACTION_KEY,
					ACTIVITY_RETURN_ACTION_ERROR_OCCURRED);
			// The error result names the call record, not the group, so the caller knows which
			// history entry points at a group that no longer exists.
			returnIntent.putExtra("callId", mCallRecord.getId());
			// error code: group data missing
			returnIntent.putExtra("errorCode", Constant.ErrorCode.CallHistory.NO_GROUP_IN_CALL_RECORD);
			// RESULT_OK is used even for the error case; only the action extra and errorCode tell
			// the caller something went wrong.
			setResult(RESULT_OK, returnIntent);
			finish();

		} else {

			this.setupUI();

		}

	}

	void setupUI() {

		// group title
		this.txtGroupTitle = (TextView) this
				.findViewById(R.id.txt_group_title);
		txtGroupTitle.setText(this.mGroupRecord.getName());

		// delete group button
		buttonDeleteGroup = (Button) findViewById(R.id.button_delete);
		buttonDeleteGroup.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent returnIntent = new Intent();
				returnIntent.putExtra(
						ACTIVITY_RETURN_ACTION_KEY,
						ACTIVITY_RETURN_ACTION_DELETE_CALL_RECORD);
				// Delete returns the call ID rather than the group ID, so the caller removes this
				// history entry and leaves the group record alone.
				returnIntent.putExtra("callId", mCallRecord.getId());
				setResult(RESULT_OK, returnIntent);
				finish();

			}

		});

		// call button
		buttonCall = (Button) findViewById(R.id.button_call);
		buttonCall.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Flurry logging for call action
				application.getFlurryClient().logViewVisit(
						FlurryConstant.EventId.Action.SELECT_RECENT);

				// return to the dialer activity with the new group and start
				// calling
				Intent returnIntent = new Intent();
				returnIntent.putExtra(ACTIVITY_RETURN_ACTION_KEY,
						ACTIVITY_RETURN_ACTION_CALL_GROUP);
				// Call returns the group ID, which the caller uses to start calling that group.
				returnIntent.putExtra("groupId", mGroupRecord.getId());
				setResult(RESULT_OK, returnIntent);
				finish();
			}

		});

		// prepare UI for list of contacts in the group
		setUIContactList();

	}

	void setUIContactList() {

		// The cursor holds the person records belonging to this group and feeds the list adapter
		// below.
		this.mContactRecordCursor = this.database.getPersonRecordsCursor(this
				.mGroupRecord.getId());
		// startManagingCursor ties the cursor to the activity lifecycle, so it is deactivated,
		// requeried and closed along with the activity.
		startManagingCursor(mContactRecordCursor);
		mContactRecordListAdapter = new ListAdapterCallHistoryGroupDetail(this,
				mContactRecordCursor);
		mContactRecordListView = (ListView) this
				.findViewById(R.id.listview_contact);
		mContactRecordListView.setAdapter(mContactRecordListAdapter);

	}

	/**
	 * Flurry Analytic Service integration
	 */

	@Override
	protected void onStart() {

		super.onStart();

		// Flurry Client: start session
		FlurryAgent.onStartSession(this,
				"YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onStop() {

		super.onStop();

		// Flurry Client: end session
		FlurryAgent.onEndSession(this);

	}

}
