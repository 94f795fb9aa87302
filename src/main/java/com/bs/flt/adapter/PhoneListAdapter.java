/*
 * Lists phone numbers as single text rows. Strings of exactly 11 characters have their middle part
 * masked, and strings of any other length are shown unchanged.
 */
package com.bs.flt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bs.flt.R;

import java.util.List;

public class PhoneListAdapter extends BaseAdapter {

	private Context 			context;
	private List<String> 		phones;
	
	public PhoneListAdapter(final Context context, final List<String> phones) {
		this.phones = phones;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return this.phones.size();
	}

	@Override
	public Object getItem(int position) {
		return this.phones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhoneListHolder holder;
		if (convertView == null) {
			holder = new PhoneListHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.listview_item_user, null);

			holder.phoneView = (TextView) convertView.findViewById(R.id.userlist_item_phone);
			
			convertView.setTag(holder);
		} else {
			holder = (PhoneListHolder) convertView.getTag();
		}

		String phone = this.phones.get(position);
		// 11-digit numbers show with the middle four digits masked
		if (phone.length() == 11) {
			// Characters 0 to 2 and 7 to 10 are kept and 3 to 6 become four asterisks;
			// "12345678901" shows as "123****8901". The check counts characters, not digits, and a
			// null entry throws at length().
			holder.phoneView.setText(String.format("%s****%s", phone.substring(0, 3), phone.substring(7)));
		} else {
			holder.phoneView.setText(phone);
		}
		
		return convertView;
	}

	class PhoneListHolder {
		
		TextView 		phoneView;
	}
}
