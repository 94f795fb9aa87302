/*
 * Binds a flat list of bill entries to list rows, where each entry's own view type picks either a
 * month header or a bill detail row. getView asks getItemViewType for the type. It then inflates
 * the matching layout and caches its holder in the view tag, or reads the holder back from a
 * recycled view. Finally it fills that holder from the same entry.
 */
package com.bs.flt.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.bill.BillItem;

import java.util.List;

/**
 * List adapter mixing two row types: month headers for item type 0 and bill rows for item type 1.
 * BillItem.getViewType() must return 0 or 1, because getViewTypeCount() reports 2 and any other
 * value leaves both holders null.
 */
public class BillListAdapter extends BaseAdapter {

	/**
	 * Held by reference, so changes to the list show only after the owner calls
	 * notifyDataSetChanged.
	 */
	private List<BillItem> bills;
	private Activity activity;
	
	public BillListAdapter(List<BillItem> bills, Activity activity) {
		this.bills = bills;
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		return bills.size();
	}

	@Override
	public Object getItem(int position) {
		return bills.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only the holder that matches this row's type is set; the other stays null and is not
		// touched below.
		BillHolder billHolder = null;
		MonthHolder monthHolder = null;
		View view = convertView;
		int billType = getItemViewType(position);
		
		// type 0: month group header, type 1: bill detail row
		if (view == null) {
			switch (billType) {
			case 0:
				monthHolder = new MonthHolder();
				view = LayoutInflater.from(activity).inflate(R.layout.listview_item_bill_group, null);
				monthHolder.month = (TextView) view.findViewById(R.id.bill_list_item_month);
				view.setTag(monthHolder);
				break;
			case 1:
				billHolder = new BillHolder();

				view = LayoutInflater.from(activity).inflate(R.layout.listview_item_bill, null);

				billHolder.week = (TextView) view.findViewById(R.id.bill_ic_week);
				billHolder.date = (TextView) view.findViewById(R.id.bill_ic_date);
				billHolder.money = (TextView) view.findViewById(R.id.bill_ic_money);
				billHolder.info = (TextView) view.findViewById(R.id.bill_ic_info);
				view.setTag(billHolder);
				break;
			}
		} else {
			// The list passes a recycled view only to rows of the same view type, so the tag here
			// already holds the holder class that the cast expects.
			switch (billType) {
			case 0:
				monthHolder = (MonthHolder) view.getTag();
				break;
			case 1:
				billHolder = (BillHolder) view.getTag();
				break;
			}
		}

		BillItem bill = bills.get(position);
		LogUtils.logDebug(String.format("BILL:%s,TYPE:%d", bill.toString(), billType));
		
		switch (billType) {
		case 0:
			// getTranTime() must use the same two-digit form as formatToday("MM"), e.g. "03", or the
			// current month never shows as 本月.
			if(FormatUtils.formatToday("MM").equals(bill.getTranTime())){
				monthHolder.month.setText("本月");
			}else{
				monthHolder.month.setText(bill.getTranTime() + "月");
			}
			break;
		case 1:
			billHolder.week.setText(FormatUtils.getWeekdayName(bill.getTranDate()));
			// The stored yyyyMMdd form is rewritten as MM-dd, keeping only month and day.
			billHolder.date.setText(FormatUtils.convertDateFormat(bill.getTranDate(), "yyyyMMdd", "MM-dd"));
			
			// Bill type 0 shows the fee as a card payment, with every minus sign stripped from the
			// info text, so a fee of "-12.50" reads as 12.50. Type 1 shows the memo instead. Any
			// other type leaves both fields untouched.
			switch (bill.getType()) {
			case 0:
				billHolder.money.setText(String.format("%s元", FormatUtils.formatDecimalString(bill.getFee())));
				billHolder.info.setText(String.format("刷卡消费%s元", bill.getFee().replace("-", "")));
				break;
			case 1:
				billHolder.money.setText(String.format("%s元", FormatUtils.formatDecimalString(bill.getFee())));
				billHolder.info.setText(bill.getMemo());
				break;
			}
			
			
			break;
		}

		return view;
	}
	
	/**
	 * The type comes from the entry, not the position, and BaseAdapter uses it to decide which
	 * recycled views may be passed in as convertView.
	 */
	@Override
	public int getItemViewType(int position) {
		return bills.get(position).getViewType();
	}	
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	class MonthHolder{
		TextView month;
	}
	
	class BillHolder {

		TextView week;
		TextView date;
		TextView money;
		TextView info;
	}
}
