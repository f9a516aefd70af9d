/*
 * Adapts a list of call reservations to rows showing topic, scheduled time and a short callee
 * summary. The adapter keeps its own reference to the list, and getCount, getItem and getView all
 * read that field rather than the list passed to ArrayAdapter, so setReservationList changes what
 * the rows show. getView reuses recycled rows through a ViewHolder tag, so each row's child views
 * are looked up only once.
 */
package com.garvovel.crowdcall.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.vo.CrowdCallReservation;
import com.garvovel.crowdcall.app.core.vo.SimpleNameNumberPair;
import com.garvovel.crowdcall.app.util.TimeUtil;

import java.util.ArrayList;

public class ListAdapterCallReservation  extends ArrayAdapter<CrowdCallReservation> {
	public Activity context;
	ArrayList<CrowdCallReservation> reservationList;
	public LayoutInflater inflater;
	
	/**
	 * Caches a row's child views; attached as the row's tag when the row is first inflated.
	 */
	public static class ViewHolder {
		TextView txtTopic;
		TextView txtScheduleTime;
		TextView txtCallees;
		ImageView imgViewLogo;
	}
	
	public ListAdapterCallReservation(Activity context, ArrayList<CrowdCallReservation> reservationList){
		super(context, R.layout.list_row_reservation, reservationList );
		this.context = context;
		this.reservationList = reservationList;
		this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}
	
	
	//call this whenever item array is updated from fragment.
	public void setReservationList(ArrayList<CrowdCallReservation> reservationList){
		// Only the field is replaced and no change notification is sent here, so the list redraws
		// only once the adapter is notified.
		this.reservationList = reservationList;
		
	}

	public int getCount(){

		return reservationList.size();
	}
	
	public CrowdCallReservation getItem(int position){
		return reservationList.get(position);
	}
	
	public long getItemId(int position){
		// Every row reports the same id, 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
			
		// A null convertView means there is no recycled row, so one is inflated and its views
		// cached; otherwise the cached holder is reused.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate( R.layout.list_row_reservation, parent, false );
			holder.txtTopic = (TextView) convertView.findViewById(R.id.txt_topic);
			holder.txtCallees = (TextView) convertView.findViewById(R.id.txt_callees);
			holder.txtScheduleTime = (TextView) convertView.findViewById(R.id.txt_schedule_time);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();			
		}
		
		CrowdCallReservation reservation = reservationList.get(position);
	
		holder.txtTopic.setText(reservation.getTopic());
		holder.txtScheduleTime.setText(TimeUtil.getDisplayTimeFullDetail(reservation.getScheduleTime()));
	
		holder.txtCallees.setText(getCalleeSummaryString(reservation.getCallees()));

		return convertView;
	}

	/**
	 * Same layout as the group summary: names first, then numbers, capped at
	 * MAX_NAMES_IN_GROUP_SUMMARY_TEXT, plus a count of the rest. With a limit of 3 and callees
	 * Ann, then two unnamed numbers n1 and n2, Ann fills the name list, the numbers are appended,
	 * and the result is "Ann, n1, n2" with no others suffix. An empty list gives "None".
	 */
	private String getCalleeSummaryString(ArrayList<SimpleNameNumberPair> calleeList){
		
		String calleeString = "";
		
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<String> numberList = new ArrayList<String>();
		for (SimpleNameNumberPair callee : calleeList) {
			String displayName = callee.getName();
			// A null or empty name moves the callee's number to the fallback list.
			if(displayName != null && displayName.length() > 0){
				nameList.add(displayName);
			}else{
				numberList.add(callee.getNumber());
			}
			// Stopping here leaves later callees unlisted; the others suffix still counts them.
			if(nameList.size() == Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
				break;
			}
		}
		//fill remain vacant with numberOnly's info
		if(nameList.size() < Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
			for (String strNumber : numberList) {
				nameList.add(strNumber);
				if(nameList.size() == Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
					break;
				}
			}
		}
	
		if(nameList.size() == 0)
			calleeString += "None";
		else if(nameList.size() == 1)
			calleeString += nameList.get(0);
		else if(nameList.size() <= Constant.Group.MAX_NAMES_IN_GROUP_SUMMARY_TEXT){
			calleeString += nameList.get(0);
			for(int i = 1; i < nameList.size(); i++) 
				calleeString += ", " + nameList.get(i);
		}
	
		// Others is total callees minus shown entries, so numbers skipped by the cap are counted
		// too.
		if(calleeList.size() > nameList.size())
			calleeString += " and " + (calleeList.size() - nameList.size()) + " others";
	
		
		return calleeString;
	}
	
}
