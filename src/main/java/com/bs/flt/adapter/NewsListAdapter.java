/*
 * Lists news items with a launch time, title, remark and image, shown in a FilletImageView. Row
 * layouts are reused through a holder kept in each row's tag, and the adapter reads the caller's
 * list directly, so changes to that list need a notification to the adapter.
 */
package com.bs.flt.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.bill.NewsItem;
import com.bs.flt.view.FilletImageView;

import java.util.List;

public class NewsListAdapter extends BaseAdapter {

	private Activity 			activity;
	private List<NewsItem> 		items;
	
	public NewsListAdapter(Activity activity, List<NewsItem> items) {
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
		NewsListHolder holder;
		if (convertView == null) {
			holder = new NewsListHolder();
			convertView = LayoutInflater.from(this.activity).inflate(R.layout.listview_item_news, null);

			holder.timeView = (TextView) convertView.findViewById(R.id.news_item_time);
			holder.titleView = (TextView) convertView.findViewById(R.id.news_item_title);
			holder.contentView = (TextView) convertView.findViewById(R.id.news_item_content);
			// The cast requires the news_item_img view in the layout to be a FilletImageView; any
			// other type throws ClassCastException when a new row is built.
			holder.imageView = (FilletImageView) convertView.findViewById(R.id.news_item_img);
			convertView.setTag(holder);
		} else {
			holder = (NewsListHolder) convertView.getTag();
		}
		
		NewsItem newsItem = items.get(position);
		// The relative time is worked out when the row is bound, so its text reflects the moment
		// of that bind, not the moment the list was loaded.
		holder.timeView.setText(FormatUtils.formatRelativeDate(newsItem.getLaunchTime()));
		holder.titleView.setText(newsItem.getTitle());
		holder.contentView.setText(newsItem.getRemark());
		// The image is bound on every call, so a recycled row is given this item's URL instead of
		// keeping its old one.
		HttpUtil.bindImage(holder.imageView, newsItem.getImgUrl());
		
		return convertView;
	}

	class NewsListHolder {
		
		TextView 		timeView;
		TextView 		titleView;
		TextView 		contentView;
		FilletImageView imageView;
	}
}
