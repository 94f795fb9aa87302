/*
 * Supplies list rows for a list of strings, one TextView per item, and masks 11-character values
 * as phone numbers. getView reuses recycled rows through a ViewHolder kept in the view tag and
 * rewrites the text from items on every call.
 */
package com.bs.flt.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bs.flt.base.R;

import java.util.List;

/**
 * 说明：手机号隐号处理
 */
public class MaskedStringAdapter extends BaseAdapter {
	private Context context;
	private List<String> items;
	
	public MaskedStringAdapter(Context context, List<String> items) {
		this.context = context;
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
		ViewHolder holder;
		// A null convertView means there is no recycled row, so one is inflated and its TextView
		// is stored in the tag; later reuse then skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_string, null);
			holder.contentView = (TextView) convertView.findViewById(R.id.common_item_content);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag(); 
		}
		String value = items.get(position);
		// Any 11-character value keeps its first three and last four characters, so "13812345678"
		// becomes "138****5678"; values of any other length are shown unchanged.
		if (value.length()==11) {
			holder.contentView.setText(String.format("%s****%s", value.substring(0,3),value.substring(7)));
		}else{
			holder.contentView.setText(value);
		}
		return convertView;
	}
	
	class ViewHolder{
		TextView contentView;
	}
}
