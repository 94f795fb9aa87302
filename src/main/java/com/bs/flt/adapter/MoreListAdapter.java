/*
 * Builds the rows of a menu list, each a single text view that shows a title with an icon to its
 * left. Icons are loaded from the activity's resources using the resource id that each MenuItem
 * carries, and row layouts are reused through a holder kept in the tag.
 */
package com.bs.flt.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.bill.MenuItem;

import java.util.List;

public class MoreListAdapter extends BaseAdapter {

	private Activity 			activity;
	private List<MenuItem> 		items;
	
	public MoreListAdapter(Activity activity, List<MenuItem> items) {
		this.activity = activity;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MoreListHolder holder;
		if (convertView == null) {
			holder = new MoreListHolder();
			convertView = LayoutInflater.from(this.activity).inflate(R.layout.listview_item_more, null);

			holder.infoView = (TextView) convertView.findViewById(R.id.more_list_item_info);
			convertView.setTag(holder);
		} else {
			holder = (MoreListHolder) convertView.getTag();
		}

		MenuItem menuItem = items.get(position);
		holder.infoView.setText(menuItem.getTitle());
		// Resources.getDrawable throws Resources.NotFoundException if the item's id does not name
		// a drawable.
		Drawable icon= this.activity.getResources().getDrawable(menuItem.getIconRes());
		// setCompoundDrawables uses the bounds the drawable already has, so they are set first to
		// its minimum size; an icon whose minimum size is 48 by 48 gets the bounds 0, 0, 48, 48.
		icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
		holder.infoView.setCompoundDrawables(icon, null, null, null);
		
		return convertView;
	}

	class MoreListHolder {
		
		TextView 		infoView;
	}
}
