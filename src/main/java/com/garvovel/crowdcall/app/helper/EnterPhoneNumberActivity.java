/*
 * Collects the user's own phone number and calling code, checks them, and records them before
 * opening the main tabbed screen. onCreate calls setupUI, which loads a country list from a
 * properties asset. If that list holds at least one real country, a country spinner is shown;
 * otherwise a free-text code box is shown. The spinner listener and the submit handler share
 * mCountryCode and mPhoneNumber. A number that passes the checks goes to onPhoneNumberReported,
 * which logs an analytics event, starts a contact-insert service, strips a leading country code,
 * saves both values in the StateManager, opens MainTabActivity and finishes. Dialogs are built on
 * demand in onCreateDialog, keyed by the DIALOG_ID constants, and one of them sends the number
 * through WebAPI.
 */
package com.garvovel.crowdcall.app.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvovel.crowdcall.app.MainApplication;
import com.garvovel.crowdcall.app.MainTabActivity;
import com.garvovel.crowdcall.app.R;
import com.garvovel.crowdcall.app.analytics.FlurryConstant;
import com.garvovel.crowdcall.app.contact.local.LocalContactIntentService;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.StateManager;
import com.garvovel.crowdcall.app.util.DeviceUtil;
import com.garvovel.crowdcall.app.util.IdFactory;
import com.garvovel.crowdcall.app.webapi.IWebAPIResponseListener;
import com.garvovel.crowdcall.app.webapi.WebAPI;
import com.garvovel.crowdcall.app.webapi.WebAPIResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class EnterPhoneNumberActivity extends Activity {

    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog's switch.
     */
    private static final int DIALOG_ID_PROGRESS_SEND_PHONE_NUMBER = 1;
    private static final int DIALOG_ID_REGISTER_PHONE_NUMBER = 2;
    private static final int DIALOG_ID_NETWORK_DISCONNECTED = 3;
    private static final int DIALOG_ID_REGISTER_FAILED = 4;
    private static final int DIALOG_ID_COUNTRY_NOT_SUPPORTED = 5;
    private static final int DIALOG_ID_CONFIRM_NUMBER_SUBMISSTION = 6;
    
    private Button btnSubmit;
    private Button btnContactUs;
    private EditText editCountryCode;
    private EditText phoneNumberField;
    private LinearLayout mLinearLayoutDummyFocus;
    private TextView textResponseMessage;
    private Spinner spinnerCountry;
    private ArrayAdapter<String> spinnerCountryAdapter;

    /**
     * Filled by loadCountryIsoToPhoneNumberMap from the properties asset; keys are compared
     * against the upper-cased network country ISO, and values are the display strings shown in the
     * spinner.
     */
    private Properties countryIsoPhoneNumberMap;
    
    private String mDeviceId;
    private String mPhoneNumber;
    private String mCountryCode;

    MainApplication application; 
    
    protected WebAPI mWebApiRequest = null;
    private WebAPIResponseHandler mHandler = null;
    
    /**
     * True while the spinner supplies mCountryCode. It is cleared when the list has no real
     * country or the user picks the first entry; the submit handler then reads editCountryCode
     * instead.
     */
    private boolean useSpinnerForCountry;
    
    /**
     * Counts failed phone-number validations since onCreate; from the second failure on, the
     * submit-anyway dialog is shown.
     */
    private int mErrorAttempt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helper_activity_enter_phone_number);
        
        mDeviceId = IdFactory.getDeviceUuid(this);
        application = (MainApplication) getApplication();
        mErrorAttempt = 0;
        setupUI();
 
        // The handler gets the listener first and is then handed to WebAPI, so request errors from
        // this screen arrive in MyWebAPIResponseListener.
        mHandler = new WebAPIResponseHandler();
        mHandler.addResponseListener(new MyWebAPIResponseListener(this));
        mWebApiRequest  = new WebAPI(this, mHandler, Constant.CROWDCALL_BASE_URL);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Focus is moved to the dummy layout so neither text field holds focus when the screen
        // returns.
        editCountryCode.clearFocus();
        phoneNumberField.clearFocus();
        mLinearLayoutDummyFocus.requestFocus();
    }

    public void setupUI() {
        
        spinnerCountry = (Spinner)findViewById(R.id.spinnerCountry);
        editCountryCode = (EditText) findViewById(R.id.inputBoxCountryCode);
        phoneNumberField = (EditText) findViewById(R.id.phoneNumberInputBox);
        
        mLinearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayout_focus);

        List<String> countries = loadCountryIsoToPhoneNumberMap();
        // Index 0 is always the "not on list" entry, so a size above 1 means at least one real
        // country was loaded.
        if (countries.size() > 1) {
            useSpinnerForCountry = true;
            spinnerCountry.setVisibility(View.VISIBLE);
            editCountryCode.setVisibility(View.GONE);
            spinnerCountryAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, countries);
            spinnerCountryAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCountry.setAdapter(spinnerCountryAdapter);
            
            // Preselects the country reported by the mobile network. For example, "us" becomes
            // "US", and its property value is then searched for linearly in the sorted list.
            String keyCountryIso = DeviceUtil.getNetworkCountryIso(this).toUpperCase();
            String countryStr = countryIsoPhoneNumberMap.getProperty(keyCountryIso, null);
            int index = 0;
            if (countryStr != null && countryStr.length() > 0) {
                for (String country : countries) {
                    if (countryStr.equals(country)) {
                        break;
                    } else {
                        index++;
                    }
                }
                // With the list ["not on list", "A", "B"] and countryStr "B", the loop stops at
                // index 2, which is selected. If there is no match, index ends at 3, which equals
                // the size, so position 0 is selected.
                if(index < countries.size())
                    spinnerCountry.setSelection(index);
                else
                    spinnerCountry.setSelection(0);
            }
                 
            // From here on, each selection either sets mCountryCode or switches the screen to
            // manual code entry.
            spinnerCountry.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        } else {
            useSpinnerForCountry = false;
            spinnerCountry.setVisibility(View.GONE);
            editCountryCode.setVisibility(View.VISIBLE);
        }


        // Prefills the number field only when the device returns a non-empty number of its own.
        String phoneNumber = DeviceUtil.getMyPhoneNumber(this);
        if (phoneNumber != null && phoneNumber.length() > 0) {
            phoneNumberField.setText(phoneNumber);
        }

        textResponseMessage = (TextView)findViewById(R.id.textResponseMessage);
        spinnerCountry = (Spinner)findViewById(R.id.spinnerCountry);
        
        
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                textResponseMessage.setText("");
                
                // In manual mode the code is re-read on every tap, with whitespace, hyphens and
                // parentheses removed; for example, " (44) " becomes "44". In spinner mode,
                // mCountryCode keeps the value set by the selection listener.
                if(!useSpinnerForCountry)
                    mCountryCode = editCountryCode.getText().toString().trim().replaceAll("[\\s\\-()]", "");
                
                // An empty code or any non-digit character both lead to the invalid-country-code
                // warning.
                if(mCountryCode.length() != 0 && isValidCountryCode(mCountryCode)) {
                
                    if (phoneNumberField.getText() != null && phoneNumberField.getText().toString().length() > 0) {
                        // The same cleanup is applied to the number; for example, "555-123 4567"
                        // becomes "5551234567" before DeviceUtil checks it against the code.
                        mPhoneNumber = phoneNumberField.getText().toString().trim().replaceAll("[\\s\\-()]", "");

                        if (DeviceUtil.isValidPhoneNumber(mCountryCode, mPhoneNumber)) {
                            onPhoneNumberReported();
                        }
                        else {
                            // The message shows the trimmed input as typed, not the cleaned
                            // digits.
                            textResponseMessage.setText(
                                    "Invalid phone number: +" + mCountryCode + " " + 
                                    phoneNumberField.getText().toString().trim());
                            // after repeated failures, offer to submit the number anyway
                            mErrorAttempt++;
                            // The first failure only sets the message text. On the second failure
                            // the counter reaches 2 and the dialog opens, and every later failure
                            // opens it again, since nothing here resets the counter.
                            if(mErrorAttempt > 1)
                                showDialog(DIALOG_ID_CONFIRM_NUMBER_SUBMISSTION);
                        }                        
                    }
                    else {
                        textResponseMessage.setText(getResources().getString(R.string.warning_enter_invalid_phone_number));
                    }
                }
                else {    
                    textResponseMessage.setText(getResources().getString(R.string.warning_enter_invalid_country_code));
                }
            }

        });  
          
        btnContactUs = (Button) findViewById(R.id.btn_contact_us);
        // Read once when the screen is set up and appended to the email subject.
        final String deviceShortName = IdFactory.getDeviceShortName(this);
        btnContactUs.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Builds a send intent addressed to support. The type is first set to plain text
                // and later replaced by message/rfc822, so only the second type is in effect. The
                // chooser lets the user pick the app.
                final Intent _Intent = new Intent(android.content.Intent.ACTION_SEND);
                _Intent.setType("text/plain");
                _Intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@appvendor.example"});
                _Intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_phone_verify) + deviceShortName);
                _Intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.email_body_contact_us));
                _Intent.setType("message/rfc822");
                startActivity(Intent.createChooser(_Intent, getString(R.string.send_us_an_email)));
            }
            
        });

    }

    /**
     * Receives WebAPI callbacks. The success callback does nothing; the error callback logs and
     * shows a fixed message in textResponseMessage.
     */
    private class MyWebAPIResponseListener implements IWebAPIResponseListener {
            
        Activity context;
        
        public MyWebAPIResponseListener(Activity context) {
            this.context = context;
        }
            
        public void processWebApiResponse(int requestId,
                HashMap<String, String> args, String response) throws Exception {
        }

        public void processWebApiErrorResponse(int requestId, HashMap<String, String> args) {
            
            Log.e("CrowdCall", this.getClass().getSimpleName() + " Error registering the phone number");
            
            textResponseMessage.setText("There was an error to register your phone. Please contact us if the problem persists.");
        }        
    }

    private class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        /**
         * After manual mode is chosen, the spinner is hidden, so the user cannot get back to it on
         * this screen.
         */
        public void onItemSelected(AdapterView<?> parent, 
             View view, int pos, long id) {
           
            // the first entry means "country not on list": switch to manual entry
            if (pos == 0) {
                useSpinnerForCountry = false;
                spinnerCountry.setVisibility(View.GONE);
                editCountryCode.setVisibility(View.VISIBLE);
            } else {
                String countryStr = parent.getItemAtPosition(pos).toString();
                // Cuts the digits between "+" and ")"; for example, "Name (+44)" gives "44".
                mCountryCode = countryStr.substring(
                        countryStr.indexOf("+") + 1, countryStr.indexOf(")"));
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }
 
    /**
     * Returns true only if every character is a digit; an empty string also returns true.
     */
    private boolean isValidPhoneNumber(String phoneNumber) {

        for (int i = 0; i < phoneNumber.length() ; i++)
        {
            if(!Character.isDigit(phoneNumber.charAt(i)))
                return false;
        }
        return true;
    }
    
    /**
     * Same digit-only test; because an empty string passes, the submit handler checks the length
     * first.
     */
    private boolean isValidCountryCode(String countryCode) {

        for (int i = 0; i < countryCode.length() ; i++)
        {
            if(!Character.isDigit(countryCode.charAt(i)))
                return false;
        }
        return true;
    }
    
    /**
     * The Activity caches each dialog after its first creation until removeDialog is called. For
     * that reason the register dialog, whose message embeds mCountryCode and mPhoneNumber, is
     * removed on decline so the next showing rebuilds it with current values. Unknown ids return
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ID_PROGRESS_SEND_PHONE_NUMBER: {
            ProgressDialog loadingDialog = new ProgressDialog(this);
            // A cancelable, indeterminate spinner shown while the update request is in flight.
            loadingDialog.setCancelable(true);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setMessage(getResources().getString(
                    R.string.dialog_phone_number_sending));
            dialog = loadingDialog;
            break;
        }
        case DIALOG_ID_REGISTER_PHONE_NUMBER: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(getResources().getString(R.string.title_phone_number_submission));
            builder.setMessage(
                    getResources().getString(R.string.dialog_phone_number_submission1) +
                    " (+" + mCountryCode + ") " +
                    mPhoneNumber +
                    getResources().getString(R.string.dialog_phone_number_submission2))
                 .setCancelable(false)
                 .setPositiveButton(getResources().getString(R.string.agree), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         // Sends the code and the number joined with no separator; for example,
                         // "44" and "5551234567" become "445551234567". The progress dialog is
                         // shown afterwards.
                         mWebApiRequest.updatePhoneNumber(mDeviceId, mCountryCode+mPhoneNumber);
                         showDialog(DIALOG_ID_PROGRESS_SEND_PHONE_NUMBER);
                     }
                 })
                 .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         removeDialog(DIALOG_ID_REGISTER_PHONE_NUMBER);
                     }
                 });
            dialog = builder.create();
            break;
        }
        
        case DIALOG_ID_COUNTRY_NOT_SUPPORTED:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(getResources().getString(R.string.title_country_not_supported));
            builder.setMessage(getResources().getString(R.string.dialog_country_not_supported))
                 .setCancelable(false)
                 .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         // Acknowledging the unsupported-country notice closes this screen.
                         finish();
                     }
                 });
            dialog = builder.create();
            break;
        }

        case DIALOG_ID_CONFIRM_NUMBER_SUBMISSTION:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getResources().getString(R.string.title_invalid_my_number));
            builder.setMessage(getResources().getString(R.string.dialog_submit_invalid_my_phone_number))
                 .setCancelable(false)
                 .setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         // Submit skips validation and reports the number as entered;
                         // onPhoneNumberReported finishes the activity.
                         onPhoneNumberReported();
                         removeDialog(DIALOG_ID_CONFIRM_NUMBER_SUBMISSTION);
                     }
                 })
                 .setNegativeButton(getResources().getString(R.string.modify), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         removeDialog(DIALOG_ID_CONFIRM_NUMBER_SUBMISSTION);
                     }
                 });
            dialog = builder.create();
            break;
        }

        default:
            break;
        }
        return dialog;
    }
    
    
    /**
     * Reads the asset into countryIsoPhoneNumberMap, gathers every value, sorts them, and puts the
     * "not on list" string at position 0 so spinner position 0 means manual entry. If opening or
     * reading the asset throws IOException, it returns null.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<String> loadCountryIsoToPhoneNumberMap() {

        Resources r = getResources();
        AssetManager am = r.getAssets();

        InputStream is;
        try {
            is = am.open("countryisonumbermap.properties");

            countryIsoPhoneNumberMap = new Properties();
            countryIsoPhoneNumberMap.load(is);
            is.close();
            
            Set<Object> keys = countryIsoPhoneNumberMap.keySet();
            Iterator<Object> keyIterator =  keys.iterator();
            ArrayList<String> values = new ArrayList<String>();

            while (keyIterator.hasNext()) {
                String key = (String)keyIterator.next();
                values.add((String)countryIsoPhoneNumberMap.get(key));
            }

            // Sorting happens before the insert because Properties key order is unspecified.
            // Inserting afterwards keeps the sentinel first whatever its text.
            Collections.sort(values);
            values.add(0, getResources().getString(R.string.country_not_on_list));
            
            return values;
            
        } catch (IOException e) {
            System.err.println("Failed to open country iso to number map property file");
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Asks LocalContactIntentService to insert the reserved contact and returns true at once; the
     * service runs separately, and its result is not reported here.
     */
    public boolean insertGarvoVelReservedContact()
    {
        // Insert contact
        Intent i = new Intent(Intent.ACTION_SYNC, 
                null, this, LocalContactIntentService.class);
        i.putExtra(LocalContactIntentService.SERVICE_COMMAND, Constant.IntentService.CONTACT_INSERT_CROWDCALL_RESERVED_CONTACT);
        startService(i);
        
        return true;
    }
    
    /**
     * Shared end point for a validated submission and a submit-anyway confirmation.
     */
    private void onPhoneNumberReported() {
        // Flurry Stats
        application.getFlurryClient().logViewVisit(FlurryConstant.EventId.Action.Registration.SUBMIT_PHONE_NUMBER);                        
        // The contact-insert service is started before the number is normalized and stored.
        insertGarvoVelReservedContact();

        // Remove country code if phone number contains it.
        if (mCountryCode != null && mCountryCode.length() > 0 && 
            mPhoneNumber.length() > mCountryCode.length() &&
            mPhoneNumber.substring(0, mCountryCode.length()).equals(mCountryCode))
        {
            // With code "44" and number "445551234567", the prefix matches and the number becomes
            // "5551234567". Because the length test is strict, a number equal to the code alone is
            // left unchanged.
            mPhoneNumber = mPhoneNumber.substring(mCountryCode.length());
        }
        
        // Store the reported number
        StateManager stateMgr = application.getStateManager();
        // The code and the number are stored separately, the number without the code prefix.
        stateMgr.setLastReportedPhoneCountryCode(mCountryCode);
        stateMgr.setLastReportedPhoneNumber(mPhoneNumber);
        
        Intent intent = new Intent(this, MainTabActivity.class);
        startActivity(intent);
        
        // Finishing removes this screen from the back stack, so pressing back from the main tabs
        // does not return here.
        finish();  
    }

}
