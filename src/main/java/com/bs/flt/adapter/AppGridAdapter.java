/*
 * Grid adapter that shows the apps of one group as icon-and-name cells, reusing recycled cells
 * through a holder kept in each view's tag. An edit-mode flag, switched by enterEditMode and
 * exitEditMode, changes each cell's background. It also switches the corner tag between an
 * added/add marker and a new-item dot. Both switches refresh the grid.
 */
package com.bs.flt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.bill.AppInfo;

import java.util.List;

/**
 * 单个分组内的应用-网格适配器
 */
public class AppGridAdapter extends BaseAdapter{

    private Context context;
    private List<AppInfo> apps;
    /**
     * Starts false and is read on every getView, so a change only shows once the grid is redrawn,
     * which both mode methods trigger.
     */
    private boolean inEditMode;

    class GridViewHolder {
        RelativeLayout itemLayout;
        ImageView icon;
        TextView name;
        ImageView tagView;
    }

    public AppGridAdapter(Context context,List<AppInfo> apps){
        this.context = context;
        this.apps = apps;
        inEditMode = false;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they do not stay attached to an app if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder;
        View container;

        if(convertView==null) {
            // Inflated without a parent; the holder caches the four child views so that recycled
            // cells skip findViewById.
            container = LayoutInflater.from(context).inflate(R.layout.gridview_item_app_all,null);
            holder = new GridViewHolder();
            holder.itemLayout = (RelativeLayout)container.findViewById(R.id.apps_item);
            holder.icon = (ImageView)container.findViewById(R.id.apps_item_image);
            holder.name = (TextView)container.findViewById(R.id.apps_item_text);
            holder.tagView = (ImageView)container.findViewById(R.id.apps_item_tag);
            container.setTag(holder);
        } else {
            container = convertView;
            holder = (GridViewHolder)container.getTag();
        }

        AppInfo app = apps.get(position);
        // The local icon resource is set first as a placeholder; a remote icon, if the app has
        // one, is bound over it below.
        holder.icon.setImageResource(app.getIcon());
        holder.name.setText(app.getAppName());

        // Both branches set the background, tag image and tag visibility, because a recycled cell
        // may still show the other mode's state.
        if(inEditMode){
            holder.itemLayout.setBackgroundResource(R.drawable.bg_border_rect);
            // isHasAdd picks the "already added" check mark over the "add" marker.
            if(app.isHasAdd()){
                holder.tagView.setImageResource(R.drawable.icon_app_ok);
            } else {
                holder.tagView.setImageResource(R.drawable.icon_app_add);
            }
            holder.tagView.setVisibility(View.VISIBLE);
        } else {
            holder.itemLayout.setBackgroundResource(R.color.white);
            if(app.isNew()) {
                holder.tagView.setImageResource(R.drawable.icon_point_hint);
                holder.tagView.setVisibility(View.VISIBLE);
            }else
                holder.tagView.setVisibility(View.GONE);
        }

        // A remote load starts only for a non-empty icon URL; otherwise the local resource stays.
        if(!FormatUtils.isEmptyOrNull(app.getIconUrl())) {
            HttpUtil.bindImage(holder.icon,app.getIconUrl());
        }

        return container;
    }

    public void enterEditMode(){
        inEditMode = true;
        notifyDataSetChanged();
    }

    public void exitEditMode(){
        inEditMode = false;
        notifyDataSetChanged();
    }
}
