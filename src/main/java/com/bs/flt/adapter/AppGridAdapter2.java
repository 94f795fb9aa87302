/*
 * Feeds a grid of app entries from a list of AppInfo, reusing each cell's inflated layout through
 * a holder kept in the view's tag. getCount, getItem and getItemId all read the list the caller
 * passed in, so any change to that list must be followed by a change notification. getView fills
 * one cell. An entry with a name gets its title, a local icon looked up by that name, a remote
 * icon when a URL is set, and a tag shown only for new apps. An entry without a name shows as a
 * blank white cell.
 */
package com.bs.flt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.bill.AppInfo;
import com.bs.flt.payment.AppUtils;

import java.util.List;

public class AppGridAdapter2 extends BaseAdapter {

    private Context                     context;
    private List<AppInfo>               apps;

    public AppGridAdapter2(final Context context, final List<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return this.apps.size();
    }

    @Override
    public Object getItem(int position) {
        return this.apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the app, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppGridHolder holder;
        // A null convertView means there is no recycled cell; the holder caches the three child
        // lookups so reused cells skip findViewById.
        if (convertView == null) {
            holder = new AppGridHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.gridview_item_app, null);

            holder.titleView = (TextView) convertView.findViewById(R.id.main_app_item_text);
            holder.iconView = (ImageView) convertView.findViewById(R.id.main_app_item_image);
            holder.tagView = (ImageView) convertView.findViewById(R.id.main_app_item_tag);
            convertView.setTag(holder);
        } else {
            holder = (AppGridHolder) convertView.getTag();
        }

        AppInfo appInfo = apps.get(position);
        if (!FormatUtils.isEmptyOrNull(appInfo.getAppName())) {
            holder.titleView.setText(appInfo.getAppName());
            // The local icon is set before any remote image is bound, so a recycled cell drops the
            // previous entry's picture even when no URL follows.
            holder.iconView.setImageResource(AppUtils.getAppIconRes(appInfo.getAppName()));
            if (!FormatUtils.isEmptyOrNull(appInfo.getIconUrl())) {
                HttpUtil.bindImage(holder.iconView, appInfo.getIconUrl());
            }
            if (appInfo.isNew()) {
				 holder.tagView.setVisibility(View.VISIBLE);
			 } else {
				 holder.tagView.setVisibility(View.INVISIBLE);
			 }
        } else {
			// A recycled cell may still show the previous entry's text, icon and tag, so all three
			// are reset for an entry without a name.
			holder.tagView.setVisibility(View.INVISIBLE);

            holder.titleView.setText("");
            holder.iconView.setImageResource(R.color.white);
        }

        return convertView;
    }

    class AppGridHolder {

        TextView            titleView;
        ImageView           iconView;
        ImageView           tagView;
    }
}
