/*
 * Feeds a RecyclerView a list of bills as rows, grouped under sticky headers by the year-month
 * prefix of each transaction date. Each row shows the weekday, the formatted date and the amount,
 * plus an info text that the bill's type decides: either taken from the fee or the bill's memo.
 * getHeaderId gives every bill with the same first six date characters the same id, so the
 * sticky-header library draws one header per month, and bindHeaderViewHolder labels it. Row taps
 * go to an optional BillClickListener, together with the position and the whole list.
 */
package com.bs.flt.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bs.flt.Bean.BillBean;
import com.bs.flt.R;
import com.bs.flt.base.util.FormatUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

public class NewICBillAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<BillBean> bills;
    private BillClickListener clickListener;

    public NewICBillAdapter(Context context) {
        bills = new ArrayList<>();
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself rather than a copy and sends no change notice, so the caller
     * must refresh the view; later addBills calls append into this same list.
     */
    public void setBills(List<BillBean> bills) {
        this.bills = bills;
    }

    public void addBills(List<BillBean> bills) {
        this.bills.addAll(bills);
        // The new items sit at the end: with 10 bills held and 5 added, the range starts at 15 - 5
        // = 10 and spans 5.
        notifyItemRangeInserted(this.bills.size() - bills.size(), bills.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only one item view type exists, so every holder here is a MyViewHolder.
        bindViewHolder((MyViewHolder) holder, position);
    }

    public MyViewHolder createItemViewHolder(ViewGroup parent, int type) {
        View view = inflater.inflate(R.layout.adapter_item_bil_ic_new, parent, false);
        return new MyViewHolder(view);
    }

    public void bindViewHolder(final MyViewHolder holder, final int position) {
        // Positions at or past the list size are left unbound.
        if (position < bills.size()) {
            holder.billIcDate.setText(FormatUtils.convertDateFormat(bills.get(position).getTranDate(), "", ""));
            String fee = String.valueOf(bills.get(position).getFee());
            String result;
            if (bills.get(position).getType().equals("")) {
                // For a bill whose type equals the compared literal, the info text is the fee's
                // text with its first character dropped, so -12.5 gives 12.5; other bills show
                // their memo.
                result = fee.substring(1, fee.length()) + "";
                holder.billIcInfo.setText("" + result);
            } else {
                result = bills.get(position).getMemo();
                holder.billIcInfo.setText(result);
            }
            holder.billIcMoney.setText(String.format("", FormatUtils.formatDecimalString(fee)));
            holder.billIcWeek.setText(FormatUtils.getWeekdayName(bills.get(position).getTranDate()));
            // The listener captures position when the row is bound and passes that index along
            // with the live list.
            holder.billLy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onBillClick(v, position, bills);
                    }
                }
            });
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Takes the first six characters of the transaction date, which this class reads as
        // yyyyMM, so rows of one month share an id; a date shorter than six characters makes
        // substring throw.
        return bills.get(position).getTranDate().substring(0, 6).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeaderViewHolder((MyHeaderViewHolder) holder, position);
    }

    public MyHeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.adapter_title_list_bil_ic_new, parent, false);
        return new MyHeaderViewHolder(view);
    }

    public void bindHeaderViewHolder(MyHeaderViewHolder holder, int position) {
        if (bills != null) {
            String billMonth = bills.get(position).getTranDate().substring(0, 6);
            String monthTitle = billMonth.substring(0, 4) + "" + billMonth.substring(4, 6) + "";
            // Compares as integers against today's yyyyMM, so the current month gets its own label
            // while every other month shows the year and month split from the prefix.
            int month = Integer.parseInt(billMonth);
            if (Integer.parseInt(FormatUtils.formatToday("yyyyMM")) == month) {
                holder.billData.setText("");
            } else {
                holder.billData.setText(monthTitle);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return bills != null ? bills.size() : 0;
    }

    public void setClickListener(BillClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface BillClickListener {
        void onBillClick(View view, int position, List<BillBean> bills);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.bill_ic_week)
        TextView billIcWeek;
        @BindView(R.id.bill_ic_date)
        TextView billIcDate;
        @BindView(R.id.bill_ic_money)
        TextView billIcMoney;
        @BindView(R.id.bill_ic_info)
        TextView billIcInfo;
        @BindView(R.id.bill_ly)
        LinearLayout billLy;

        public MyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }


    public static class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.bill_data)
        TextView billData;

        public MyHeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
