/*
 * Shows recharge amounts in a grid with at most one selected: the selected cell has a check icon
 * and green background, the others stay white. selectItem rebuilds the checked list with one flag
 * per fee, true only at the chosen position. clearSelection empties that list. Both call
 * notifyDataSetChanged, so getView redraws every cell from the list.
 */
package com.bs.flt.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bs.flt.R;

import java.util.ArrayList;
import java.util.List;

public class FeeAdapter extends BaseAdapter {

	private List<String> fees;
	private Activity activity;
	/**
	 * Either empty, meaning no selection, or one flag per fee as built by selectItem; it holds one
	 * entry per fee only while the fee list keeps the size it had at that call.
	 */
	private List<Boolean> checked;

	public FeeAdapter(List<String> items, Activity activity) {

		this.fees = items;
		this.activity = activity;
		
		this.checked = new ArrayList<Boolean>();
	}

	@Override
	public int getCount() {
		return fees.size();
	}

	@Override
	public Object getItem(int position) {
		return fees.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		FeeHolder holder = null;

		if (view == null) {
			holder = new FeeHolder();

			view = LayoutInflater.from(activity).inflate(R.layout.gridview_item_fee, null);
			holder.feeText = (TextView) view.findViewById(R.id.ic_recharge_fee);
			holder.checkIcon = (ImageView) view.findViewById(R.id.ic_recharge_check);

			view.setTag(holder);
		} else {
			holder = (FeeHolder) view.getTag();
		}

		String fee = fees.get(position);
		holder.feeText.setText(String.format("%s元", fee));
		// The fee text view carries its row position in its tag.
		holder.feeText.setTag(position);
		
		// an empty selection list means nothing is selected
		if(checked.size() != 0){
			if(checked.get(position)){
				holder.checkIcon.setVisibility(View.VISIBLE);
				holder.feeText.setBackgroundResource(R.drawable.bg_btn_green);
			}else{
				holder.checkIcon.setVisibility(View.GONE);
				holder.feeText.setBackgroundResource(R.drawable.bg_btn_white);
			}
		}else{
			holder.checkIcon.setVisibility(View.GONE);
			holder.feeText.setBackgroundResource(R.drawable.bg_btn_white);
		}
		return view;
	}
	
	/**
	 * Example with three fees and position 1: the flags become false, true, false. A position
	 * outside 0 to getCount()-1 sets every flag false, which draws like no selection but keeps the
	 * list non-empty.
	 */
	public void selectItem(int position){
		checked.clear();
		for(int i=0; i<getCount(); i++){
			if(i==position){
				checked.add(true);
			}else{
				checked.add(false);
			}
		}
		notifyDataSetChanged();
	}
	
	public void clearSelection(){
		checked.clear();
		notifyDataSetChanged();
	}
	
	class FeeHolder{
		
		TextView feeText;
		ImageView checkIcon;
	}
}
