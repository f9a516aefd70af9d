/*
 * Fills the rows of a favorite group's member list from a database cursor: newView inflates an
 * empty row, and bindView writes the name and number from the cursor's current row and wires the
 * delete button. The name is built from the first, middle, last and full name columns in the
 * user's chosen display format, and the number is expanded with its country code for display.
 * Manual entries, and address-book entries without a name, show the number on the name line and
 * hide the second line. Delete passes the row's _id to the host activity, which must be an
 * ActivityFavoriteGroupDetail.
 */
package com.garvovel.crowdcall.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.vo.CallContactRecord;
import com.garvovel.crowdcall.app.util.DeviceUtil;

public class ListAdapterFavoriteGroupDetail extends CursorAdapter{

	 LayoutInflater inflater;
	 private Cursor cur;
	 private Activity activity;
	 MainApplication application;
	 
     public ListAdapterFavoriteGroupDetail(Context context, Cursor c) {
          super(context,c);
          this.cur = c;
          this.activity = (Activity)context;
          inflater = LayoutInflater.from(context); 
          application = (MainApplication)activity.getApplication();
     }

     @Override
     public void bindView(View view, Context context, Cursor c) {
    	 
  	  	 String firstname = c.getString(c.getColumnIndex("firstname"));
	   	 String lastname  = c.getString(c.getColumnIndex("lastname"));
	   	 String middlename = c.getString(c.getColumnIndex("middlename"));
	     String fullname = c.getString(c.getColumnIndex("fullname"));
	     String name = CallContactRecord.getDisplayName(application.getStateManager().getContactNameDisplayFormat(), 
	    		 firstname, lastname, middlename, fullname);
         TextView txtName = (TextView) view.findViewById(R.id.txt_name);
         TextView txtNumber = (TextView) view.findViewById(R.id.txt_number);
         int source = c.getInt(c.getColumnIndex("sourceType"));
         application = (MainApplication)activity.getApplication();
         String number = DeviceUtil.getFullPhoneNumberWithCountryCode(activity, 
        		 c.getString(c.getColumnIndex("phoneNumber")), Constant.PhoneNumber.Format.DISPLAY );
         if(source==Constant.CallContactRecordSource.PHONE_NUMBER_MANUAL){
        	 txtName.setText(number);
        	 txtNumber.setVisibility(View.GONE);
        }else if(source==Constant.CallContactRecordSource.NATIVE_ADDRESS_BOOK){
            if(name!=null && name.length()>0){
                txtName.setText(name);
             	txtNumber.setText(number);
            	txtNumber.setVisibility(View.VISIBLE);
            }else{
            	 txtName.setText(number);
            	 txtNumber.setVisibility(View.GONE);
            }
        }

        	
        ImageButton buttonDelete = (ImageButton)view.findViewById(R.id.button_delete);
        // The cursor row's _id is stored in the button tag and read back on click to choose the
        // record to delete.
        long contactId = c.getLong(c.getColumnIndex("_id"));
        buttonDelete.setTag(Long.valueOf(contactId));
        final ActivityFavoriteGroupDetail hostActivity = (ActivityFavoriteGroupDetail)activity;
        buttonDelete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Long contactId = (Long)v.getTag();
				hostActivity.deleteContactRecordFromFavoriteGroup(contactId);
			}
        });

     }
     
     
     @Override
     public View newView(Context context, Cursor cursor, ViewGroup parent) {
          // Only inflates; all per-row data is filled in by bindView, which the cursor adapter
          // calls for both new and recycled rows.
          return inflater.inflate(R.layout.list_row_favorite_group_detail, parent, false);
     }


}
