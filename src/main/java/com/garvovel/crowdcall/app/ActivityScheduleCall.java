/*
 * Lets the user pick a date, time, repeat option, notify option and topic for a call to the
 * members of a group, then sends the schedule request through WebAPI and reports the outcome in
 * dialogs. onCreate loads the participants before setupUI, because setupUI builds the participant
 * summary from them and fills the date and time fields with a rounded default. The picker and
 * spinner listeners overwrite the shared mYear to mMinute and option fields, and the Schedule
 * button reads them when it calls scheduleCall. scheduleCall shows a progress dialog and posts a
 * 20-second timeout on mHandler. ScheduleWebAPIResponseListener cancels that timeout, removes the
 * progress dialog and shows a success or failure dialog; success finishes the activity with a
 * "scheduled" result of true.
 */
package com.garvovel.crowdcall.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.flurry.android.FlurryAgent;
import com.garvovel.crowdcall.app.analytics.FlurryConstant;
import com.garvovel.crowdcall.app.connectivity.NetworkConnectivityManager;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.StateManager;
import com.garvovel.crowdcall.app.core.vo.CallContactRecord;
import com.garvovel.crowdcall.app.db.DBAdapter;
import com.garvovel.crowdcall.app.util.AppUtil;
import com.garvovel.crowdcall.app.util.DeviceUtil;
import com.garvovel.crowdcall.app.util.IdFactory;
import com.garvovel.crowdcall.app.webapi.IWebAPIResponseListener;
import com.garvovel.crowdcall.app.webapi.WebAPI;
import com.garvovel.crowdcall.app.webapi.WebAPIResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The schedule call activity
 * 
 */
public class ActivityScheduleCall extends Activity {

	// // Parameters from in-bound intent
	ArrayList<CallContactRecord> mParticipants;
    /**
     * Keys for the managed dialogs. showDialog, removeDialog and onCreateDialog all switch on
     * them, so each must stay distinct. The framework caches a dialog by its key until
     * removeDialog is called for it.
     */
    private static final int DIALOG_ID_CHOOSE_DATE = 1;
    private static final int DIALOG_ID_CHOOSE_TIME = 2;
    private static final int DIALOG_ID_PROGRESS_SCHEDULE_CALL = 3;
    private static final int DIALOG_ID_REQUEST_LOCATION = 4;
    private static final int DIALOG_ID_SCHEDULE_CALL_SUCCEED = 5; 
    private static final int DIALOG_ID_SCHEDULE_CALL_FAILED = 6;
    private static final int DIALOG_ID_NETWORK_DISCONNECTED = 7;
    private static final int DIALOG_ID_SCHEDULE_CALL_TIMEOUT = 8;
    
	// State Fields
    MainApplication application;
    StateManager mStateManager; // global app status
	protected WebAPI mWebApiRequest = null; // WebAPI invocation
	// Web APIs
	private WebAPIResponseHandler mHandler = null;
	// Pending timeout for the current schedule request
	private Runnable mTimeoutRunnable = null;
    
    // UI components
    ImageButton mButtonEditTopicOk;
    TextView mDateDisplay;
    Button mButtonChangeDate;
    TextView mTimeDisplay;
    Button mButtonChangeTime;
    TextView mTextParticipantsSummary;
    EditText mEditTopic;
    LinearLayout mLayoutBottomBar;
    LinearLayout mLinearLayoutDummyFocus;
    Spinner mSpinnerRepeat;
    Spinner mSpinnerNotify;
    
    /**
     * Parallel arrays loaded from resources. The items are the labels each spinner shows, and the
     * values are looked up by the same position, so each values array needs at least as many
     * entries as its items array.
     */
    private String  repeatOptionItems[], repeatOptionValues[], 
                    notifyOptionItems[], notifyOptionValues[];
    
    /**
     * Step used both for the default time and for the picker rounding. getRoundedUpMinute only
     * wraps when the sum reaches exactly 60, so the interval has to divide 60.
     */
    protected static final int TIME_PICKER_INTERVAL = 5; // minutes
    
