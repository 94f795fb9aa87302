/*
 * Shows payment notices, one row per Message2: an order-number title, a short timestamp and
 * HTML-styled text. Each message's content is a JSON string that is parsed on every bind. getView
 * reads its DTIME field for the time and passes the parsed object to buildContent, which picks a
 * sentence by order type and fills in the amount and the account name. The result is rendered
 * through Html.fromHtml, so the font tags show the amount in red.
 */
package com.bs.flt.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.bill.Message2;

import java.util.List;

public class MsgListAdapter extends BaseAdapter {

	private Activity 			activity;
	private List<Message2> 		items;
	
	public MsgListAdapter(Activity activity, List<Message2> items) {
		this.activity = activity;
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
		MsgListHolder holder;
		if (convertView == null) {
			holder = new MsgListHolder();
			convertView = LayoutInflater.from(this.activity).inflate(R.layout.listview_item_msg, null);

			holder.titleView = (TextView) convertView.findViewById(R.id.msg_list_item_title);
			holder.timeView = (TextView) convertView.findViewById(R.id.msg_list_item_time);
			holder.contentView = (TextView) convertView.findViewById(R.id.msg_list_item_content);
			convertView.setTag(holder);
		} else {
			holder = (MsgListHolder) convertView.getTag();
		}
		
		Message2 message = this.items.get(position);
		holder.titleView.setText("订单号:" + message.getPlatformNo());
		// Parsing runs on every bind, including recycled rows; content that is not a JSON object
		// makes fastjson throw here.
		JSONObject object = JSON.parseObject(message.getContent());
		// Only the first 14 characters of DTIME are read as yyyyMMddHHmmss, so seconds are dropped
		// from the display and any trailing characters are ignored; a DTIME shorter than 14
		// characters makes substring throw.
		holder.timeView.setText(FormatUtils.convertDateFormat(object.getString("DTIME").substring(0, 14), "yyyyMMddHHmmss", "MM-dd HH:mm"));
		holder.contentView.setText(Html.fromHtml(buildContent(message, object)));
		
		return convertView;
	}

	/**
	 * The order type is a string turned into an int, so a non-numeric type throws
	 * NumberFormatException; types other than 1 to 4 match no case and give an empty string.
	 */
	@NonNull
    private String buildContent(Message2 message, JSONObject object) {
        StringBuffer content = new StringBuffer();
        switch (Integer.valueOf(message.getOrderType())) {
        case 1://消费请求订单
            // TYPE is compared as a string with the literal on the left, so a missing TYPE falls
            // into the waiting-for-payment branch instead of throwing.
            if ("2".equals(object.getString("TYPE"))) {
                content.append("消费通知提醒:您已成功支付<font color=#FF0000>【");
                content.append(object.getString("PAYMENT"));
                content.append("】</font>元的消费订单");
            } else {
                content.append("消费通知提醒:您有一笔来自");
                content.append(object.getString("ACCNAME"));
                content.append("的<font color=#FF0000>【");
                content.append(object.getString("PAYMENT"));
                content.append("】</font>元的消费交易订单等待支付");
            }
            break;
        case 2://退款请求订单
            content.append("退款成功通知:您已收到一笔来自");
            content.append(object.getString("ACCNAME"));
            content.append("的<font color=#FF0000>【");
            content.append(object.getString("PAYMENT"));
            content.append("】</font>元的退款订单");
            break;
        // For example, PAYMENT "12.50" gives 充值通知提醒:您已成功充值<font color=#FF0000>【12.50】</font>元,
        // with the amount shown in red after Html.fromHtml.
        case 3://充值请求订单
            content.append("充值通知提醒:您已成功充值<font color=#FF0000>【");
            content.append(object.getString("PAYMENT"));
            content.append("】</font>元");
            break;
        case 4://提现请求订单
            content.append("交易通知提醒:您已成功提交<font color=#FF0000>【");
            content.append(object.getString("PAYMENT"));
            content.append("】</font>元的提现交易");
            break;
        }
        return content.toString();
    }

    class MsgListHolder {
		
		TextView 		titleView;
		TextView 		timeView;
		TextView 		contentView;
	}
}
