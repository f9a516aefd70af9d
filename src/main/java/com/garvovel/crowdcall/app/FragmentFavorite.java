/*
 * Shows the favorite call groups stored in the host activity's database as a list, and opens a
 * detail screen for a tapped group whose result either sets up a group call or deletes the group.
 * onCreate caches the host as a MainTabActivity, and onCreateView runs setupUI, which pulls a
 * groups cursor from it. The cursor is bound through a SimpleCursorAdapter whose custom binder
 * looks up each group's members to fill both row text views. onItemClick starts
 * ActivityFavoriteGroupDetail with the row's _id, and onActivityResult reads back the chosen
 * action and group id and acts through the host activity.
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
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.vo.CallContactRecord;

import java.util.ArrayList;

public class FragmentFavorite extends SherlockFragment implements AdapterView.OnItemClickListener{
	private ProgressDialog mProgressDialog;
 	private MainTabActivity mainActivity;
 	
 	public static final int FRAGMENT_NUMBER = 3;

	private ListView mFavoriteListView = null;
	private SimpleCursorAdapter mFavoriteListViewAdapter = null;
	private Cursor mListCursor;
	
	private static final int DIALOG_ID_NETWORK_DISCONNECTED = 3;
	private static final int DIALOG_ID_DELETE_ALL = 4;
	
	private static final int START_ACTIVITY_CODE_CONTACT_RECORD_DETAIL = 1002;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    		Log.i("CrowdCall", this.getClass().getSimpleName() + " onCreate()");
	    // Cached because setupUI, the row binder and onActivityResult all reach the database,
	    // state manager and handler through this reference; the cast throws ClassCastException if
	    // the host is any other activity.
	    mainActivity = (MainTabActivity) this.getActivity();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				Log.i("CrowdCall", this.getClass().getSimpleName() + " onActivityCreated()");
 	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("CrowdCall", this.getClass().getSimpleName() + " onCreateView()");
 		View v = inflater.inflate(R.layout.fragment_favorite, container, false);
		setupUI(v);

		return v;
	}

	@Override
	public void onResume(){
		super.onResume();
				Log.i("CrowdCall", this.getClass().getSimpleName() + " onResume()");
 	}
	
	@Override
	public void onStart(){
		super.onStart();
			}
	
	@Override
	public void onStop(){
		super.onStop();
		
	}
	
	private void setupUI(View rootView){
		Log.i("CrowdCall", this.getClass().getSimpleName() + " setupUI()");
		
		mainActivity.invalidateOptionsMenu(); //update optionmenu visibility depending on selected fragment.
		
		mListCursor = mainActivity.database.getFavoriteGroupRecordsCursor();
		// Managing the cursor ties its deactivate, requery and close to the activity's own
		// lifecycle, so this fragment never closes it itself.
		mainActivity.startManagingCursor(mListCursor);

		// This column-to-view pairing only decides which column triggers each view's binding; the
		// binder below ignores the column index and reads _id and name itself.
		String[] columnNames = new String[]{"_id", "name"};
		int[] layoutViewIds = new int[]{R.id.txt_name, R.id.txt_description};
		mFavoriteListViewAdapter = new SimpleCursorAdapter(mainActivity, R.layout.list_row_favorite, mListCursor, columnNames, layoutViewIds);
			
			mFavoriteListViewAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
				// Returning true tells SimpleCursorAdapter the view is already filled; false for
				// any other view falls back to its default text binding.
				boolean isProcessed = true;
				
				int viewId = v.getId();

				if(viewId == R.id.txt_name){
					TextView txtName = (TextView) v;
					String name = cursor.getString(cursor.getColumnIndex("name"));
					if(name != null && name.length() >0){
						txtName.setText(name);
					}else{
						// unnamed group: show the member count instead
						long groupId = cursor.getLong(cursor.getColumnIndex("_id"));
						
						// This member query runs each time an unnamed row is bound, and its size
						// fills the people_lowercase label, e.g. 4 members gives "4" plus that
						// string.
						ArrayList<CallContactRecord> personList = mainActivity.database.getPersonRecords(groupId);
						
						txtName.setText(personList.size() + " " + getResources().getString(R.string.people_lowercase));
					}
				}else if(viewId == R.id.txt_description){
					long groupId = cursor.getLong(cursor.getColumnIndex("_id"));
					
					// The description needs the member list too, so every bound row queries its
					// group's person records again.
					ArrayList<CallContactRecord> personList = mainActivity.database.getPersonRecords(groupId);
					
					TextView txtSummary = (TextView) v;
					txtSummary.setText(FragmentFavorite.this.getCalleeSummaryString(personList));
				}else{
					isProcessed = false;
				}
				

				return isProcessed;
			}
			
		});


		mFavoriteListView = (ListView) rootView.findViewById(R.id.call_list);
		mFavoriteListView.setAdapter(mFavoriteListViewAdapter);
		mFavoriteListView.setOnItemClickListener(this);
		
		registerForContextMenu(mFavoriteListView);
	
	}
	
	@Override
	public void onItemClick(AdapterView<?> parentView,
			View rowView,
			int itemIndex, long itemId) {
		// getItem returns the adapter's cursor moved to the tapped row, so _id is read at that
		// position.
		Cursor cursor = (Cursor) mFavoriteListViewAdapter.getItem(itemIndex);
		long groupId = cursor.getLong(cursor.getColumnIndex("_id"));

		Intent i = new Intent(getActivity(), ActivityFavoriteGroupDetail.class);
		i.putExtra("groupId", groupId);
		// The request code lets onActivityResult recognise this detail screen's result.
		startActivityForResult(i, START_ACTIVITY_CODE_CONTACT_RECORD_DETAIL);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) { 
	        case (START_ACTIVITY_CODE_CONTACT_RECORD_DETAIL) : { 
	        	if (resultCode == Activity.RESULT_OK) { 
	                Log.d("CrowdCall", "Return with " + "RESULT_OK");
	            		
	        		String actionSelected = data.getStringExtra(ActivityFavoriteGroupDetail.ACTIVITY_RETURN_ACTION_KEY);
	        		if(ActivityFavoriteGroupDetail.ACTIVITY_RETURN_ACTION_CALL_GROUP.equals(actionSelected)){
	        			// The detail screen echoes the group id back; -1 is used when the extra is
	        			// absent.
	        			long groupId = data.getLongExtra("groupId", -1);
	        			// The in-progress group is built first, then the tab switch is queued on
	        			// the handler so it runs after this result callback has returned.
	        			mainActivity.buildInProgressGroupFromExistingGroup(groupId);
	        			
	        			//navigate to Call tab
	        			mainActivity.mHandler.post(new Runnable(){
	        				@Override
	        				public void run(){
	        					mainActivity.gotoCallTab();
	        				}
	        			});
	        			
	        		}else if(ActivityFavoriteGroupDetail.ACTIVITY_RETURN_ACTION_DELETE_GROUP.equals(actionSelected)){
	        			long groupId = data.getLongExtra("groupId", -1);
	        			mainActivity.deleteGroupAndContactRecords(groupId);
	        			// Requery reloads the managed cursor so the deleted group drops out, and
	        			// the adapter is then told to redraw its rows.
	        			mListCursor.requery();
	        			mFavoriteListViewAdapter.notifyDataSetChanged();
	        		}
	        		
	            } 
	            // A canceled result is only logged; data can be null here, so it is checked before
	            // toString.
	            if (resultCode == Activity.RESULT_CANCELED) { 
	            	//back_key
	            	if(data == null){
	                	Log.d("CrowdCall", "Return from back key. data is null.");
	            	}else{
	            		Log.d("CrowdCall", "Return from back key. data is " + data.toString());
	            	}
	            }
	        	} 
	        	break; 
        	
        } 
	}
	
	/**
	 * Builds a row's member summary: named members first, then bare numbers, up to
	 * MAX_NAMES_IN_GROUP_SUMMARY_TEXT entries, plus a count of the rest. With a limit of 3 and
	 * members A, B, an unnamed 555, C and D, the first loop stops after C with names full, so the
	 * result is "A, B, C and 2 others".
	 */
	private String getCalleeSummaryString(ArrayList<CallContactRecord> personList){
		
		String calleeString = "";
		
		ArrayList<String> displayNameList = new ArrayList<String>();
		ArrayList<String> numberOnlyList = new ArrayList<String>();
		for (CallContactRecord callContactRecord : personList) {
			// The name follows the user's chosen display format; an empty result sends the
			// member's phone number to the fallback list instead.
			String displayName = callContactRecord.getDisplayName(mainActivity.mStateManager.getContactNameDisplayFormat());
			if(displayName.length() > 0){
				displayNameList.add(displayName);
			}else{
				numberOnlyList.add(callContactRecord.getPhoneNumber());
			}
			if(displayNameList.size() == Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
				break;
			}
		}
		//fill remain vacant with numberOnly's info
		if(displayNameList.size() < Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
			for (String strNumber : numberOnlyList) {
				displayNameList.add(strNumber);
				if(displayNameList.size() == Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
					break;
				}
			}
		}
	
		// An empty group yields "None"; a single entry is shown without separators.
		if(displayNameList.size() == 0)
			calleeString += "None";
		else if(displayNameList.size() == 1)
			calleeString += displayNameList.get(0);
		else if(displayNameList.size() <= Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
			calleeString += displayNameList.get(0);
			for(int i = 1; i < displayNameList.size(); i++) 
				calleeString += ", " + displayNameList.get(i);
		}
	
		// Others counts every member not shown, including numbers that were collected but left out
		// once the limit was reached.
		if(personList.size() > displayNameList.size())
			calleeString += " and " + (personList.size() - displayNameList.size()) + " others";
	
		
		return calleeString;
	}
	
}
