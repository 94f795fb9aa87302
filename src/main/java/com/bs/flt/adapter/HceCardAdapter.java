/*
 * Lists HceCard entries with issuer name, type, card id and a default marker, plus an expandable
 * panel of action buttons. getView builds or reuses a holder, moves it to its position in the
 * holder map, and writes the position into the clickable views' tags. onClick reads that position
 * back and passes it to ICHCEActivity for the default, recharge, load and balance actions, or
 * expands the row itself. showExtend and hideAllExtend walk the holder map to change rows already
 * on screen.
 */
package com.bs.flt.adapter;

import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.activity.ic.ICHCEActivity;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.bill.HceCard;
import com.bs.flt.bill.IssuerInfo;
import com.bs.flt.payment.BankData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HceCardAdapter extends BaseAdapter implements View.OnClickListener {

	private List<HceCard> items;
	/**
	 * Typed as ICHCEActivity because clicks call its card actions, which may throw
	 * RemoteException.
	 */
	private ICHCEActivity activity;
	/**
	 * Keyed by position. A recycled holder is moved to the position it now serves.
	 */
	private Map<Integer, HceCardHolder> holders;
	
	public HceCardAdapter(List<HceCard> items, ICHCEActivity activity) {

		this.items = items;
		this.activity = activity;
		
		holders = new HashMap<Integer, HceCardHolder>();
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

		View view = convertView;
		HceCardHolder holder = null;

		// Listeners are attached only when a row is inflated; recycled rows keep them, along with
		// the holder in the view tag.
		if (view == null) {
			holder = new HceCardHolder();

			view = LayoutInflater.from(activity).inflate(R.layout.listview_hce_item, null);
			holder.name = (TextView) view.findViewById(R.id.hce_item_name);
			holder.pinyin = (TextView) view.findViewById(R.id.hce_item_pinying);
			holder.holder = (TextView) view.findViewById(R.id.hce_item_holder);
			holder.cardNo = (TextView) view.findViewById(R.id.hce_item_cardno);
			
			holder.defaultTag = (TextView) view.findViewById(R.id.hce_item_tag_default);
			holder.tagImage = (ImageView) view.findViewById(R.id.hce_item_tag);
			
			holder.defaultButton = (Button) view.findViewById(R.id.hce_item_default);
			holder.rechargeButton = (Button) view.findViewById(R.id.hce_item_recharge);
			holder.loadButton = (Button) view.findViewById(R.id.hce_item_load);
			holder.balanceButton = (Button) view.findViewById(R.id.hce_item_balance);
			holder.infoPanel = (LinearLayout) view.findViewById(R.id.hce_item_info);
			holder.extendPanel = (LinearLayout) view.findViewById(R.id.hce_item_extend);
			
			holder.defaultButton.setOnClickListener(this);
			holder.rechargeButton.setOnClickListener(this);
			holder.balanceButton.setOnClickListener(this);
			holder.loadButton.setOnClickListener(this);
			holder.infoPanel.setOnClickListener(this);
			
			view.setTag(holder);
		} else {
			holder = (HceCardHolder) view.getTag();
		}
		
		holders.values().remove(holder);
		holders.put(position, holder);
		// A row handed to another position starts closed.
		if (!Integer.valueOf(position).equals(holder.infoPanel.getTag())) {
			holder.extendPanel.setVisibility(View.GONE);
		}

		HceCard card = items.get(position);

		IssuerInfo cardConfig = BankData.getCardConfig(card.getIssuerId());
		
		// Odd positions get the normal background and icon, even positions the deep variants.
		if(position%2 == 1){
			holder.infoPanel.setBackgroundResource(R.drawable.bg_iccard_normal);
			holder.tagImage.setImageResource(R.drawable.icon_virtual_normal);
		}else{
			holder.infoPanel.setBackgroundResource(R.drawable.bg_iccard_deep);
			holder.tagImage.setImageResource(R.drawable.icon_virtual_deep);
		}
		
		holder.name.setText(String.format("福路通·%s", cardConfig.getName()));
		holder.pinyin.setText(String.format("FULU TONG %s", cardConfig.getPinyin()));
		// Shows the display name for a known type code, otherwise the raw code.
		holder.holder.setText(String.format("类型：%s", cardTypeName(card.getType())));
		// Unlike the card bag rows, the card id is shown without digit grouping.
		holder.cardNo.setText(String.format("卡号：%s", card.getId()));
		
		holder.defaultButton.setTag(position);
		holder.rechargeButton.setTag(position);
		holder.balanceButton.setTag(position);
		holder.loadButton.setTag(position);
		holder.infoPanel.setTag(position);
		
		// The marker follows each card's own default flag, so it shows only on cards marked as
		// default.
		if(card.isDefault()){
			holder.defaultTag.setVisibility(View.VISIBLE);
		}else{
			holder.defaultTag.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onClick(View view) {

		LogUtils.logDebug(String.format("cardbag--click:%d--%d", view.getId(), view.getTag()));
		
		// Parsed from the tag text, which getView set to the Integer row position.
		int position = Integer.valueOf(view.getTag().toString());
		
		// The activity's card actions can throw RemoteException; it is logged and the click has no
		// further effect.
		try {
		
			switch (view.getId()) {
			case R.id.hce_item_default:
				activity.setDefaultCard(position);
				break;
			case R.id.hce_item_recharge:
				activity.openRecharge(position);
				break;
			case R.id.hce_item_load:
				activity.queryPendingRecharge(position);	
				break;
			case R.id.hce_item_balance:
				activity.queryCardBalance(position);
				break;
			case R.id.hce_item_info:
				showExtend(position);
				break;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			LogUtils.logDebug(e.getMessage());
		}
	}
	
	/**
	 * Flips the panel at the given position and collapses every other bound row, so at most one
	 * row is open; unlike the card bag version, it does not touch any swipe layout.
	 */
	public void showExtend(int position){
		LogUtils.logDebug("show---"+position);
		
		for(Integer key:holders.keySet()){
			HceCardHolder item = holders.get(key);
			if(key.intValue() == position){
				if(item.extendPanel.getVisibility() != View.VISIBLE){
					item.extendPanel.setVisibility(View.VISIBLE);
				}else{
					item.extendPanel.setVisibility(View.GONE);
				}
			}else{
				item.extendPanel.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Collapses the extend panel of every holder in the map, meaning each row bound so far.
	 */
	public void hideAllExtend(){

		for(Integer key:holders.keySet()){
			HceCardHolder item = holders.get(key);
			item.extendPanel.setVisibility(View.GONE);
		}
	}
	
	// maps a known card type code to its display name, otherwise returns the code
	private String cardTypeName(String typeCode){
		// Only three type codes have names; any other code, null included, is returned unchanged.
		String typeName = typeCode;
		
		if("35070000010000".equals(typeCode)){
			typeName = "南平一卡通";
		}else if("35060000010000".equals(typeCode)){
			typeName = "漳州一卡通";
		}else if("35030000010000".equals(typeCode)){
			typeName = "莆田一卡通";
		}
		
		return typeName;		
		
	}

	class HceCardHolder{
		
		TextView name;
		TextView pinyin;
		TextView holder;
		TextView cardNo;
		TextView defaultTag;
		ImageView tagImage;
		Button rechargeButton;
		Button loadButton;
		Button defaultButton;
		Button balanceButton;
		
		LinearLayout infoPanel;
		LinearLayout extendPanel;
	}
}
