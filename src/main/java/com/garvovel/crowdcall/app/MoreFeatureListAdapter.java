/*
 * Gives a ListView one row per label string, reusing recycled rows through a ViewHolder kept in
 * each row's tag. The array is held as passed in. getItem and getView index into that array in the
 * same order.
 */
package com.garvovel.crowdcall.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MoreFeatureListAdapter extends BaseAdapter {
	
	/**
	 * Kept as the row's tag so a recycled row can skip findViewById.
	 */
	private class ViewHolder {
		TextView txtRowFirstLine;
	}
	
	Activity context;
	String[] mMoreFeatures;

	public MoreFeatureListAdapter(Activity context, String[] moreFeatures) {
		super();
		this.context = context;
		this.mMoreFeatures = moreFeatures;
	}
	
	@Override
	public int getCount() {
		return mMoreFeatures.length;
	}

	@Override
	public String getItem(int position) {
		// A position past the end returns the last label; with five labels, position 7 gives index
		// 4.
		if( position > (mMoreFeatures.length - 1) )
			return mMoreFeatures[mMoreFeatures.length - 1];
		return mMoreFeatures[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers tell rows apart by position only.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		
		ViewHolder holder;
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_more_feature, null);
            
            holder = new ViewHolder();
            holder.txtRowFirstLine = (TextView) convertView.findViewById(R.id.txtFeatureName);
            
            convertView.setTag(holder);
        } 
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Unlike getItem, this indexes the array with no clamping.
        holder.txtRowFirstLine.setText( mMoreFeatures[position] );
        
		return convertView;
	}	
}
