/*
 * Lists news items as rows with a title, a remark line and a remote image, reusing row layouts
 * through a holder kept in each row's tag. The adapter reads the caller's list directly, so
 * getCount and getView see any change made to it, and the caller must then notify the adapter.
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
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.bill.NewsItem;

import java.util.List;

public class MainNewsAdapter extends BaseAdapter {

	private Activity 			activity;
	private List<NewsItem> 		items;
	
	public MainNewsAdapter(Activity activity, List<NewsItem> items) {
		this.activity = activity;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MainNewsHolder holder;
		// Only a brand-new row is inflated and searched for its children; a recycled row brings
		// its holder back from the tag.
		if (convertView == null) {
			holder = new MainNewsHolder();
			convertView = LayoutInflater.from(this.activity).inflate(R.layout.listview_item_main_news, null);
		
			holder.titleView = (TextView) convertView.findViewById(R.id.main_news_item_title);
			holder.contentView = (TextView) convertView.findViewById(R.id.main_news_item_content);
			holder.imageView = (ImageView) convertView.findViewById(R.id.main_news_item_img);
			convertView.setTag(holder);
		} else {
			holder = (MainNewsHolder) convertView.getTag();
		}

		NewsItem item = items.get(position);
		holder.titleView.setText(item.getTitle());
		holder.contentView.setText(item.getRemark());
		// The image is bound on every call, so a recycled row is given this item's URL instead of
		// keeping the URL from its previous position.
		HttpUtil.bindImage(holder.imageView, item.getImgUrl());
		
		return convertView;
	}

	class MainNewsHolder {
		
		TextView 		titleView;
		TextView 		contentView;
		ImageView 		imageView;
	}
}
