/*
 * Lists third-party platform accounts on the settings screen; each row shows the platform name,
 * the account info when bound, and a toggle button. Both the toggle's look and its click depend on
 * whether the account has an open id. getView draws the toggle checked or unchecked. onClick asks
 * SettingActivity to bind an unbound platform or to confirm unbinding a bound one. The row
 * position travels from getView to onClick through the button's tag.
 */
package com.bs.flt.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.activity.SettingActivity;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.bill.OpenAccount;
import com.bs.flt.payment.AppUtils;

import java.util.List;

public class ContactAdapter extends BaseAdapter implements View.OnClickListener {

	private List<OpenAccount> contacts;
	/**
	 * Typed as SettingActivity because onClick calls its bindPlatform and confirmUnbind.
	 */
	private SettingActivity activity;
	
	public ContactAdapter(SettingActivity activity, List<OpenAccount> items){
		this.activity = activity;
		this.contacts = items;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		ContactHolder holder = null;
		
		// Views are inflated, and the single click listener attached, only for a new row; recycled
		// rows reuse the holder kept in their tag.
		if(view == null){
			holder = new ContactHolder();
	
			view = LayoutInflater.from(activity).inflate(R.layout.listview_item_contact, null);
			holder.label = (TextView) view.findViewById(R.id.contact_item_label);
			holder.info = (TextView) view.findViewById(R.id.contact_item_info);
			
			holder.checkButton = (Button) view.findViewById(R.id.contact_item_check);
			
			holder.checkButton.setOnClickListener(this);
	
			view.setTag(holder);
		}else{
			holder = (ContactHolder) view.getTag();
		}
		
		// Rewritten on every bind, since a recycled row may now show another position.
		holder.checkButton.setTag(position);
		
		OpenAccount contact = contacts.get(position);
		
		LogUtils.logDebug("contact:"+contact);
		
		// The label is the platform key mapped to a name through AppUtils.
		holder.label.setText(AppUtils.getPlatformNameByKey(contact.getPlatform()));
		
		// an empty open id means the platform is not bound yet
		if(FormatUtils.isEmptyOrNull(contact.getOpenID())){
			holder.info.setText("");
			holder.checkButton.setBackgroundResource(R.drawable.btn_toggle_unchecked);
		}else{
			holder.info.setText(String.format("(%s)", contact.getInfo()));
			holder.checkButton.setBackgroundResource(R.drawable.btn_toggle_checked);
		}
		
		return view;
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_item_check:
			// The tag is the Integer set in getView, so this cast recovers the row position.
			int position = (Integer) v.getTag();
			OpenAccount contact = contacts.get(position);
			// Uses the same open-id test as getView, so the action matches the toggle state the
			// user sees.
			if(FormatUtils.isEmptyOrNull(contact.getOpenID())){
				activity.bindPlatform(contact);
			}else{
				activity.confirmUnbind(contact);
			}
			break;
		default:
			break;
		}
		
	}
	

	class ContactHolder{

		TextView label;
		TextView info;
		Button checkButton;
	}
}
