/*
 * Binds each callee record of a call in progress to a list row showing the contact name, a
 * region-aware formatted phone number and, for numbers from another region, that country and its
 * current local time. Rows are inflated once with a ViewHolder, and their listeners are attached
 * then. Each bind stores the record id in the tags of the two edit buttons, so a recycled row acts
 * on the record it now shows. Tapping a row puts it into inline edit mode through
 * editingCallContactId and editingNumber, which getView reads on every rebind. The OK and remove
 * buttons end that mode and pass the change to the host FragmentCall, whose bottom bar is hidden
 * while a row edits and shown again afterwards.
 */
package com.garvovel.crowdcall.app;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.vo.CallContactRecord;
import com.garvovel.crowdcall.app.core.vo.CallContactRecordSet;
import com.garvovel.crowdcall.app.util.DeviceUtil;
import com.garvovel.crowdcall.app.util.TimeUtil;

import java.util.Locale;
import java.util.TimeZone;

public class ListAdapterCallee extends ArrayAdapter<CallContactRecord> {
	
	
	public Activity context;
	public LayoutInflater inflater;
	public FragmentCall hostFragment;
	/**
	 * Backing record set; the count, the items, each bind and the button handlers all read it
	 * directly, so records changed through the host fragment appear after notifyDataSetChanged.
	 */
	CallContactRecordSet callees;
	/**
	 * Id of the row in inline edit mode, or -1 when no row is editing; only one row can edit at a
	 * time because a row tap is ignored unless this is -1.
	 */
	long editingCallContactId;
	/**
	 * Text currently in the edit box, kept in step by the TextWatcher so that rebinding the
	 * editing row restores what the user typed rather than the stored number.
	 */
	String editingNumber;
	/**
	 * Parallel to timeZoneNameList: the ISO region code at index i here owns the time zone names
	 * at index i there.
	 */
	private String[] timeZoneCountryIsoList;
	/**
	 * Each entry holds one or more time zone ids separated by ';', split apart in getDisplayTime.
	 */
	private String[] timeZoneNameList;
	
	
	
	public ListAdapterCallee(Activity context,  FragmentCall host, CallContactRecordSet callees){
		super (context, R.id.txt_name, callees.getRecordArrayList());
		this.context = context;
		this.callees = callees;
		this.hostFragment = host;
		this.editingCallContactId = -1;
		
		this.timeZoneCountryIsoList = context.getResources().getStringArray(R.array.country_timezone_available_iso);
		this.timeZoneNameList = context.getResources().getStringArray(R.array.country_timezones);
		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
	}
	
    @Override
    public int getCount() {
        // Reads the size from callees on every call, matching the list that getView indexes by
        // position.
        return callees.getRecordArrayList().size();
    }
 
    @Override
    public CallContactRecord getItem(int position) {
        return callees.getRecordArrayList().get(position);
    }
 
    @Override
    public long getItemId(int position) {
        return 0;
    }
 
    // Holder for the list items.
    public static class ViewHolder{
        TextView txtName;
        TextView txtNumber;
        LinearLayout layoutSecondary;
        TextView txtCountry;
        TextView txtTime;
        RelativeLayout layoutEdit;
        LinearLayout layoutDisplay;
        EditText editNumber;
        ImageButton btnNumberRemove;
        ImageButton btnNumberOk;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        final ViewHolder holder;
        final CallContactRecord currentItem = callees.getRecordArrayList().get(position);
        MainApplication app = (MainApplication)context.getApplication();
        
