/*
 * List adapter that shows each app group as a title above a four-column grid, and each grid is
 * backed by its own AppGridAdapter. The owning AppsActivity receives grid item clicks. The group's
 * row position is stored in the grid's tag, so the handler can tell which group was clicked. The
 * edit-mode flag is pushed down to the grid every time a row is bound.
 */
package com.bs.flt.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.activity.AppsActivity;
import com.bs.flt.bill.AppGroup;
import com.bs.flt.view.FixGridView;

import java.util.List;

/**
 * 所有应用进行分组展示
 */
public class AppGroupAdapter extends BaseAdapter {

    private AppsActivity activity;
    private List<AppGroup> groups;
    private boolean inEditMode;

    class GroupViewHolder {
        TextView title;
        FixGridView grid;
    }

    public AppGroupAdapter(AppsActivity activity, List<AppGroup> data){
        groups = data;
        this.activity = activity;
        inEditMode = false;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View container;
        GroupViewHolder holder;

        if(convertView==null) {
            holder = new GroupViewHolder();
            container = LayoutInflater.from(activity).inflate(R.layout.listview_item_apps,null);
            holder.title = (TextView)container.findViewById(R.id.apps_item_title);
            holder.grid = (FixGridView)container.findViewById(R.id.apps_item_grid);
            container.setTag(holder);
        } else {
            container = convertView;
            holder = (GroupViewHolder)container.getTag();
        }

        AppGroup group = groups.get(position);

        holder.title.setText(group.getTitle());

        // A new grid adapter is created on every bind, so no grid adapter outlives a refresh and
        // the edit state must be reapplied below.
        AppGridAdapter adapter = new AppGridAdapter(activity,group.getApps());
        holder.grid.setAdapter(adapter);
        holder.grid.setNumColumns(4);
        holder.grid.setOnItemClickListener(activity);
        // The row position in the grid's tag is what lets a click handler, which only receives the
        // grid, map back to the right group.
        holder.grid.setTag(position);

        // Copies this adapter's mode onto the fresh grid adapter; either call also makes that grid
        // redraw.
        if(inEditMode){
            adapter.enterEditMode();
        } else{
            adapter.exitEditMode();
        }
        return container;
    }

    /**
     * Refreshing the list rebinds every visible row, which is how the new mode reaches each grid.
     */
    public void enterEditMode(){
        inEditMode = true;
        notifyDataSetChanged();
    }

    public void exitEditMode(){
        inEditMode = false;
        notifyDataSetChanged();
    }

    public boolean isEditMode(){
        return inEditMode;
    }
}
