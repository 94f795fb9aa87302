/*
 * RecyclerView adapter for the user's own app list, which it edits in place: drag-and-drop
 * reorders the list, and in edit mode a tap removes an entry. Drag callbacks arrive through
 * ItemDragHelperCallback.ItemMoveListener, and selecting an item to drag switches both
 * AppsActivity and this adapter into edit mode. Outside edit mode a tap launches the app. The
 * phone entry places a call, apps with a mobile URL open their recharge page, and the rest show an
 * under-construction toast.
 */
package com.bs.flt.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.activity.AppsActivity;
import com.bs.flt.activity.open.OpenApiHelper;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.util.ToastUtils;
import com.bs.flt.bill.AppInfo;
import com.bs.flt.listener.ItemDragHelperCallback;
import com.bs.flt.payment.AppUtils;

import java.util.List;

/**
 * 我的应用-布局适配器
 */
public class MyAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener,ItemDragHelperCallback.ItemMoveListener {

    private AppsActivity activity;
    private boolean inEditMode;
    /**
     * The caller's list is kept by reference, so moves and removals made here change that list
     * too.
     */
    private List<AppInfo> apps;

    public MyAppAdapter(AppsActivity context,List<AppInfo> apps){
        this.activity = context;
        this.apps = apps;
        inEditMode = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.gridview_item_app_all,parent,false);
        AppViewHolder appViewHolder = new AppViewHolder(view);
        // The click listener is attached once per created holder; onClick finds the item through
        // the tag set in onBindViewHolder.
        appViewHolder.itemLayout.setOnClickListener(this);
        return appViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppInfo app = apps.get(position);
        AppViewHolder appViewHolder = (AppViewHolder)holder;
        appViewHolder.name.setText(app.getAppName());
        appViewHolder.icon.setImageResource(app.getIcon());
        // The tag is the holder itself rather than a position, so a tap after a drag still
        // resolves to the current position through getAdapterPosition.
        appViewHolder.itemLayout.setTag(appViewHolder);

        // Edit mode shows a delete marker on every item, while normal mode shows a dot only on new
        // apps. Both branches reset the tag and background because holders are recycled.
        if(inEditMode){
            appViewHolder.itemLayout.setBackgroundResource(R.drawable.bg_border_rect);
            appViewHolder.tagView.setImageResource(R.drawable.icon_app_del);
            appViewHolder.tagView.setVisibility(View.VISIBLE);
        } else {
            appViewHolder.itemLayout.setBackgroundResource(R.color.white);
            if(app.isNew()) {
                appViewHolder.tagView.setVisibility(View.VISIBLE);
                appViewHolder.tagView.setImageResource(R.drawable.icon_point_hint);
            } else
                appViewHolder.tagView.setVisibility(View.GONE);
        }

        if(!FormatUtils.isEmptyOrNull(app.getIconUrl())) {
            HttpUtil.bindImage(appViewHolder.icon,app.getIconUrl());
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * 项目拖拽实现接口回调
     * @param source
     * @param target
     */
    @Override
    public void onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        //要同时更新数据集合和recyclerView

        int fromPos = source.getAdapterPosition();
        // Example: with [A,B,C], moving 0 to 2 removes A to give [B,C], then inserts it at 2 to
        // give [B,C,A]; notifyItemMoved keeps the views in step with the list.
        int destPos = target.getAdapterPosition();

        LogUtils.logDebug(String.format("交换:%d-%d",fromPos,destPos));

        AppInfo app = apps.get(fromPos);
        apps.remove(fromPos);
        apps.add(destPos,app);
        notifyItemMoved(fromPos, destPos);

        LogUtils.logDebug("交换后:"+apps);
    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder source) {
        // A drag started in normal mode first switches the activity and this adapter into edit
        // mode.
        if(!inEditMode) {
            // 修改模式
            activity.enterEditMode();
            enterEditMode();
        }
        final  AppViewHolder appViewHolder = (AppViewHolder)source;
        appViewHolder.itemLayout.setBackgroundResource(R.drawable.bg_border_rect_gray);

        LogUtils.logDebug("选中");
    }

    @Override
    public void onItemClear(RecyclerView.ViewHolder source) {
        final AppViewHolder appViewHolder = (AppViewHolder)source;
        // Restores the edit-mode border, since onItemSelected has already made sure edit mode is
        // on.
        appViewHolder.itemLayout.setBackgroundResource(R.drawable.bg_border_rect);

        LogUtils.logDebug("取消");
    }

    @Override
    public void onClick(View v) {
        // Uses the holder's current adapter position, so the index matches the list after earlier
        // moves.
        int position = ((AppViewHolder) v.getTag()).getAdapterPosition();
        final AppInfo app = apps.get(position);
        switch (v.getId()){
            case R.id.apps_item:
                if(!inEditMode) {
                    // The phone app is recognised by its icon resource rather than by an id.
                    switch (app.getIcon()){
                        case R.drawable.icon_app_phone:
                            AppUtils.callPhone(activity);
                            break;
                        default:
                            if(!FormatUtils.isEmptyOrNull(app.getMbUrl())){
                                OpenApiHelper.openAppRecharge(activity,app);
                            } else {
                                ToastUtils.showLongToast(activity,String.format("[%s]该业务建设中...",app.getAppName()));
                            }
                            break;
                    }
                } else{
                    // Removal is refused when one or fewer apps remain, so taps cannot empty the
                    // list. After a removal the activity refreshes its lists.
                    if(apps.size()<=1) {
                        ToastUtils.showLongToast(activity, "请至少保留一款应用！");
                    } else {
                        apps.remove(position);
                        activity.refreshLists();
                    }
                }
                break;
            default:
                break;
        }
    }

    public boolean isEditMode(){
        return inEditMode;
    }

    public void enterEditMode(){
        inEditMode = true;
        notifyDataSetChanged();
    }

    public void exitEditMode(){
        inEditMode = false;
        notifyDataSetChanged();
    }

    class AppViewHolder extends RecyclerView.ViewHolder{

        private RelativeLayout itemLayout;
        private ImageView icon;
        private TextView name;
        private ImageView tagView;

        public AppViewHolder(View view) {
            super(view);

            itemLayout = (RelativeLayout)view.findViewById(R.id.apps_item);
            icon = (ImageView)view.findViewById(R.id.apps_item_image);
            name = (TextView)view.findViewById(R.id.apps_item_text);
            tagView = (ImageView)view.findViewById(R.id.apps_item_tag);
        }
    }
}