        // A new row is inflated, looked up and wired once; a recycled row reuses its ViewHolder
        // from the view's tag.
        if(convertView==null){
            holder = new ViewHolder();
            // The listeners below are attached once per inflated view and find the current record
            // through the button tags set on every bind.
            convertView = inflater.inflate(R.layout.list_row_callee, parent, false);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.txtNumber = (TextView) convertView.findViewById(R.id.txt_number);
            holder.layoutSecondary= (LinearLayout)convertView.findViewById(R.id.layout_secondary);
            holder.txtCountry= (TextView)convertView.findViewById(R.id.txt_country);
            holder.txtTime= (TextView)convertView.findViewById(R.id.txt_time);
            holder.layoutEdit = (RelativeLayout)convertView.findViewById(R.id.layout_edit_phone_number);
            holder.layoutDisplay = (LinearLayout)convertView.findViewById(R.id.layout_display_phone_number);
            holder.editNumber = (EditText)convertView.findViewById(R.id.edit_phone_number);
            holder.editNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                	// Mirrors every keystroke into editingNumber; the setText in the editing
                	// branch of getView also fires this, which leaves the value unchanged.
                	editingNumber = holder.editNumber.getText().toString();
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            holder.btnNumberRemove =  (ImageButton)convertView.findViewById(R.id.button_edit_number_remove);
            holder.btnNumberRemove.setFocusable(true);
            holder.btnNumberRemove.setClickable(true);
            holder.btnNumberRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Long tagId = (Long)v.getTag();
					// Removes the record through the host and then clears edit mode with
					// resetEditingCallContact, which leaves the bottom bar alone, so the bar is
					// shown explicitly below.
					hostFragment.removePersonRecordInProgress(tagId);
					resetEditingCallContact();
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(holder.editNumber.getWindowToken(), 0);
					hostFragment.showBottomBar();
				}
            });
            holder.btnNumberOk =  (ImageButton)convertView.findViewById(R.id.button_edit_number_ok);
            holder.btnNumberOk.setFocusable(true);
            holder.btnNumberOk.setClickable(true);
            holder.btnNumberOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Long tagId = (Long)v.getTag();
					String newNumber = holder.editNumber.getText().toString();
			        // A number that fails validation as typed but passes once '+' is put in front,
			        // such as a full international number typed without its plus, is saved with
			        // the '+'; anything else is saved exactly as typed.
			        if(!DeviceUtil.isValidPhoneNumber(context, newNumber)){
						if (DeviceUtil.isValidInternationalNumberFormatAfterAddPlus(context, newNumber)){
							newNumber = "+"+newNumber;
						}
					}
					// Skips the update if the record is no longer in the set, but still leaves
					// edit mode below.
					if(callees.getCallContactRecord(tagId)!=null){
						hostFragment.updateInProgressGroupCalleePhoneNumber(tagId, newNumber);
					}
					// The tag id equals editingCallContactId here, so the toggle clears edit mode
					// and empties editingNumber; notifyDataSetChanged then redraws the row in
					// display mode.
					toggleEditingCallContactId(tagId);
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(holder.editNumber.getWindowToken(), 0);
					hostFragment.showBottomBar(); 
					notifyDataSetChanged();
				}
            });
            convertView.setTag(holder);
            convertView.setClickable(true);
            convertView.setFocusable(true);
            convertView.setBackgroundResource(R.drawable.list_row_color);
            convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rows ignore taps while any row is editing; the first tap opens this row's
					// editor, taking its record id from the remove button's tag set on the latest
					// bind.
					if(editingCallContactId==-1){
						ViewHolder tempHolder = (ViewHolder)v.getTag();
						toggleEditingCallContactId((Long)tempHolder.btnNumberRemove.getTag());
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(holder.editNumber.getWindowToken(), 0);
						notifyDataSetChanged();
					}
				}
            });
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        
        // Refreshed on every bind so the listeners attached at inflation act on this row's current
        // record after recycling.
        holder.btnNumberRemove.setTag(new Long(currentItem.getId()));
        holder.btnNumberOk.setTag(new Long(currentItem.getId()));
        
        // Manual entries have no name line; address-book entries show the name in the user's
        // chosen format and hide the line when that name is empty.
        if(currentItem.getSourceType()==Constant.CallContactRecordSource.PHONE_NUMBER_MANUAL){
        	holder.txtName.setVisibility(View.GONE);
        }else if(currentItem.getSourceType()==Constant.CallContactRecordSource.NATIVE_ADDRESS_BOOK){
        	String name = currentItem.getDisplayName(app.getStateManager().getContactNameDisplayFormat());
        	if(name!=null && name.length()>0){
	        	holder.txtName.setText(name);
	        	holder.txtName.setVisibility(View.VISIBLE);
	        }else{
	        	holder.txtName.setVisibility(View.GONE);
	        }
        }
        
        // The number is parsed against the user's reported region so a local number without a
        // country code still parses; a parse failure leaves numberProto null and falls to the
        // invalid branch.
        String myDefaultRegion = app.getStateManager().getReportedPhoneCountryIsoRegionCode();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto = null;
        try {
			numberProto = phoneUtil.parse(currentItem.getPhoneNumber(), myDefaultRegion);
		} catch (NumberParseException e) {
		}
        if(numberProto!=null && phoneUtil.isValidNumber(numberProto)){
	        // Three display cases: a number valid for the user's own region gets national format
	        // and no secondary line; one from a known other region gets international format plus
	        // its country name and local time; one whose region comes back as the unknown code
	        // gets international format labelled international.
	        if(phoneUtil.isValidNumberForRegion(numberProto, myDefaultRegion)){
	        	String displayNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
	        	holder.txtNumber.setText(displayNumber);
	        	holder.layoutSecondary.setVisibility(View.GONE);
	        }else{
	        	String numberCountryIso = phoneUtil.getRegionCodeForNumber(numberProto);
	        	if(numberCountryIso!=null && !numberCountryIso.equals(Constant.COUNTRY_ISO_REGION_CODE_UNKNOWN)){
		        	String displayNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		            String displayTime = getDisplayTime(numberCountryIso);
		            // The country name is built in English from the region code, whatever the
		            // device language.
		            String displayCountry = new Locale("en", numberCountryIso).getDisplayCountry();
		            
		            holder.txtNumber.setText(displayNumber);
		            holder.txtCountry.setText(displayCountry);
		            holder.txtTime.setText(displayTime);
		            holder.txtCountry.setTextColor(context.getResources().getColor(R.color.text_grey_default));
					holder.layoutSecondary.setVisibility(View.VISIBLE);
	        	}else{
		        	String displayNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		            holder.txtNumber.setText(displayNumber);
		            holder.txtCountry.setText(R.string.international);
		            holder.txtCountry.setTextColor(context.getResources().getColor(R.color.text_grey_default));
					holder.layoutSecondary.setVisibility(View.VISIBLE);
	        	}
			}
        }else{
        	// Unparseable or invalid numbers are shown as stored, with a red invalid-number label.
        	String displayNumber =  currentItem.getPhoneNumber();
            holder.txtNumber.setText(displayNumber);
            holder.txtCountry.setText(R.string.invalid_number);
            holder.txtCountry.setTextColor(context.getResources().getColor(R.color.text_red));
			holder.layoutSecondary.setVisibility(View.VISIBLE);
        }
        
        // The editing row swaps to the edit layout, restores editingNumber and puts the cursor at
        // its end; other rows hide the edit layout with INVISIBLE, which keeps its space reserved.
        if(editingCallContactId == currentItem.getId()){
        	holder.layoutDisplay.setVisibility(View.GONE);
        	holder.layoutEdit.setVisibility(View.VISIBLE);
        	holder.editNumber.requestFocus();
            holder.editNumber.setText(editingNumber);
            holder.editNumber.setSelection(holder.editNumber.getText().length());
        	
        }else{
        	holder.layoutDisplay.setVisibility(View.VISIBLE);
        	holder.layoutEdit.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
    
    /**
     * Called with the current editing id it leaves edit mode; with any other id it enters edit
     * mode for that record, seeding editingNumber with its number expanded to raw form with
     * country code, so that record must exist in callees. Afterwards a positive editing id hides
     * the host's bottom bar and -1 shows it.
     */
    public void toggleEditingCallContactId(long callContactId){
    	if(editingCallContactId==callContactId){
    		editingCallContactId  = -1;
    		editingNumber = "";
    	}else{
    		editingCallContactId = callContactId;
    		editingNumber = DeviceUtil.getFullPhoneNumberWithCountryCode(
    				context, callees.getCallContactRecord(callContactId).getPhoneNumber(), Constant.PhoneNumber.Format.RAW );
    	}
    	if(editingCallContactId > 0 ){
    		hostFragment.hideBottomBar();
    	}else{
    		hostFragment.showBottomBar();
    	}
    }
    
    /**
     * Leaves edit mode without touching the host's bottom bar, unlike toggleEditingCallContactId.
     */
    public void resetEditingCallContact(){
		editingCallContactId = -1;
		editingNumber = "";
    }
    
    /**
     * Finds the region by case-insensitive linear search in timeZoneCountryIsoList, then formats
     * the current time in each zone listed at the same index of timeZoneNameList, joined with " /
     * ". An entry holding two zone ids gives "time1 / time2"; a region not in the list gives an
     * empty string.
     */
    private String getDisplayTime(String isoRegionCode){
		String retString = "";
		int index = 0;
		while(index<timeZoneCountryIsoList.length && !timeZoneCountryIsoList[index].equalsIgnoreCase(isoRegionCode)){
			index++;
		}
		if(index<timeZoneCountryIsoList.length){
			String[] timeZoneNames = timeZoneNameList[index].split("[;]");
			for(int i=0; i<timeZoneNames.length;i++){				
				TimeZone timezone = TimeZone.getTimeZone(timeZoneNames[i]);
				if(i>0){
					retString+=" / ";
				}
				retString = retString + TimeUtil.getCurrentDisplayTime(timezone);
			}
		}
    	return retString;
	}
    
}
