/*
 * Builds the participant list for a pending group call and keeps an in-memory CallContactRecordSet
 * in step with the database person records of the host's "new in progress" group. onCreateView
 * finds the views and wires the click handlers. onActivityCreated then loads the stored records
 * into the set, capped by a preference, and creates the list adapter, so handlers that use
 * mCallees or the adapter assume it has run. Participants come from the keypad, typed entry or the
 * contact picker, and each add path writes the database row before adding the record to the set.
 * The host activity receives the list to start a call, and the group id to schedule one; the list
 * can also be saved as a favorite.
 */
package com.garvovel.crowdcall.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.garvovel.crowdcall.app.analytics.FlurryConstant;
import com.garvovel.crowdcall.app.contact.local.ContactAccessor;
import com.garvovel.crowdcall.app.contact.local.ContactInfo;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.CrowdCallException;
import com.garvovel.crowdcall.app.core.vo.CallContactRecord;
import com.garvovel.crowdcall.app.core.vo.CallContactRecordSet;
import com.garvovel.crowdcall.app.core.vo.GroupRecord;
import com.garvovel.crowdcall.app.util.DeviceUtil;
import com.garvovel.crowdcall.app.util.TimeUtil;

import java.util.ArrayList;

public class FragmentCall extends SherlockFragment {

	public static final int FRAGMENT_NUMBER = 1;

	/**
	 * Host activity, cast in onCreate; supplies the database, dialogs, handler and tabs. It is
	 * null before onCreate, which refreshParticipantNumber checks.
	 */
	private MainTabActivity mainActivity;

	/**
	 * Request codes let onActivityResult tell a picked contact apart from a scheduling result.
	 */
	private static final int START_ACTIVITY_REQUEST_CODE_PICK_CONTACT = 101;
	private static final int START_ACTIVITY_REQUEST_CODE_SCHEDULE_CALL = 102;

	ImageButton buttonContact = null;
	ImageButton buttonKeypad = null;
	ImageButton buttonCall = null;
	Button buttonFavorite = null;
	Button buttonClearContactList = null;
	ImageButton buttonAddPhoneNumberCancel = null;
	ImageButton buttonAddPhoneNumberOk = null;
	Button mButtonScheduleCrowdCall = null;

	EditText inputPhoneNumber = null;
	
	RelativeLayout layoutAltNote = null;
	View layoutEnterPhoneNumber = null;
	View layoutParticipants = null;
	View bottomBar = null;
	View barParticipantsTop = null;
	
	TextView textParticipantsNumber = null;

	/**
	 * Shared accessor that supplies the pick intent and loads the chosen contact.
	 */
	private final ContactAccessor mContactAccessor = ContactAccessor
			.getInstance();