    // Control Fields for current scheduling
    int mYear = 0;
    /**
     * The month is zero-based, as DatePicker and Calendar.MONTH report it, and the hour runs from
     * 0 to 23. mSecond is only ever 0.
     */
    int mMonth = 0;
    int mDay = 0;
    int mHour = 0;
    int mMinute = 0;
    int mSecond = 0;
    /**
     * scheduleCall sends the spinner positions here as repeat and notify, not the strings from the
     * values arrays.
     */
    int mRepeatOption = 0;
    int mNotifyOption = 0;
    /**
     * onCreate replaces this default with a resource string, and after that only the topic OK
     * button changes it.
     */
    String mTopicName = ""; 

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_call);
        
        application = (MainApplication)getApplication();
        mStateManager = application.getStateManager();
        
        mTopicName = getResources().getString(R.string.my_crowdcall);
       
        // Retrieve data from the intent
        if(getIntent().hasExtra("groupId")){
            // Without a groupId extra, mParticipants stays null and the summary shows an empty
            // string.
            long groupId = getIntent().getLongExtra("groupId", -1);
            DBAdapter dba = application.getDBAdapter();
            mParticipants = dba.getPersonRecords(groupId);
        }
        
        // Must run after mParticipants is loaded, since setupUI reads it for the summary text.
        setupUI();
        
        //Initialize webapi structures
        mHandler = new WebAPIResponseHandler();
        // mWebApiRequest is built on this same handler, and scheduleCall posts its timeout here
        // too, so the handler must exist before the Schedule button can be pressed.
        mHandler.addResponseListener(new ScheduleWebAPIResponseListener(this));
        mWebApiRequest = new WebAPI(this, mHandler, Constant.CROWDCALL_BASE_URL); 
    }
    
    private void setupUI(){
    	
        // Keep the soft keyboard hidden until the topic is edited
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    	mDateDisplay = (TextView) findViewById(R.id.txt_date);
        mTimeDisplay = (TextView) findViewById(R.id.txt_time);
        mEditTopic = (EditText) findViewById(R.id.edittext_topic);
        mLayoutBottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        mLinearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayout_focus);
        mTextParticipantsSummary = (TextView) findViewById(R.id.txt_participants_summary);
        mTextParticipantsSummary.setText(getCalleeSummaryString(mParticipants));
        
        mButtonEditTopicOk = (ImageButton) findViewById(R.id.button_topic_ok);
        mButtonEditTopicOk.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The topic sent is whatever the field held the last time this button was pressed;
                // text typed without pressing it never reaches mTopicName.
                mTopicName  = mEditTopic.getText().toString();
                hideKeyboardAndShowBottomBar();
                
                // Move the focus off Topic to some irrelevant control 
                //   so keyboard won't come up.
                mEditTopic.clearFocus();
                mLinearLayoutDummyFocus.requestFocus();
            }
        });
        // The OK button shows only while the topic is being edited; see
        // showKeyboardAndHideBottomBar.
        mButtonEditTopicOk.setVisibility(View.GONE);

        // add a focus listener to the topic field
        mEditTopic.setOnFocusChangeListener(
                new View.OnFocusChangeListener(){
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Losing focus does nothing here; the bottom bar comes back only through
						// the OK button.
						if(hasFocus){
							  showKeyboardAndHideBottomBar();
						}
					}
                }                
        );
        
        // add a click listener to the button
        mButtonChangeDate = (Button) findViewById(R.id.button_date);
        mButtonChangeDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // The first time, the picker is built from mYear, mMonth and mDay. Later calls
                // reuse the cached dialog, which keeps its own last selection.
                showDialog(DIALOG_ID_CHOOSE_DATE);
            }
        });

        // add a click listener to the button
        mButtonChangeTime = (Button) findViewById(R.id.button_time);
        mButtonChangeTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                showDialog(DIALOG_ID_CHOOSE_TIME);
            }
        });        
  
        // Repeat spinner
        repeatOptionItems = getResources().getStringArray(R.array.schedule_call_repeat_items);
        repeatOptionValues = getResources().getStringArray(R.array.schedule_call_repeat_values);
        mSpinnerRepeat = (Spinner)findViewById(R.id.spinner_repeat);
        ArrayAdapter<String> repeatAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, repeatOptionItems);
        repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerRepeat.setAdapter(repeatAdapter);
        mSpinnerRepeat.setOnItemSelectedListener(new RepeatSpinnerListener());

        // Notify spinner
        notifyOptionItems = getResources().getStringArray(R.array.schedule_call_notify_items);
        notifyOptionValues = getResources().getStringArray(R.array.schedule_call_notify_values);
        mSpinnerNotify = (Spinner)findViewById(R.id.spinner_notify);
        ArrayAdapter<String> notifyAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, notifyOptionItems);
        notifyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerNotify.setAdapter(notifyAdapter);
        mSpinnerNotify.setOnItemSelectedListener(new NotifySpinnerListener());

        // add a click listener to the Schedule button
        Button buttonSchedule = (Button) findViewById(R.id.button_schedule);
        buttonSchedule.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Nothing happens unless there are participants and a date has been set; hour 0,
                // the midnight hour, is a valid hour.
                if(mParticipants.size()>0 && mYear>0 && mHour>=0){
	                Calendar calendar = Calendar.getInstance();
	                calendar.set(mYear, mMonth, mDay, mHour, mMinute, 0);
	            
	                // Dividing by 1000 turns milliseconds into epoch seconds. set leaves the
	                // current milliseconds in place, and the integer division drops them.
	                scheduleCall(calendar.getTime().getTime()/1000, 
	                        mRepeatOption, mNotifyOption, null);
                    // The event is logged whenever the check above passes, even if scheduleCall
                    // then stops at its online or location check.
                    application.getFlurryClient().logViewVisit(FlurryConstant.EventId.Action.SCHEDULE_CALL);
                }
            }
        });

        // add a click listener to the Cancel button
        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
                // Cancel still reports RESULT_OK. Callers tell it apart from success by the
                // "scheduled" extra, which is false here and true from the success dialog.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("scheduled", false);
                setResult(RESULT_OK, returnIntent);        
                finish();
            }
        });        
        
        final Calendar c = Calendar.getInstance();
        // set default time to next 5-minute interval
        c.setTimeInMillis(
        		c.getTime().getTime() + TIME_PICKER_INTERVAL*60*1000 );
        // Worked example: at 10:02:30, adding five minutes gives 10:07:30, whose remainder is
        // 2:30, so 2:30 more gives 10:10:00. Starting at exactly 10:05:00, the sum 10:10:00 has
        // remainder zero, so a full interval is added, giving 10:15:00. The default is therefore
        // more than five and at most ten minutes ahead. The remainder is taken on epoch
        // milliseconds, so seconds end at zero and boundaries fall on UTC five-minute marks.
        c.setTimeInMillis(
        		c.getTime().getTime() + (TIME_PICKER_INTERVAL*60*1000)-(c.getTime().getTime()%(TIME_PICKER_INTERVAL*60*1000)) );
        
        // These defaults are what the Schedule button sends if the user never opens the pickers.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
                
        // Display the default date and time
        mDateDisplay.setText(getDisplayDate(c));
        mTimeDisplay.setText(getDisplayTime(c));
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	//Hijack the focus during resume to avoid keyboard popping up.
    	mEditTopic.clearFocus();
    	mLinearLayoutDummyFocus.requestFocus();
    }
    
    @Override
    protected void onPause(){
        // If there is an active dialog, dismiss it!
        Log.d("CrowdCall", this.getClass().getSimpleName() + " onPause()");  
        // Removing rather than dismissing discards the cached progress dialog, so the next
        // showDialog builds it again.
        removeDialog(DIALOG_ID_PROGRESS_SCHEDULE_CALL);
        super.onPause();
    }
 
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period of the activity opens and
        // closes one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * Only the date fields change. The current time fields are reused to build the Calendar, and
     * only the date text is refreshed.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            Calendar calendar = Calendar.getInstance();
            calendar.set(mYear, mMonth, mDay, mHour, mMinute, mSecond);
            mDateDisplay.setText(getDisplayDate(calendar));
        }
    };

    
    /** 
     * Display the date in EEE, MMM dd, yyyy format
     */
    private String getDisplayDate(Calendar c){
        // SimpleDateFormat uses the default locale and time zone, so day and month names follow
        // the device.
        SimpleDateFormat df = new SimpleDateFormat("EEE, MMM dd, yyyy");
        return df.format(c.getTime().getTime());
    }

    
    /** 
     * Display the time in h:mm aaa format
     */
    private String getDisplayTime(Calendar c){
        SimpleDateFormat df = new SimpleDateFormat("h:mm aaa");
        return df.format(c.getTime().getTime());
    }
    
    /**
     * Only the time fields change. The current date fields are reused to build the Calendar, and
     * only the time text is refreshed.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfTheDay, int minuteOfTheHour) {
            mHour = hourOfTheDay;
            mMinute = minuteOfTheHour;
            Calendar calendar = Calendar.getInstance();
            calendar.set(mYear, mMonth, mDay, mHour, mMinute, mSecond);
            mTimeDisplay.setText(getDisplayTime(calendar));
        }
    };
    
    /**
     * TimePickerDialog that snaps each minute change up to the next interval while the user turns
     * the picker.
     */
    class CustomTimePickerDialog extends TimePickerDialog {
    	
    	/**
    	 * Guards against re-entry. setCurrentHour and setCurrentMinute below notify onTimeChanged
    	 * again, and this flag makes those nested calls skip the rounding.
    	 */
    	private boolean mIgnoreEvent = false;
    	
    	public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
    			boolean is24HourView) {
    		super(context, callBack, hourOfDay, minute, is24HourView);
    	}
    	
    	@Override
    	public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
    		super.onTimeChanged(timePicker, hourOfDay, minute);
    		// This title replaces the "Select Time" title set in onCreateDialog on the first
    		// change.
    		setTitle("2. Select Time");
    		if (!mIgnoreEvent) {
    			int roundedUp = getRoundedUpMinute(minute);
    			mIgnoreEvent = true;
    			// Worked example: at 23:57 the minute rounds to 0, which is below 57, so the hour
    			// becomes (23 + 1) % 24 = 0. Only the picker's hour changes; the date fields are
    			// not touched here.
    			if (roundedUp < minute) // 56 to 59 wrap to 0 of the next hour
    				timePicker.setCurrentHour((hourOfDay + 1) % 24);
    			timePicker.setCurrentMinute(roundedUp);
    			mIgnoreEvent = false;
    		}
    	}
    }

    /**
     * Worked examples: 7 loses its remainder 2 to give 5, then gains 5 to give 10. 58 becomes 55,
     * then 60, which wraps to 0. Multiples such as 10 return unchanged. Callers must carry the
     * wrap into the hour themselves.
     */
    protected int getRoundedUpMinute( int minute ) { 
        if(minute % TIME_PICKER_INTERVAL != 0) {
            minute -= minute%TIME_PICKER_INTERVAL;
            minute += TIME_PICKER_INTERVAL;
            if(minute == 60)
                minute = 0;
        }
        return minute;
    }    
     
    
    /**
     * Runs once per id until removeDialog, so args are those of the first showDialog since the
     * last removal. For that reason, dialogs that read args are removed on every exit path.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args){
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ID_CHOOSE_DATE:
            // Choose date
            dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
            break;
        case DIALOG_ID_CHOOSE_TIME:
            // Choose time
            dialog = new CustomTimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);
            dialog.setTitle("Select Time");
            break;
        case DIALOG_ID_PROGRESS_SCHEDULE_CALL:
    		ProgressDialog pdialog = new ProgressDialog(this);
    		pdialog.setCancelable(true);
    		pdialog.setIndeterminate(true);
    		pdialog.setIcon(R.drawable.appicon_small);
    		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		pdialog.setTitle(R.string.title_please_stand_by);
    		pdialog.setMessage(getResources().getString(R.string.dialog_progress_schedule_call));
    		dialog = pdialog;    		
            break;
        case DIALOG_ID_REQUEST_LOCATION:
            // This dialog is not cancelable, so the user must choose. Settings opens the system
            // location settings through startActivity, and Cancel simply closes the dialog.
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(getResources().getString(R.string.title_location_needed))
            .setMessage(getResources().getString(R.string.dialog_location_needed))
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.settings),
                    new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            })
            .setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .create();
            break;
        case DIALOG_ID_SCHEDULE_CALL_SUCCEED: 
        	// args must carry alertTitle and alertMessage. The response listener fills them from
        	// the server's alerttitle and alertmessage.
        	String infoTitle = args.getString("alertTitle");
        	String infoMessage = args.getString("alertMessage");
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(infoTitle)
            .setMessage(infoMessage)
            .setCancelable(true)
            .setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Drops the cached dialog so its args are never reused, then returns a
                    // "scheduled" result of true.
                    removeDialog(DIALOG_ID_SCHEDULE_CALL_SUCCEED);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("scheduled", true);
                    setResult(RESULT_OK, returnIntent);        
                    finish();

                }
            })
            .create();
            break;
        case DIALOG_ID_SCHEDULE_CALL_FAILED: 
        	String errorMessage = null, errorTitle = null;
        	// A missing hasServerMessage key reads as false, which falls back to the resource
        	// strings.
        	if(args.getBoolean("hasServerMessage")){
	        	errorTitle = args.getString("alertTitle");
	        	errorMessage = args.getString("alertMessage");
        	} else {
        		errorTitle = getResources().getString(R.string.title_schedule_call_failed);
        		errorMessage = getResources().getString(R.string.dialog_call_schedule_error);
        	}

            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(errorTitle)
            .setMessage(errorMessage)
            .setCancelable(true)
            .setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {
                    // Removed so the next failure builds a new dialog from its own Bundle.
                    removeDialog(DIALOG_ID_SCHEDULE_CALL_FAILED);
                }
            })
            .create();
            break;
        case DIALOG_ID_NETWORK_DISCONNECTED:
        	dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getResources().getString(R.string.expt_internet_not_connected))
            .setMessage(getResources().getString(R.string.dialog_internet_not_connected))
            .setCancelable(true)
            .setPositiveButton(
                    this.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeDialog(DIALOG_ID_NETWORK_DISCONNECTED);
                        }
                    }).create();
        	break;
        case DIALOG_ID_SCHEDULE_CALL_TIMEOUT:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getResources().getString(R.string.timeout))
            .setMessage(this.getResources().getString(R.string.expt_call_schedule_timeout_req_report))
            .setCancelable(true)
            .setPositiveButton(getResources().getString(R.string.report),
                    new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {
                    removeDialog(DIALOG_ID_SCHEDULE_CALL_TIMEOUT);
                    // Report opens a support e-mail carrying the schedule-timeout error code.
                    AppUtil.sendSupportEmail(ActivityScheduleCall.this, Constant.ErrorCode.ScheduledCall.SCHEDULE_CALL_TIMEOUT);
                }
            })
            .setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {
                    removeDialog(DIALOG_ID_SCHEDULE_CALL_TIMEOUT);
                }
            });
            dialog = builder.create();
            break;
        default:
            break;
        }
        if (dialog != null && args != null) {
            // Built from its Bundle: dismissed with Back, it is removed so the next one is rebuilt.
            final int builtId = id;
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface cancelled) {
                    removeDialog(builtId);
                }
            });
        }
        return dialog;
    }  

    /**
     * scheduleTime is in epoch seconds, repeat and notify are spinner positions, and greetingName
     * may be null, as the Schedule button passes it.
     */
    protected void scheduleCall (long scheduleTime, int repeat, int notify, String greetingName) {
        // Only when online and a location has been reported
        if (NetworkConnectivityManager.isOnline(this) 
        		&& mStateManager.getLastLocationReportTime() > 0) { 

            // numbers keeps participant order, with each phone number formatted as E.164 by
            // DeviceUtil.
            String [] numbers = new String [mParticipants.size()];
            int i=0;
            for(CallContactRecord participant : mParticipants){
                numbers[i++] = DeviceUtil.getFullPhoneNumberWithCountryCode(
                        ActivityScheduleCall.this, participant.getPhoneNumber(), 
                        Constant.PhoneNumber.Format.E164);
            }
            // The voice language comes from the reported phone country ISO region code, not from
            // the participants.
            String greetingLanguage = DeviceUtil.getVoiceLanguageFromCountryIsoCode(
                    mStateManager.getReportedPhoneCountryIsoRegionCode());
            
        	// The location goes out as the last reported latitude and longitude, each turned into
        	// a string with Float.toString.
        	mWebApiRequest.scheduleCrowdCall(IdFactory.getDeviceUuid(this), 
                    numbers, 
                    Float.toString(mStateManager.getLastLocationLatitude()), 
                    Float.toString(mStateManager.getLastLocationLongitude()), 
        	        greetingLanguage, scheduleTime, repeat, notify, mTopicName, greetingName);
            // The progress dialog stays until a response, an error callback, the timeout or
            // onPause removes it.
            showDialog(DIALOG_ID_PROGRESS_SCHEDULE_CALL);
            
            //Set timeout for this request
            // When the timeout is over, show popup
            final int ALARM_TIMEOUT = 20*1000; // 20 seconds
            // Cancelling any pending timeout first keeps at most one alive. A second request
            // restarts the 20 seconds instead of stacking two timeout dialogs.
            if (mTimeoutRunnable != null) {
                mHandler.removeCallbacks(mTimeoutRunnable);
            }
            mTimeoutRunnable = new Runnable(){
                @Override
                public void run(){
                	try{
		                // Any exception from removing or showing the dialogs is caught and logged,
		                // so it does not escape the handler callback.
		                removeDialog(DIALOG_ID_PROGRESS_SCHEDULE_CALL);
		                showDialog(DIALOG_ID_SCHEDULE_CALL_TIMEOUT);
		                Log.e("CrowdCall", this.getClass().getSimpleName() + " Schedule CrowdCall timeout"); 
                	}
                	catch(Exception e){
                		Log.e("CrowdCall", this.getClass().getSimpleName() + " Fixed the dismissDialog crash! This really should have been handled by Android platform.");
                	}
                }
            };
            // If no response arrives within 20 seconds, the progress dialog is replaced by the
            // timeout dialog. A reply to the schedule request, or a failed request, cancels this
            // runnable first.
            mHandler.postDelayed(mTimeoutRunnable, ALARM_TIMEOUT);
        } else {
            // Being offline takes precedence over a missing location: when both apply, only the
            // network dialog shows.
            if( !NetworkConnectivityManager.isOnline(this) ) {
                showDialog(DIALOG_ID_NETWORK_DISCONNECTED);
            } else if ( mStateManager.getLastLocationReportTime() == 0 ){
            	showDialog(DIALOG_ID_REQUEST_LOCATION);
            }
        }                	
    }
  
    /* Utility functions */ 
    private static String pad(int c) {
        // Zero-pads to two digits: 7 becomes "07" and 12 stays "12".
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
  
    /**
     * Builds text such as "A, B, C and 2 others". Contacts with a display name fill the slots
     * first, up to the cap, and phone numbers of unnamed contacts fill any slots left over.
     */
    private String getCalleeSummaryString( ArrayList<CallContactRecord> contacts ){
        if(contacts==null){
            return "";
        }
        
        String summary = ""; 
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> numbers = new ArrayList<String> ();
        
        // Worked example with a cap of three: for contacts A, an unnamed one, B, C and D, the loop
        // adds A, sets the number aside, adds B and C, and stops at three names. The result is "A,
        // B, C and 2 others".
        for(CallContactRecord contact : contacts){
            String name = 
                contact.getDisplayName(application.getStateManager().getContactNameDisplayFormat());
            if(name.length()>0){
                names.add(name);
            } else {
                numbers.add(contact.getPhoneNumber());
            }
            
            // Stopping early leaves later numbers uncollected, which does not matter because no
            // slot remains for them.
            if(names.size()==Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
                break;
            }
        }

        // If not enough names in phone, fill names with numbers
        if(names.size()<Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
            for(String number: numbers){
                names.add(number);
                if(names.size()==Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
                    break;
                }
            }
        }
        
        // Display names
        if(names.size()==0){
            summary += "None";
        } else if ( names.size()==1 ) {
            summary += names.get(0);
        } else if( names.size()<=Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT ){
            summary += names.get(0);
            for(int i=1; i<names.size(); i++) {
                summary += ", " + names.get(i);
            }
        } 

        // if there are more callees than names shown
        if( contacts.size()>names.size() ){
            summary += " and " + (contacts.size()-names.size()) + " others"; 
        }
        return summary;
    }
    
	/**
	 * Only swaps visibility. The keyboard itself comes up because the topic field has focus.
	 */
	private void showKeyboardAndHideBottomBar(){
		mLayoutBottomBar.setVisibility(View.GONE);
        mButtonEditTopicOk.setVisibility(View.VISIBLE);
	}
	
	private void hideKeyboardAndShowBottomBar(){
        mLayoutBottomBar.setVisibility(View.VISIBLE);
        mButtonEditTopicOk.setVisibility(View.GONE);
        // Force hide soft keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the topic field's window token to close the keyboard opened for it, with no flags.
        imm.hideSoftInputFromWindow(mEditTopic.getWindowToken(), 0);	
	}

	/*******************************************
	 * WebAPI and Handlers
	 */

    // Event handler for the response of main program WebAPI
    private class ScheduleWebAPIResponseListener implements IWebAPIResponseListener {

        Activity context;
        
        public ScheduleWebAPIResponseListener( Activity context){
            this.context = context;
        }
        
        @Override
        public void processWebApiResponse(int requestId, HashMap<String, String> args, String response) throws Exception{
            //Handle different responses based on RequestId
            switch(requestId){
            case WebAPI.CROWDCALL_SCHEDULE:
                // The timeout is cancelled before anything else, so it cannot show the timeout
                // dialog over the result.
                if (mTimeoutRunnable != null) {
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    mTimeoutRunnable = null;
                }
                removeDialog(DIALOG_ID_PROGRESS_SCHEDULE_CALL);
                try {
                    JSONObject jresponse = new JSONObject(response);
                    // Only a JSON object with a status of 300 counts as success. Any other status
                    // or a missing status gives the generic failure dialog. An unparseable body,
                    // or a success without alerttitle or alertmessage, reaches the same dialog
                    // through the catch.
                    if(jresponse.has("status") && 300 == jresponse.getInt("status")){  
		        		Bundle b = new Bundle();
		        		b.putString("alertTitle", jresponse.getString("alerttitle"));
		        		b.putString("alertMessage", jresponse.getString("alertmessage"));
                        showDialog(DIALOG_ID_SCHEDULE_CALL_SUCCEED, b);
		        	} 
		        	else { 
		        		Bundle b = new Bundle();
		        		b.putBoolean("hasServerMessage", false);
		        		showDialog(DIALOG_ID_SCHEDULE_CALL_FAILED, b);
		        	}
                } catch(Exception e) {
                	// Unparseable or incomplete response
                	Bundle b = new Bundle();
            		b.putBoolean("hasServerMessage", false);
                    showDialog(DIALOG_ID_SCHEDULE_CALL_FAILED, b);
                } 
                break;
            default:
                break;
            }
        }

        @Override
        public void processWebApiErrorResponse(int requestId, HashMap<String, String> args){
            Log.e("CrowdCall", this.getClass().getSimpleName() + " Error scheduling crowdcall");
            if (mTimeoutRunnable != null) {
                mHandler.removeCallbacks(mTimeoutRunnable);
                mTimeoutRunnable = null;
            }
            removeDialog(DIALOG_ID_PROGRESS_SCHEDULE_CALL);
            Bundle b = new Bundle();
            b.putBoolean("hasServerMessage", false);
            showDialog(DIALOG_ID_SCHEDULE_CALL_FAILED, b);
        }
    }

    /**
     * Keeps only the position, as mRepeatOption. The same position also indexes
     * repeatOptionValues, so that array must be at least as long as the items.
     */
    private class RepeatSpinnerListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
           // Get selected Item
           String item = parent.getItemAtPosition(position).toString();
           String value = repeatOptionValues[position];
           mRepeatOption = position;
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
        }

    }
    
    /**
     * Keeps only the position, as mNotifyOption. The same position also indexes
     * notifyOptionValues, so that array must be at least as long as the items.
     */
    private class NotifySpinnerListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
           // Get selected Item
           String item = parent.getItemAtPosition(position).toString();
           String value = notifyOptionValues[position];
           mNotifyOption = position;
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
        }

    }
}
