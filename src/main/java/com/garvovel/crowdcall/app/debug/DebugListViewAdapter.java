/*
 * Binds a list of DebugActionItem to rows of list_row_debug, filling each row's title, description
 * and icon from the item at its position.
 */
package com.garvovel.crowdcall.app.debug;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvovel.crowdcall.app.R;

import java.util.ArrayList;

/**
 * One row per debug action: its image, title and description.
 */
public class DebugListViewAdapter extends ArrayAdapter<DebugActionItem> {

	private Activity context;

	public DebugListViewAdapter(Activity context, ArrayList<DebugActionItem> items) {
		super(context, R.layout.list_row_debug, items);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as it is, so every field is set again below; inflating with
			// attachToRoot false lets the ListView attach the row itself.
			convertView = context.getLayoutInflater().inflate(R.layout.list_row_debug, parent, false);
		}
		DebugActionItem item = getItem(position);
		((TextView) convertView.findViewById(R.id.txt_name)).setText(item.getTitle());
		((TextView) convertView.findViewById(R.id.txt_description)).setText(item.getDescription());
		((ImageView) convertView.findViewById(R.id.img_icon)).setImageResource(item.getImageResourceId());
		return convertView;
	}
}
