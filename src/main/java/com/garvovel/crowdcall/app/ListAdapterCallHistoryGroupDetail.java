/*
 * Fills each row of a call-history group's member list from a cursor of contact records. newView
 * inflates the row layout and bindView reads the name parts, source type and phone number at the
 * cursor's current position. The name is built in the application's stored display format, and the
 * number is expanded with its country code for display.
 */
package com.garvovel.crowdcall.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.vo.CallContactRecord;
import com.garvovel.crowdcall.app.util.DeviceUtil;

public class ListAdapterCallHistoryGroupDetail extends CursorAdapter {
	private Activity activity;
	LayoutInflater inflater;
	MainApplication application;
	
	private Cursor cur;
	
	public ListAdapterCallHistoryGroupDetail(Context context, Cursor c) {
		super(context, c);

		cur = c;
		// The context must be an Activity whose application is a MainApplication, since both casts
		// fail otherwise.
		activity = (Activity) context;
		inflater = LayoutInflater.from(context);

		application = (MainApplication) activity.getApplication();
	}



	public void bindView(View view, Context context, Cursor _cursor)
	{
		String firstName = _cursor.getString(_cursor.getColumnIndex("firstname"));
		String lastName = _cursor.getString(_cursor.getColumnIndex("lastname"));
		String middleName = _cursor.getString(_cursor.getColumnIndex("middlename"));
		String fullName = _cursor.getString(_cursor.getColumnIndex("fullname"));
		
		String name = CallContactRecord.getDisplayName(application.getStateManager().getContactNameDisplayFormat(), firstName, lastName, middleName, fullName);
		
		TextView txtName = (TextView) view.findViewById(R.id.txt_name);
		TextView txtNumber = (TextView) view.findViewById(R.id.txt_number);
				
		int sourceType = _cursor.getInt(_cursor.getColumnIndex("sourceType"));
		
		application = (MainApplication) activity.getApplication();
		
		// The stored number is expanded with the country code in display format before it is shown
		// in either layout.
		String phoneNumber = DeviceUtil.getFullPhoneNumberWithCountryCode(activity,
				_cursor.getString(_cursor.getColumnIndex("phoneNumber")), 
				Constant.PhoneNumber.Format.DISPLAY);			
		
		// Manual entries show only the number in the name view and hide the second line;
		// address-book entries do the same when the name is null or empty. Other source values set
		// neither view.
		if(sourceType == Constant.CallContactRecordSource.PHONE_NUMBER_MANUAL){
			txtName.setText(phoneNumber);
			txtNumber.setVisibility(View.GONE);
		}else if(sourceType == Constant.CallContactRecordSource.NATIVE_ADDRESS_BOOK){
			if(name != null && name.length() > 0){
				txtName.setText(name);
				txtNumber.setText(phoneNumber);
				txtNumber.setVisibility(View.VISIBLE);
			}else{
				txtName.setText(phoneNumber);
				txtNumber.setVisibility(View.GONE);
			}
		}
		
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return inflater.inflate(R.layout.list_row_callhistory_group_detail, parent, false);
	}


}
