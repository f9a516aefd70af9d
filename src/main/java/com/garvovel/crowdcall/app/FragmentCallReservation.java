/*
 * Lists scheduled calls that are fetched through the hosting MainTabActivity, with a spinning
 * progress layout shown while they load. The host hands the results back through
 * updateScheduledCallList, which sorts them, hides the progress layout and gives the list to the
 * adapter. Tapping a row opens a detail dialog built from that reservation. The dialog's delete
 * button asks the host to delete the reservation and shows a progress dialog, and
 * onScheduledCallDeleted then removes that dialog and starts a fresh fetch. setupUI reads
 * mainActivity, so onCreate must have set it first.
 */
package com.garvovel.crowdcall.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.garvovel.crowdcall.app.core.vo.CrowdCallReservation;
import com.garvovel.crowdcall.app.core.vo.SimpleNameNumberPair;
import com.garvovel.crowdcall.app.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentCallReservation extends SherlockFragment implements AdapterView.OnItemClickListener {

	private MainTabActivity mainActivity;
	
	private ListView mReservationListView = null;
	private ListAdapterCallReservation mReservationListAdapter = null;
	
	/**
	 * The list the adapter shows. onItemClick looks rows up in it by position, so
	 * updateScheduledCallList reassigns this field and the adapter's list together to keep them
	 * the same list.
	 */
	ArrayList<CrowdCallReservation> mReservations;
	
	private View mLayoutDownloadingSchedule = null;
	private ImageView mSpinnerDownloadingSchedule = null;
	
	/**
	 * Request code that onActivityResult checks before reading the action from the returned
	 * intent.
	 */
	private static final int START_ACTIVITY_CODE_CONTACT_RECORD_DETAIL = 1002;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("CrowdCall", getClass().getSimpleName() + " onCreate()");
		mainActivity = (MainTabActivity) getActivity();
		// Starts out empty so the adapter built in setupUI has a list to show before any download
		// result arrives.
		mReservations = new ArrayList<CrowdCallReservation>();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("CrowdCall", getClass().getSimpleName() + " onActivityCreated()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("CrowdCall", getClass().getSimpleName() + " onCreateView()");
		View fragmentView = inflater.inflate(R.layout.fragment_reservation, container, false);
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
		
		mReservationListView = (ListView) fragmentView.findViewById(R.id.reservation_list);
		mReservationListAdapter = new ListAdapterCallReservation(mainActivity, mReservations);
		mReservationListView.setAdapter(mReservationListAdapter);
		mReservationListView.setOnItemClickListener(this);
		
		mLayoutDownloadingSchedule = fragmentView.findViewById(R.id.layout_download_progress);
		mSpinnerDownloadingSchedule = (ImageView) fragmentView.findViewById(R.id.spinwheel);
		// updateScheduledCallList is the method that hides the progress layout shown on the next
		// line.
		mainActivity.getScheduledCalls();
		showScheduleDownloadingProgress();
		
		registerForContextMenu(mReservationListView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CrowdCallReservation reservation = mReservations.get(position);
		showScheduledCallDetailDialog(reservation);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case START_ACTIVITY_CODE_CONTACT_RECORD_DETAIL:
			if (resultCode == Activity.RESULT_OK) {
				Log.d("CrowdCall", "Return with RESULT_OK");
				String actionSelected = data.getStringExtra("action");
				if ("callGroup".equals(actionSelected)) {
					long groupId = data.getLongExtra("groupId", -1);
					mainActivity.buildInProgressGroupFromExistingGroup(groupId);
					mainActivity.mHandler.post(new Runnable() {
						public void run() {
							mainActivity.gotoCallTab();
						}
					});
				} else if ("deleteGroup".equals(actionSelected)) {
					long groupId = data.getLongExtra("groupId", -1);
					mainActivity.deleteGroupAndContactRecords(groupId);
					// This only redraws the list already in memory; it does not fetch the schedule
					// again.
					mReservationListAdapter.notifyDataSetChanged();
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

	protected void updateScheduledCallList(ArrayList<CrowdCallReservation> scheduledCalls) {
		// Sorts the caller's list in place using CrowdCallReservation's natural ordering, and that
		// same list object then becomes the field and the adapter's data.
		Collections.sort(scheduledCalls);
		
		// The spinner's animation is cleared before the layout is hidden so it does not keep
		// running on a view that is gone.
		mSpinnerDownloadingSchedule.clearAnimation();
		mLayoutDownloadingSchedule.setVisibility(View.GONE);
		
		mReservations = scheduledCalls;
		mReservationListAdapter.setReservationList(mReservations);
		mReservationListAdapter.notifyDataSetChanged();
	}

	protected void onScheduledCallDeleted(boolean isSuccess) {
		// Removes the progress dialog, which the delete button shows. isSuccess is not read, and
		// the list is reloaded either way.
		mainActivity.removeDialog(MainTabActivity.DIALOG_ID_PROGRESS_DELETE_SCHEDULED_CALL);
		showScheduleDownloadingProgress();
		mainActivity.getScheduledCalls();
	}

	/**
	 * Called both on first setup and after each deletion, so the spinner restarts every time the
	 * list is reloaded.
	 */
	protected void showScheduleDownloadingProgress() {
		mLayoutDownloadingSchedule.setVisibility(View.VISIBLE);
		showLoadingAnimation(mSpinnerDownloadingSchedule);
	}
	
	/**
	 * The rotation is loaded fresh from the animation resource on each call. Its listener
	 * callbacks are empty, so nothing reacts when it starts, repeats or ends.
	 */
	private void showLoadingAnimation(ImageView spinner) {
		Animation rotateSpinner = AnimationUtils.loadAnimation(mainActivity, 
				R.anim.spinner_animation);
		rotateSpinner.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		spinner.startAnimation(rotateSpinner);
	}
	
	private void showScheduledCallDetailDialog(final CrowdCallReservation reservation) {
		// A new dialog is built on every tap and is not kept in a field; only the click listeners
		// below hold it.
		final Dialog dialog = new Dialog(mainActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService( 
				Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_scheduled_call_detail, null);
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);
		
		final String[] repeatOptionItems = getResources().getStringArray(
				R.array.schedule_call_repeat_items);
		final String[] notifyOptionItems = getResources().getStringArray(
				R.array.schedule_call_notify_items);
		
		TextView txtTopic = (TextView) dialog.findViewById(R.id.txt_topic);
		txtTopic.setText(reservation.getTopic());
		TextView txtTime = (TextView) dialog.findViewById(R.id.txt_time);
		txtTime.setText(TimeUtil.getDisplayTimeFullDetail(reservation.getScheduleTime()));
		TextView txtRepeat = (TextView) dialog.findViewById(R.id.txt_repeat);
		// The repeat and notify values are used directly as indexes into the string arrays, so
		// each must lie inside its array's bounds.
		txtRepeat.setText(repeatOptionItems[reservation.getRepeat()]);
		TextView txtNotify = (TextView) dialog.findViewById(R.id.txt_notify);
		txtNotify.setText(notifyOptionItems[reservation.getNotify()]);
		// Joins the callee numbers. For numbers a, b and c it gives "a, b and c", for two numbers
		// "a and b", for one number just "a", and for no callees an empty string.
		StringBuilder calleeNumbers = new StringBuilder(0);
		int count = 0;
		for (SimpleNameNumberPair pair : reservation.getCallees()) {
			count++;
			if (count == 1) {
				calleeNumbers.append(pair.getNumber());
			} else if (count == reservation.getCallees().size()) {
				calleeNumbers.append(" and " + pair.getNumber());
			} else {
				calleeNumbers.append(", " + pair.getNumber());
			}
		}
		TextView txtParticipants = (TextView) dialog.findViewById(R.id.txt_participants_summary);
		txtParticipants.setText(calleeNumbers.toString());
		
		Button buttonOk = (Button) dialog.findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}
		);
		Button buttonDelete = (Button) dialog.findViewById(R.id.button_delete);
		buttonDelete.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed first. The progress dialog then stays up until
					// onScheduledCallDeleted removes it.
					dialog.dismiss();
					// The deletion is requested before the progress dialog is shown. The progress
					// dialog then stays up until onScheduledCallDeleted removes it.
					mainActivity.deleteScheduledCall(reservation.getReservationId());
					mainActivity.showDialog(MainTabActivity.DIALOG_ID_PROGRESS_DELETE_SCHEDULED_CALL);
				}
			}
		);
		dialog.show();
	}
}
