/*
 * Adapter for the bank card list, where each row is a swipe layout that reveals a delete button.
 * It follows the swipe library's split between generateView, which inflates a row, and fillValues,
 * which binds it. Child views are cached in a holder stored in the row's tag and also in a map
 * keyed by position. That map lets openSwipe and the edit-mode switches reach rows directly. Edit
 * mode closes open rows and shows each row's manage button, and that button opens its own row's
 * swipe. Clicks read the row position from the view tag, and delete is handed to
 * BankCardsActivity.showUnbindDialog.
 */
package com.bs.flt.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.activity.BankCardsActivity;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.bill.BankCard;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankCardAdapter extends BaseSwipeAdapter implements View.OnClickListener{
    private List<BankCard> cards;
    private BankCardsActivity activity;
    /**
     * Maps each position bound so far to its holder. A recycled row is put again under its new
     * position, so an old key can still point to a holder that now shows another card.
     */
    private Map<Integer,CardViewHolder> viewHolders;
    /**
     * While true, a tap on a card's info area does not open its swipe menu.
     */
    private boolean editMode = false;

    class CardViewHolder {
        TextView nameView;
        TextView holderView;
        TextView cardNoView;
        Button deleteButton;
        Button manageButton;
        LinearLayout infoLayout;
        SwipeLayout swipeLayout;
    }

    public BankCardAdapter(List<BankCard> cards,BankCardsActivity activity) {
        this.cards = cards;
        this.activity = activity;
        viewHolders = new HashMap<Integer,CardViewHolder>();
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
        // Returns the same id for every row; the library uses it to find the swipe layout inside
        // the inflated row.
        return R.id.cardbag_item_swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return LayoutInflater.from(activity).inflate(R.layout.listview_item_bankcard,null);
    }

    @Override
    public void fillValues(int position, View view) {
        CardViewHolder holder;
        // A null tag marks a freshly inflated row, so listeners are attached only once here; later
        // binds only update texts and tags.
        if(view.getTag()==null){
            holder = new CardViewHolder();
            holder.nameView = (TextView)view.findViewById(R.id.cardbag_item_name);
            holder.holderView = (TextView)view.findViewById(R.id.cardbag_item_holder);
            holder.cardNoView = (TextView)view.findViewById(R.id.cardbag_item_cardno);
            holder.deleteButton = (Button)view.findViewById(R.id.cardbag_item_del);
            holder.infoLayout = (LinearLayout)view.findViewById(R.id.cardbag_item_info);
            holder.swipeLayout = (SwipeLayout)view.findViewById(R.id.cardbag_item_swipe);
            holder.manageButton = (Button)view.findViewById(R.id.cardbag_item_manage);

            holder.deleteButton.setOnClickListener(this);
            holder.infoLayout.setOnClickListener(this);
            holder.manageButton.setOnClickListener(this);

            holder.swipeLayout.addSwipeListener(swipeListener);

            view.setTag(holder);
        } else{
            holder = (CardViewHolder)view.getTag();
        }

        // Recorded on every bind, so a lookup by position finds the holder that currently shows
        // that card.
        viewHolders.put(position,holder);

        BankCard card = cards.get(position);
        holder.cardNoView.setText(String.format("卡号：%s",groupCardNo(card.getBankCard())));
        holder.nameView.setText(card.getDepositBank());
        holder.holderView.setText(card.getCardName());

        // Each clickable view carries its row position, which onClick turns back into an int.
        holder.deleteButton.setTag(position);
        holder.infoLayout.setTag(position);
        holder.swipeLayout.setTag(position);
        holder.manageButton.setTag(position);
    }

    // 卡号每4位插入一个空格
    private static String groupCardNo(String no){
        // Writes each full block of four characters followed by a space, then the remainder. For
        // example, "1234567890123" (13 characters, total 3) becomes "1234 5678 9012 3". A length
        // that is a multiple of 4 ends with a space.
        StringBuilder sb = new StringBuilder();
        int total = no.length()/4;
        int i=0;
        for(i=0;i<total;i++) {
            sb.append(no.substring(i*4,(i+1)*4));
            sb.append(" ");
        }
        sb.append(no.substring(i*4));
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        LogUtils.logDebug(String.format("cardbag--click:%d--%d",v.getId(),v.getTag()));
        // The tag is the Integer position set in fillValues, parsed back through its text.
        int position = Integer.valueOf(v.getTag().toString());

        switch (v.getId()){
            case R.id.cardbag_item_del:
                activity.showUnbindDialog(position);
                break;
            case R.id.cardbag_item_info:
                // In edit mode a tap on the card info is ignored; the manage button opens the row
                // instead.
                if(!editMode)
                    openSwipe(position);
                break;
            case R.id.cardbag_item_manage:
                // Finds the holder for the clicked position in the map filled by fillValues.
                CardViewHolder holder = viewHolders.get(position);
                holder.swipeLayout.open();
                break;
        }
    }

    /**
     * 打开侧滑菜单
     * @param position
     */
    public void openSwipe(int position){
        LogUtils.logDebug("show---"+position);
        // Scans all recorded holders and opens the one stored under this position; other rows are
        // left as they are.
        for(Integer key : viewHolders.keySet()){
            CardViewHolder holder = viewHolders.get(key);
            if(key==position){
                holder.swipeLayout.open();
            }
        }
    }

    public void enableEditMode(){
        editMode = true;
        // Only holders already in the map are affected: each visible row's swipe is closed and its
        // manage button is shown.
        for(Integer key : viewHolders.keySet()) {
            CardViewHolder holder = viewHolders.get(key);
            if(holder.swipeLayout.isShown()) {
                holder.swipeLayout.close();
            }
            holder.manageButton.setVisibility(View.VISIBLE);
        }
    }

    public void disableEditMode(){
        editMode = false;
        for(Integer key : viewHolders.keySet()) {
            CardViewHolder holder = viewHolders.get(key);
            if(holder.swipeLayout.isShown()) {
                holder.swipeLayout.close();
            }
            holder.manageButton.setVisibility(View.GONE);
        }
    }

    /**
     * One listener instance is shared by all rows and is added once per holder, when the row is
     * first created.
     */
    SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onStartOpen(SwipeLayout layout) {

        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

        }

        @Override
        public void onOpen(SwipeLayout layout) {
            Integer.valueOf(layout.getTag().toString()).intValue();
        }

        @Override
        public void onStartClose(SwipeLayout layout) {

        }

        @Override
        public void onClose(SwipeLayout layout) {

        }
    };
}
