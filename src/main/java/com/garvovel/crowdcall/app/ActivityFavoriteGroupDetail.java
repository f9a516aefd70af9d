/*
 * Shows the contacts of a saved favorite group and returns to the caller with a call or delete
 * request. onCreate reads the group ID from the launching Intent and loads the group. setupUI then
 * fills in the title, wires the delete and call buttons and binds a managed cursor of the group's
 * person records to the list. Results go back as RESULT_OK with an "action" extra and the group
 * ID. deleteContactRecordFromFavoriteGroup removes one person record and requeries that same
 * cursor so the list reflects the change.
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
import com.garvovel.crowdcall.app.core.vo.GroupRecord;
import com.garvovel.crowdcall.app.db.DBAdapter;

public class ActivityFavoriteGroupDetail extends SherlockActivity {

	/**
	 * Key of the result extra; its value is either the call-group or the delete-group action
	 * string, and it always travels with the group ID.
	 */
	public final static String ACTIVITY_RETURN_ACTION_KEY = "action";

	public final static String ACTIVITY_RETURN_ACTION_CALL_GROUP = "callGroup";

	public final static String ACTIVITY_RETURN_ACTION_DELETE_GROUP = "deleteGroup";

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
	ListAdapterFavoriteGroupDetail mContactRecordListAdapter = null;

	/**
	 * The ID is kept as read from the Intent, and is -1 when the "groupId" extra is absent.
	 */
	private long mGroupId;

	private GroupRecord mGroupRecord;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		this.setTheme(R.style.Theme_CrowdCallSherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_group_detail);

		setTitle(R.string.favorite_group);

		application = (MainApplication) getApplication();
		database = application.getDBAdapter();

		// grab the group record ID
		mGroupId = getIntent().getLongExtra("groupId", -1);
		// setupUI dereferences this record right away for its name and ID, so a group must exist
		// for the given ID.
		mGroupRecord = this.database.getGroupRecord(mGroupId);

		this.setupUI();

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
				returnIntent.putExtra(ACTIVITY_RETURN_ACTION_KEY,
						ACTIVITY_RETURN_ACTION_DELETE_GROUP);
				// Delete hands the group ID back to the caller for removal.
				returnIntent.putExtra("groupId", mGroupRecord.getId());
				setResult(RESULT_OK, returnIntent);
				finish();

			}

		});
		
		// call button
		buttonCall = (Button) findViewById(R.id.button_call);
		buttonCall.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// check there is at least a contact
				if (database.getPersonRecords(mGroupRecord.getId()).size() > 0) {

					// Flurry logging for call action
					application
							.getFlurryClient()
							.logViewVisit(
									FlurryConstant.EventId.Action.SELECT_FAVORITE);

					// return to the dialer activity with the new group and
					// start calling
					Intent returnIntent = new Intent();
					returnIntent.putExtra(ACTIVITY_RETURN_ACTION_KEY,
							ACTIVITY_RETURN_ACTION_CALL_GROUP);
					// The caller receives the group ID and starts calling that group.
					returnIntent.putExtra("groupId", mGroupRecord.getId());
					setResult(RESULT_OK, returnIntent);
					finish();

				}

			}

		});

		// prepare UI for list of contacts in the favorite group
		setUIContactList();

	}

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

	void setUIContactList() {

		this.mContactRecordCursor = this.database.getPersonRecordsCursor(this
				.mGroupRecord.getId());
		// startManagingCursor lets the activity deactivate, requery and close the cursor with its
		// lifecycle; the same cursor is requeried after a contact is deleted.
		startManagingCursor(mContactRecordCursor);
		mContactRecordListAdapter = new ListAdapterFavoriteGroupDetail(this,
				mContactRecordCursor);
		mContactRecordListView = (ListView) this
				.findViewById(R.id.listview_contact);
		mContactRecordListView.setAdapter(mContactRecordListAdapter);

	}

	/**
	 * Removes a single contact from the group and refreshes the list shown on this screen.
	 */
	protected void deleteContactRecordFromFavoriteGroup(long contactId) {

		long[] contactRecordIds = new long[] { contactId };
		// Deletion goes through the batch API with a one-element array. The managed cursor is then
		// requeried so the adapter drops the removed row.
		this.database.deletePersonRecords(contactRecordIds);

		// refresh the listing
		this.mContactRecordCursor.requery();

	}
	
}
