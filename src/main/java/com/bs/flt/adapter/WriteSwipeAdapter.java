/*
 * Shows pending card top-up orders in swipeable rows, each with an order date, a bank name plus
 * card number, a fee and an ignore button. fillValues binds a row, records its holder in a map
 * keyed by position and tags the ignore button with that position. onClick reads the tag back, and
 * ignoreItem posts the order number with the session token. Only on a successful response is the
 * row's swipe layout closed, the order removed from the list and the list refreshed; a failed
 * request leaves the list unchanged.
 */
package com.bs.flt.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.bill.CardInfo;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.BankData;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WriteSwipeAdapter extends BaseSwipeAdapter implements View.OnClickListener {

    private List<CardInfo> orders;
    private Activity       activity;
    /**
     * Maps each bound position to the holder last filled for it; a view that gets recycled stays
     * listed under its earlier positions as well.
     */
    private Map<Integer, WriteHolder> holders;

    public WriteSwipeAdapter(List<CardInfo> orders, Activity activity) {
        this.orders = orders;
        this.activity = activity;

        this.holders = new HashMap<>();
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id, so it must match the SwipeLayout in
        // listview_item_write.
        return R.id.ic_write_item_swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return LayoutInflater.from(activity).inflate(R.layout.listview_item_write, null);
    }

    @Override
    public void fillValues(final int position, View convertView) {
        WriteHolder holder;
        // generateView returns a bare inflated view, so the first fillValues on a view builds its
        // holder and registers this adapter as the button's listener; later binds reuse both.
        if (convertView.getTag() == null) {
            holder = new WriteHolder();
            holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.ic_write_item_swipe);
            holder.dateView = (TextView) convertView.findViewById(R.id.ic_write_item_date);
            holder.cardNoView = (TextView) convertView.findViewById(R.id.ic_write_item_cardno);
            holder.feeView = (TextView) convertView.findViewById(R.id.ic_write_item_fee);
            holder.ignoreButton = (Button) convertView.findViewById(R.id.ic_write_item_ignore);
            holder.ignoreButton.setOnClickListener(this);

            convertView.setTag(holder);
        } else {
            holder = (WriteHolder) convertView.getTag();
        }
        // Recorded so the success callback in ignoreItem can reach this row's swipe layout by
        // position.
        holders.put(position, holder);

        CardInfo cardInfo = orders.get(position);
        String bankName = BankData.getCardConfig(cardInfo.getIssuerID()).getName();

        // The order date is read as yyyyMMdd and shown with dashes as yyyy-MM-dd.
        holder.dateView.setText(FormatUtils.convertDateFormat(cardInfo.getOrderDate(), "yyyyMMdd", "yyyy-MM-dd"));
        // The bank name and the card number are joined with no separator between them.
        holder.cardNoView.setText(String.format("%s%s", bankName, cardInfo.getCardNo()));
        // The fee is printed with its own toString between the top-up label and the currency unit,
        // so a fee of 50 reads 充值50元.
        holder.feeView.setText(String.format("充值%s元", cardInfo.getOrderFee().toString()));
        // The button tag is rewritten on every bind, so a recycled button points at its current
        // row's position.
        holder.ignoreButton.setTag(position);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ic_write_item_ignore:
            // The tag holds the Integer set in fillValues, read back through its string form.
            int pos = Integer.valueOf(v.getTag().toString());
            ignoreItem(pos);
            break;
        }
    }

    private void ignoreItem(final int position) {
        // The order object is captured before the request, so the removal in the callback targets
        // this order even if positions shift before the response arrives.
        final CardInfo cardInfo = this.orders.get(position);

        Map<String, String> map = new HashMap<>();
        map.put("token", ApiConfig.sessionUserNo);
        map.put("orderNo", cardInfo.getOrderNo());
        HttpUtil.post(ApiConfig.IGNORE_WRITE_URL, map, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                // Closes the swipe layout of the holder last bound at the clicked position before
                // the list refreshes.
                holders.get(position).swipeLayout.close();

                // Removed as the order itself: an earlier removal may have shifted the positions.
                orders.remove(cardInfo);
                notifyDataSetChanged();
            }

            @Override
            public void onFailure(HttpError error) {
            }
        });
    }

    class WriteHolder {

        SwipeLayout swipeLayout;

        TextView    dateView;
        TextView    cardNoView;
        TextView    feeView;

        Button      ignoreButton;
    }
}