	ListView mCalleeListView = null;
	ListAdapterCallee mCalleeListAdapter = null;
	/**
	 * In-memory mirror of the person rows in groupNewInProgress; the adapter reads this same
	 * instance, so every change must be followed by notifyDataSetChanged.
	 */
	CallContactRecordSet mCallees;
	GroupRecord groupNewInProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the fragment is attached to any other activity type.
		this.mainActivity = (MainTabActivity) this.getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		Log.i("CrowdCall", this.getClass().getSimpleName()
				+ " onActivityCreated()");

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mainActivity);
		// Capacity is read from default shared preferences each time, falling back to the default
		// constant when the key is absent.
		mCallees = new CallContactRecordSet(pref.getInt(
				Constant.Settings.Callee.KEY_MAX_NUMBER_ALLOWED,
				Constant.Settings.Callee.DEFAULT_MAX_NUMBER_ALLOWED));

		// Every record this fragment creates carries this group's id, which ties it to the list.
		groupNewInProgress = mainActivity.getOrCreateGroupNewInProgress();
		ArrayList<CallContactRecord> newCalleesInProgress = mainActivity.database
				.getPersonRecords(groupNewInProgress.getId());
		// If the stored rows are rejected, an error dialog is shown but setup continues, so the
		// list still gets its adapter.
		try {
			mCallees.setCallContactRecords(newCalleesInProgress);
		} catch (CrowdCallException e) {
			Bundle b = new Bundle();
			b.putInt("errorCode", e.getErrorCode());
			mainActivity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
		}
		this.setupUIData();
	}

	@Override
	public void onResume() {

		Log.d("CrowdCall", this.getClass().getSimpleName() + " onResume()");
		// The adapter is created in onActivityCreated, which runs before onResume; this redraws
		// rows in case the shared set changed while the fragment was hidden.
		mCalleeListAdapter.notifyDataSetChanged();

		super.onResume();
	}

	@Override
	public void onPause() {

		Log.d("CrowdCall", this.getClass().getSimpleName() + " onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d("CrowdCall", this.getClass().getSimpleName() + " onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d("CrowdCall",
				this.getClass().getSimpleName() + " onDestroy()");

		// delete not-committed CallContactRecord, if any
		CallContactRecord uncommittedContact = mCallees
				.removeUnCommittedRecord();
		// The set hands back at most one uncommitted record; its row is deleted so the stored
		// group does not keep it after the fragment is gone.
		if (uncommittedContact != null) {
			mainActivity.database.deletePersonRecords(new long[] { uncommittedContact
					.getId() });
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View fragmentView = inflater.inflate(R.layout.fragment_call, container,
				false);

		this.setupStaticUI(fragmentView);
		return fragmentView;
	}

	void setupStaticUI(View fragmentView) {

		// Makes the host rebuild its options menu for this tab.
		this.mainActivity.invalidateOptionsMenu();

		layoutEnterPhoneNumber = fragmentView
				.findViewById(R.id.layout_enter_phone_number);
		layoutEnterPhoneNumber.setVisibility(View.GONE); // initial visibility
															// is gone
		layoutParticipants = fragmentView.findViewById(R.id.layout_participants);
		bottomBar = fragmentView.findViewById(R.id.bottom_bar);
		barParticipantsTop = fragmentView.findViewById(R.id.bar_list_top);
		inputPhoneNumber = (EditText) fragmentView
				.findViewById(R.id.input_phone_number);

		buttonContact = (ImageButton) fragmentView
				.findViewById(R.id.button_address_book);
		buttonContact.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				pickContact();
			}
		});

		buttonKeypad = (ImageButton) fragmentView
				.findViewById(R.id.button_keypad);
		buttonKeypad.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Stores a manual record with an empty number at once, so the list shows a row to
				// edit; updateInProgressGroupCalleePhoneNumber later removes it if it is left
				// empty.
				try {
					// Add a new callee record (phone number not avail yet)
					CallContactRecord record = new CallContactRecord(
							Constant.CallContactRecordSource.PHONE_NUMBER_MANUAL,
							null, "",
							"",
							"",
							"",
							groupNewInProgress.getId(),
							"",
							"",
							TimeUtil.getNowEpochTime());
					// An id of zero or less is reported as PHONE_NUMBER_ALREADY_EXIST, and nothing
					// is added to the set.
					long id = mainActivity.database.addPersonRecord(record);

					if (id > 0) {
						record.setId(id);
						try {
							mCallees.add(record);
						} catch (CrowdCallException e) {
							// A full list takes no new row: the one just stored goes again.
							mainActivity.database.deletePersonRecords(new long[] { id });
							// The rethrow reaches the outer catch, which shows the error dialog
							// and logs.
							throw e;
						}
						// Puts the new row into editing mode in the adapter before the list
						// redraws.
						mCalleeListAdapter.toggleEditingCallContactId(id);
						mCalleeListAdapter.notifyDataSetChanged();
						refreshParticipantNumber();

						// Size 1 means this add made the list non-empty, so the placeholder note
						// gives way to the list.
						if (mCallees.getRecordArrayList().size() == 1) {
							layoutAltNote.setVisibility(View.GONE);
							layoutParticipants.setVisibility(View.VISIBLE);
						}

						final InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is forced open so the user can type the number into the new
						// row straight away.
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					} else {
						Bundle b = new Bundle();
						b.putInt("errorCode",
								Constant.ErrorCode.Callee.PHONE_NUMBER_ALREADY_EXIST);
						mainActivity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
					}

				} catch (CrowdCallException e) {
					Bundle b = new Bundle();
					b.putInt("errorCode", e.getErrorCode());
					mainActivity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
					Log.e("CrowdCall",
							getClass().getSimpleName()
									+ " CrowdCallException when add person record to database.");
				}
			}
		});

		buttonAddPhoneNumberCancel = (ImageButton) fragmentView
				.findViewById(R.id.button_add_phone_number_cancel);
		buttonAddPhoneNumberCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Discards the typed text, hides the keyboard, collapses the entry panel and
				// restores the bottom bar; pressedBackKey repeats this sequence.
				inputPhoneNumber.setText(null);

				final InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputPhoneNumber.getWindowToken(),
						0);

				layoutEnterPhoneNumber.setVisibility(View.GONE);
				buttonKeypad.requestFocus();
				bottomBar.setVisibility(View.VISIBLE);
			}
		});

		buttonAddPhoneNumberOk = (ImageButton) fragmentView
				.findViewById(R.id.button_add_phone_number_ok);
		buttonAddPhoneNumberOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Every non-digit, including a leading plus, is stripped, so "+1 (23) 45-6"
				// becomes "123456"; input without digits becomes empty and the click does nothing.
				String phoneNumber = inputPhoneNumber.getText().toString()
						.replaceAll("\\D", "");

				if (phoneNumber != null && phoneNumber.length() > 0) {
					try {
						// Typed numbers are stored with the "none" country code constant.
						String countryCode = Constant.Preference.Device.DEFAULT_PHONE_NUMBER_COUNTRY_CODE_NONE;
						CallContactRecord record = new CallContactRecord(
								Constant.CallContactRecordSource.PHONE_NUMBER_MANUAL,
								null, "",
								"",
								"",
								"",
								groupNewInProgress.getId(), phoneNumber,
								countryCode, TimeUtil.getNowEpochTime());
						long id = mainActivity.database
								.addPersonRecord(record);
						// On success the entry panel closes; on failure it stays open with the
						// text, so the user can correct it.
						if (id > 0) {
							record.setId(id);
							mCallees.add(record);
							mCalleeListAdapter.notifyDataSetChanged();
							refreshParticipantNumber();

							if (mCallees.getRecordArrayList().size() == 1) {
								layoutAltNote.setVisibility(View.GONE);
								layoutParticipants.setVisibility(View.VISIBLE);
							}

							inputPhoneNumber.setText(null);

							final InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									inputPhoneNumber.getWindowToken(), 0);

							layoutEnterPhoneNumber.setVisibility(View.GONE);

							bottomBar.setVisibility(View.VISIBLE);
						} else {
							Bundle b = new Bundle();
							b.putInt("errorCode",
									Constant.ErrorCode.Callee.ADD_CALLEE_FAIL_ALREADY_EXISIT);
							mainActivity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
							Log.e("CrowdCall",
									getClass().getSimpleName()
											+ " Error when add person record to database.");
						}
					} catch (CrowdCallException e) {
						Bundle b = new Bundle();
						b.putInt("errorCode", e.getErrorCode());
						mainActivity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
						Log.e("CrowdCall",
								getClass().getSimpleName()
										+ " CrowdCallException when add person record to database.");
					}

				}
			}
		});

		// Setup buttonClear
		buttonClearContactList = (Button) fragmentView
				.findViewById(R.id.button_clear);
		buttonClearContactList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// remove the entire participant list
				int count = mainActivity.database
						.deletePersonRecordsByGroupId(groupNewInProgress
								.getId());
				// A mismatch between deleted rows and set size is only logged; the set is cleared
				// either way, so the screen shows an empty list.
				if (count != mCallees.getRecordArrayList().size()) {
					Log.e("CrowdCall",
							getClass().getSimpleName()
									+ " Group New-in-Progress (gid="
									+ groupNewInProgress.getId()
									+ ") is inconsistent between FragmentCall owned CallContactRecordSet and"
									+ " the database.");
				}
				mCallees.clear();
				mCalleeListAdapter.notifyDataSetChanged();
				refreshParticipantNumber();
			}
		});

		// Setup Favorite button
		buttonFavorite = (Button) fragmentView
				.findViewById(R.id.button_favorite);
		buttonFavorite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// do nothing if user clicks when the list is empty
				if (mCallees.getRecordArrayList().size() > 0) {
					showAddFavoriteNameDialog();
				}
			}
		});

		// Setup schedule button
		mButtonScheduleCrowdCall = (Button) fragmentView
				.findViewById(R.id.button_schedule_call);
		mButtonScheduleCrowdCall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Only the group id is passed; onActivityResult selects the schedule tab if the
				// result reports "scheduled".
				Intent intent = new Intent(mainActivity, ActivityScheduleCall.class);
				intent.putExtra("groupId", groupNewInProgress.getId());

				startActivityForResult(intent,
						START_ACTIVITY_REQUEST_CODE_SCHEDULE_CALL);
			}
		});

		// Setup callButton
		buttonCall = (ImageButton) fragmentView.findViewById(R.id.button_call);
		buttonCall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// false keeps the own-number check in makeCall.
				makeCall(false);
			}
		});

		textParticipantsNumber = (TextView) fragmentView
				.findViewById(R.id.txt_participants_number);
		layoutAltNote = (RelativeLayout) fragmentView
				.findViewById(R.id.layout_alt_note);

		mCalleeListView = (ListView) fragmentView
				.findViewById(R.id.listview_callee);
		// Lets focusable views inside rows take focus rather than the row itself.
		mCalleeListView.setItemsCanFocus(true);
	}

	/**
	 * Chooses between the placeholder note and the participant panel from the set's size, then
	 * builds the adapter over the shared set; it needs the views from setupStaticUI and mCallees
	 * from onActivityCreated. The count text is only set when the list is not empty.
	 */
	public void setupUIData() {

		if (mCallees.getRecordArrayList().size() > 0) {
			this.refreshParticipantNumber();
			layoutAltNote.setVisibility(View.GONE);
			layoutParticipants.setVisibility(View.VISIBLE);
		} else {
			layoutAltNote.setVisibility(View.VISIBLE);
			layoutParticipants.setVisibility(View.GONE);
		}

		mCalleeListAdapter = new ListAdapterCallee(this.getActivity(), this,
				mCallees);
		mCalleeListView.setAdapter(mCalleeListAdapter);

	}

	/**
	 * Start a pick activity on the legacy contacts provider.
	 */
	public void readContact() {
		// Uses the legacy contacts URI but the same request code as pickContact, so either result
		// goes to loadContactInfo.
		Intent intent = new Intent("android.intent.action.PICK",
				Uri.parse("content://contacts/people"));

		startActivityForResult(intent, START_ACTIVITY_REQUEST_CODE_PICK_CONTACT);
	}

	/**
	 * Start a new activity which prompts the user to pick a contact.
	 */
	protected void pickContact() {
		startActivityForResult(mContactAccessor.getPickContactIntent(),
				START_ACTIVITY_REQUEST_CODE_PICK_CONTACT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is acted on; a cancelled pick or schedule leaves everything unchanged.
		if (requestCode == START_ACTIVITY_REQUEST_CODE_PICK_CONTACT
				&& resultCode == Activity.RESULT_OK) {
			loadContactInfo(data.getData());
		} else if (requestCode == START_ACTIVITY_REQUEST_CODE_SCHEDULE_CALL
				&& resultCode == Activity.RESULT_OK) {
			// A missing extra defaults to false, so the current tab stays.
			boolean bScheduled = data.getBooleanExtra("scheduled", false);
			if (bScheduled)
				this.mainActivity.mScheduleTab.select();
		}
	}

	/**
	 * Load contact info on a background thread.
	 * 
	 * @param contactUri
	 */
	private void loadContactInfo(Uri contactUri) {

		// The contact is read off the UI thread; onPostExecute runs on the UI thread, where
		// bindView may touch views and the set.
		AsyncTask<Uri, Void, ContactInfo> task = new AsyncTask<Uri, Void, ContactInfo>() {

			@Override
			protected ContactInfo doInBackground(Uri... uris) {

				return mContactAccessor.loadContact(getActivity()
						.getContentResolver(), uris[0]);
			}

			@Override
			protected void onPostExecute(ContactInfo result) {
				bindView(result);
			}
		};

		task.execute(contactUri);
	}

	/**
	 * Looks the callee up in the set. An unknown id or an empty number removes the row instead,
	 * and the in-memory number changes only if the database update reports success, which keeps
	 * both copies in step.
	 */
	protected void updateInProgressGroupCalleePhoneNumber(long calleeId,
			String newNumber) {

		CallContactRecord callee = mCallees.getCallContactRecord(calleeId);

		// if the callee is unknown or newNumber is null or empty, then remove
		// the callee from the contact list for user's convenience
		if (callee == null || newNumber == null || newNumber.length() == 0) {
			removePersonRecordInProgress(calleeId);
			return;
		}

		if (mainActivity.database.updatePersonRecordPhoneNumber(calleeId,
				newNumber)) {
			callee.setPhoneNumber(newNumber);
		}
	}

	protected void makeCall(boolean forceCall) {

		if (mCallees.getRecordArrayList().size() > 0) {

			// forceCall skips the own-number check; otherwise an invalid own number shows its
			// dialog and no call starts. An empty list never calls.
			if (forceCall == false
					&& mainActivity.isMyOwnNumberValid() == false) {
				mainActivity.showDialog(MainTabActivity.DIALOG_ID_INVALID_MY_PHONE_NUMBER);
			} else {
				// Numbers are handed to the host formatted as E.164.
				mainActivity.initiateCall(mCallees.getPhoneNumbers(mainActivity,
						Constant.PhoneNumber.Format.E164));
			}
		}
	}

	/**
	 * Bind a ContactInfo.
	 * 
	 */
	protected void bindView(ContactInfo contactInfo) {

		// Three outcomes: no number gives NO_PHONE_NUMBER, a number without digits such as "ext."
		// gives INVALID_PHONE_NUMBER, and anything else is stored.
		try {
			if (contactInfo.getPhoneNumber() == null
					|| contactInfo.getPhoneNumber().length() == 0) {
				Bundle b = new Bundle();
				b.putInt("errorCode", Constant.ErrorCode.Callee.NO_PHONE_NUMBER);
				mainActivity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
			} else if (contactInfo.getPhoneNumber().replaceAll("\\D", "")
					.length() == 0) {

				Bundle b = new Bundle();
				b.putInt("errorCode",
						Constant.ErrorCode.Callee.INVALID_PHONE_NUMBER);
				mainActivity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
			} else {

				String phoneNumber = contactInfo.getPhoneNumber();

				// Unlike typed entry, a picked number keeps its formatting; a plus is prepended
				// only when the number is invalid as-is but valid in international form with one.
				if (DeviceUtil.isValidPhoneNumber(mainActivity, phoneNumber) == false) {
					if (DeviceUtil
							.isValidInternationalNumberFormatAfterAddPlus(
									mainActivity, phoneNumber)) {
						// possibly missed '+'

						phoneNumber = "+" + phoneNumber;
					}
				}

				// Address-book records keep the contact's display name and use an empty country
				// code.
				CallContactRecord record = new CallContactRecord(
						Constant.CallContactRecordSource.NATIVE_ADDRESS_BOOK, null,
						"",
						"",
						"",
						contactInfo.getDisplayName(), groupNewInProgress
								.getId(), phoneNumber,
						"", TimeUtil.getNowEpochTime());

				long id = mainActivity.database.addPersonRecord(record);

				// Same rule as the keypad path: an id of zero or less means the row was not stored
				// and is reported as already existing.
				if (id > 0) {
					record.setId(id);
					try {
						mCallees.add(record);
					} catch (CrowdCallException e) {
						// A full list takes no new row: the one just stored goes again.
						mainActivity.database.deletePersonRecords(new long[] { id });
						throw e;
					}
					mCalleeListAdapter.notifyDataSetChanged();
					refreshParticipantNumber();

					if (mCallees.getRecordArrayList().size() == 1) {
						layoutAltNote.setVisibility(View.GONE);
						layoutParticipants.setVisibility(View.VISIBLE);
					}
				} else {
					Bundle b = new Bundle();
					b.putInt("errorCode", Constant.ErrorCode.Callee.ADD_CALLEE_FAIL_ALREADY_EXISIT);
					mainActivity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
					Log.e("CrowdCall", this.getClass().getSimpleName()
							+ " Error when add person record to database.");
				}
			}
		} catch (CrowdCallException e) {
			Bundle b = new Bundle();
			b.putInt("errorCode", e.getErrorCode());
			mainActivity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
		}
	}

	/**
	 * Sets the count and toggles the panels both ways, so it also restores the placeholder after
	 * removals or a clear.
	 */
	protected void refreshParticipantNumber() {

		// before onCreate(), mainActivity is going to be null
		if (mainActivity != null) {

			textParticipantsNumber.setText(Integer.toString(mCallees
					.getRecordArrayList().size()));

			if (mCallees.getRecordArrayList().size() == 0) {
				layoutParticipants.setVisibility(View.GONE);
				layoutAltNote.setVisibility(View.VISIBLE);
			} else {
				layoutParticipants.setVisibility(View.VISIBLE);
				layoutAltNote.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * The set and adapter change only if the database actually deleted the row; otherwise nothing
	 * happens and no message is shown.
	 */
	protected void removePersonRecordInProgress(long personRecordId) {
		long[] ids = new long[1];
		ids[0] = personRecordId;
		if (mainActivity.database.deletePersonRecords(ids) > 0) {

			mCallees.remove(personRecordId);
			mCalleeListAdapter.notifyDataSetChanged();
			refreshParticipantNumber();
		}
	}

	/**
	 * A new dialog is inflated on each call; cancelling it changes nothing.
	 */
	private void showAddFavoriteNameDialog() {
		final Dialog dialog = new Dialog(mainActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater vi = (LayoutInflater) mainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vig = vi.inflate(R.layout.dialog_favorite_name, null);
		dialog.setContentView(vig);
		dialog.setCancelable(true);

		final EditText editName = (EditText) dialog
				.findViewById(R.id.edit_favorite_name);

		final TextView txtResult = (TextView) dialog.findViewById(R.id.txt_result);

		final Button buttonOk = (Button) dialog.findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty name is ignored and the dialog stays open.
				if (editName.getText().toString().length() > 0) {
					String name = editName.getText().toString();
					mainActivity
							.createFavoriteGroupAndContactFromInProgressGroup(name);
					buttonOk.requestFocus();
					// The success note shows at once, while dismissal and the switch to the
					// favorite tab wait 1000 ms on the host handler so the note can be read.
					txtResult.setText(R.string.note_favorite_group_created);
					
					// close the dialog and switch to the favorite tab after a short delay
					mainActivity.mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							dialog.dismiss();
							mainActivity.mFavoriteTab.select();	
						}
					}, 1000);
					
					// An analytics event is logged for each accepted name.
					mainActivity.application
							.getFlurryClient()
							.logViewVisit(
									FlurryConstant.EventId.Action.CREATE_FAVORITE);
				}
			}
		});

		final Button buttonCancel = (Button) dialog
				.findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Returns true only when the number field has focus, after undoing the entry the way the
	 * cancel button does; false leaves the back press to the caller.
	 */
	protected boolean pressedBackKey() {
		boolean handled = false;
		if (inputPhoneNumber.hasFocus()) {
			inputPhoneNumber.setText(null);

			final InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inputPhoneNumber.getWindowToken(), 0);

			layoutEnterPhoneNumber.setVisibility(View.GONE);
			buttonKeypad.requestFocus();
			bottomBar.setVisibility(View.VISIBLE);

			return true;
		}
		
		return handled;
	}
	
	/**
	 * Hides the bottom bar and the top bar of the list together; showBottomBar restores both.
	 */
	protected void hideBottomBar() {
		bottomBar.setVisibility(View.GONE);
		barParticipantsTop.setVisibility(View.GONE);
	}
	
	protected void showBottomBar() {
		bottomBar.setVisibility(View.VISIBLE);
		barParticipantsTop.setVisibility(View.VISIBLE);
	}

}
