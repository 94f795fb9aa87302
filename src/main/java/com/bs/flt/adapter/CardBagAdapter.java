/*
 * Shows saved cards as swipeable rows whose buttons open recharge, card-reading and bill screens,
 * or ask the owning activity to unbind a card. The swipe base adapter inflates rows through
 * generateView and binds them through fillValues. fillValues builds or reuses a holder, records it
 * in the position map and writes the position into each clickable view's tag. onClick reads that
 * tag back to find the card. toggleExtend, the edit-mode methods and the swipe listener walk the
 * holder map to change rows already on screen. Edit mode hides the extend panels, shows each row's
 * manage button and stops info-panel taps from expanding a row.
 */
package com.bs.flt.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.activity.ic.ICBagActivity;
import com.bs.flt.activity.ic.ICBillActivity;
import com.bs.flt.activity.ic.ICNFCActivity;
import com.bs.flt.activity.ic.ICRechargeActivity;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.bill.CardItem;
import com.bs.flt.bill.IssuerInfo;
import com.bs.flt.payment.BankData;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardBagAdapter extends BaseSwipeAdapter implements View.OnClickListener {

	private List<CardItem> cards;
	/**
	 * Typed as ICBagActivity rather than Activity because delete clicks call its confirmUnbind.
	 */
	private ICBagActivity activity;
	/**
	 * Keyed by list position. A recycled holder is moved to the position it now serves, so one
	 * holder sits under one key.
	 */
	private Map<Integer, CardHolder> holders;
	/**
	 * fillValues reads this flag for rows it binds, and onClick reads it to ignore info-panel
	 * taps; enterEditMode and exitEditMode also update rows that are already bound.
	 */
	private boolean editMode = false;

	public CardBagAdapter(List<CardItem> cards, ICBagActivity activity) {
		this.cards = cards;
		this.activity = activity;
		
		this.holders = new HashMap<Integer, CardHolder>();
	}

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every row uses the same swipe layout id, which the base adapter looks up inside the row
		// view.
		return R.id.cardbag_item_swipe;
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		// Only inflates the row; the holder is created on the first fillValues call, which it
		// detects by the missing tag.
		return LayoutInflater.from(activity).inflate(R.layout.listview_item_cardbag, null);
	}
	
	@Override
	public void fillValues(int position, View view) {

		CardHolder holder;
		// A view with no tag has never been bound, so its child views are looked up and the
		// listeners attached only once; later binds reuse them.
		if (view.getTag() == null) {
			holder = new CardHolder();
			holder.name = (TextView) view.findViewById(R.id.cardbag_item_name);
			holder.pinyin = (TextView) view.findViewById(R.id.cardbag_item_pinying);
			holder.holder = (TextView) view.findViewById(R.id.cardbag_item_holder);
			holder.cardNo = (TextView) view.findViewById(R.id.cardbag_item_cardno);
			holder.rechargeButton = (Button) view.findViewById(R.id.cardbag_item_recharge);
			holder.balanceButton = (Button) view.findViewById(R.id.cardbag_item_balance);
			holder.recordButton = (Button) view.findViewById(R.id.cardbag_item_record);
			holder.deleteButton = (Button) view.findViewById(R.id.cardbag_item_del);
			holder.infoPanel = (LinearLayout) view.findViewById(R.id.cardbag_item_info);
			holder.extendPanel = (LinearLayout) view.findViewById(R.id.cardbag_item_extend);
			holder.swipeLayout = (SwipeLayout) view.findViewById(R.id.cardbag_item_swipe);
			holder.manageButton = (Button) view.findViewById(R.id.cardbag_item_manage);
			holder.tagImage = (ImageView) view.findViewById(R.id.cardbag_item_tag);
			
			holder.rechargeButton.setOnClickListener(this);
			holder.balanceButton.setOnClickListener(this);
			holder.recordButton.setOnClickListener(this);
			holder.deleteButton.setOnClickListener(this);
			holder.infoPanel.setOnClickListener(this);
			holder.manageButton.setOnClickListener(this);
			
			holder.swipeLayout.addSwipeListener(swipeListener);
			
			view.setTag(holder);
		} else {
			holder = (CardHolder) view.getTag();
		}
		
		// values().remove drops the first key still pointing at this holder, which is the position
		// it served before being recycled, so the loops over holders never visit a row twice.
		holders.values().remove(holder);
		holders.put(position, holder);
		// A filled row starts closed, with the manage button as the edit mode says.
		holder.extendPanel.setVisibility(View.GONE);
		holder.manageButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
		
		CardItem card = cards.get(position);
		// The issuer id selects the display name and pinyin from BankData's card config.
		IssuerInfo cardConfig = BankData.getCardConfig(card.getIssuerID());
		
		// Odd positions get the normal background and icon and even positions the deep ones, so
		// neighbouring rows alternate.
		if(position%2 == 1){
			holder.infoPanel.setBackgroundResource(R.drawable.bg_iccard_normal);
			holder.tagImage.setImageResource(R.drawable.icon_card_normal);
		}else{
			holder.infoPanel.setBackgroundResource(R.drawable.bg_iccard_deep);
			holder.tagImage.setImageResource(R.drawable.icon_card_deep);
		}
		
		holder.name.setText(String.format("福路通·%s", cardConfig.getName()));
		holder.pinyin.setText(String.format("FULU TONG %s", cardConfig.getPinyin()));
		
		String remark = card.getRemark();
		// A missing or empty nickname is replaced by a fixed placeholder text.
		if (FormatUtils.isEmptyOrNull(remark)) {
			remark = "匿名客户";
		}
		
		holder.holder.setText(String.format("昵称：%s", remark));
		holder.cardNo.setText(String.format("卡号：%s", formatCardNo(card.getCardNo())));
		
		// The position is stored on each clickable view so that one shared listener can tell which
		// card was hit; it must be rewritten on every bind because recycled rows change position.
		holder.rechargeButton.setTag(position);
		holder.balanceButton.setTag(position);
		holder.recordButton.setTag(position);
		holder.deleteButton.setTag(position);
		holder.infoPanel.setTag(position);
		holder.swipeLayout.setTag(position);
		holder.manageButton.setTag(position);
	}
	
	// splits the card number into groups of four digits separated by spaces
	private static String formatCardNo(String cardNo){
		
		// Example: "123456789" gives groupCount 2 and becomes "1234 5678 9". A length divisible by
		// four, such as 8, ends with a space, because the last substring is empty.
		StringBuilder sb = new StringBuilder();
		int i = 0;
		int groupCount = cardNo.length()/4;
		for(i=0; i<groupCount; i++){
			sb.append(cardNo.substring(i*4, (i+1)*4));
			sb.append(" ");
		}
		sb.append(cardNo.substring(i*4));
		return sb.toString();
	}

	@Override
	public void onClick(View view) {
		LogUtils.logDebug(String.format("cardbag--click:%d--%d", view.getId(), view.getTag()));
		
		// The tag is the Integer set in fillValues and indexes the current cards list.
		int position = Integer.valueOf(view.getTag().toString());
		// The position indexes cards directly, so the list must not have changed since this row
		// was last bound.
		CardItem card = cards.get(position);
		Bundle bundle = null;
		switch (view.getId()) {
		case R.id.cardbag_item_recharge:
			bundle = new Bundle();
			bundle.putSerializable("CARDITEM", card);
			openActivityWithBundle(ICRechargeActivity.class, bundle);
			
			break;
		case R.id.cardbag_item_balance:
			// The balance button opens the card-reading screen without passing the card along.
			openActivity(ICNFCActivity.class);
			
			break;
		case R.id.cardbag_item_record:
			bundle = new Bundle();
			bundle.putString("IC_BILL_NO", card.getCardNo());
			openActivityWithBundle(ICBillActivity.class, bundle);
			
			break;
		case R.id.cardbag_item_del:
			// Unbinding is left to the activity, which receives the card number and issuer id.
			activity.confirmUnbind(card.getCardNo(), card.getIssuerID());
			break;
	
		case R.id.cardbag_item_info:
			if(!editMode){
				toggleExtend(position);
			}
			break;
			
		case R.id.cardbag_item_manage:
			// The manage button is visible only in edit mode; it finds the row's holder under the
			// clicked position and opens that row's swipe layout.
			holders.get(position).swipeLayout.open();
			
			break;
		}
	}
	
	private void openActivityWithBundle(Class<?> cls, Bundle bundle){
		Intent intent = new Intent(activity, cls);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	private void openActivity(Class<?> cls){
		Intent intent = new Intent(activity, cls);
		activity.startActivity(intent);
	}
	
	/**
	 * Flips the extend panel of the holder at the given position and collapses every other bound
	 * row, so at most one row is expanded. Before expanding, it closes that row's swipe layout if
	 * isShown reports it visible. A position with no bound holder simply collapses all rows.
	 */
	public void toggleExtend(int position){
		LogUtils.logDebug("show---"+position);
		for(Integer key:holders.keySet()){
			CardHolder item = holders.get(key);
			if(key.intValue() == position){
				if(item.extendPanel.getVisibility() != View.VISIBLE){
					if(item.swipeLayout.isShown()){
						item.swipeLayout.close();
					}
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
	 * Closes the swipe layouts and extend panels on every bound row and shows their manage
	 * buttons; rows bound later get the button through the editMode check in fillValues.
	 */
	public void enterEditMode(){
		editMode = true;
		for(Integer key:holders.keySet()){
			CardHolder item = holders.get(key);
			if(item.swipeLayout.isShown()){
				item.swipeLayout.close();
			}
			if(item.extendPanel.getVisibility() != View.GONE){
				item.extendPanel.setVisibility(View.GONE);
			}
			
			item.manageButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Mirror of enterEditMode: clears the flag, closes swipes and extend panels, and hides the
	 * manage button on every bound row.
	 */
	public void exitEditMode(){
		editMode = false;
		for(Integer key:holders.keySet()){
			CardHolder item = holders.get(key);
			if(item.swipeLayout.isShown()){
				item.swipeLayout.close();
			}
			if(item.extendPanel.getVisibility() != View.GONE){
				item.extendPanel.setVisibility(View.GONE);
			}
			item.manageButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * One listener is shared by all rows, and only onOpen does any work; the other callbacks are
	 * empty.
	 */
	SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener(){
		@Override
		public void onStartOpen(SwipeLayout layout) {
		}

		@Override
		public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
		}

		@Override
		public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
		}

		@Override
		public void onOpen(SwipeLayout layout) {
			// hide the extended panel of the swiped item
			int position = Integer.valueOf(layout.getTag().toString());
			// The position comes from the swipe layout's tag set in fillValues, which also stored
			// the holder under that position.
			holders.get(position).extendPanel.setVisibility(View.GONE);
		}

		@Override
		public void onStartClose(SwipeLayout layout) {
		}

		@Override
		public void onClose(SwipeLayout layout) {
		}
		
	};

	/**
	 * The child views of one row, looked up once and kept in the row view's tag.
	 */
	class CardHolder {

		TextView name;
		TextView pinyin;
		TextView holder;
		TextView cardNo;
		Button rechargeButton;
		Button balanceButton;
		Button recordButton;
		Button deleteButton;
		Button manageButton;
		ImageView tagImage;
		LinearLayout infoPanel;
		LinearLayout extendPanel;
		SwipeLayout swipeLayout;
	}
}
