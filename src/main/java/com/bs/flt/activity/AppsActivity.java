/*
 * All-apps screen that loads the user's own apps and the grouped catalogue from the server. It
 * shows the user's apps in a four-column grid that can be dragged to reorder, and the catalogue as
 * a list of group grids. The header's right button toggles an edit mode that both adapters share:
 * while editing, tapping a catalogue app appends it to myApps, and tapping the button again saves
 * the list as comma-joined ids. myApps and groups are the same list objects the adapters were
 * built with, so they are only cleared and refilled in place. After every change, refreshLists
 * recomputes each catalogue app's added flag and then notifies both adapters.
 */
package com.bs.flt.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.activity.open.OpenApiHelper;
import com.bs.flt.adapter.AppGroupAdapter;
import com.bs.flt.adapter.MyAppAdapter;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.bill.AppGroup;
import com.bs.flt.bill.AppInfo;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.listener.ItemDragHelperCallback;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.BankData;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全部应用：分组展示，编辑我的应用（拖动排序、删除、添加）
 */
@ContentView(R.layout.activity_apps)
public class AppsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.apps_head)
    private HeadView headView;
    @ViewInject(R.id.apps_load)
    private LoadView loadView;
    @ViewInject(R.id.apps_my)
    private RecyclerView myAppsView;
    @ViewInject(R.id.apps_list)
    private ListView groupsView;

    /**
     * MyAppAdapter holds this same list object, so mutate it in place and never reassign it, or
     * the grid keeps showing the old list.
     */
    private List<AppInfo> myApps = new ArrayList<>();
    /**
     * AppGroupAdapter holds this same list object, so it follows the same in-place rule as myApps.
     */
    private List<AppGroup> groups = new ArrayList<>();
    private MyAppAdapter myAppAdapter;
    private AppGroupAdapter groupAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myAppAdapter = new MyAppAdapter(this, myApps);
        myAppsView.setLayoutManager(new GridLayoutManager(this, 4));
        myAppsView.setAdapter(myAppAdapter);
        new ItemTouchHelper(new ItemDragHelperCallback(myAppAdapter)).attachToRecyclerView(myAppsView);
        groupAdapter = new AppGroupAdapter(this, groups);
        groupsView.setAdapter(groupAdapter);
        // Both requests run at once and either may finish first, so each success handler calls
        // refreshLists to recompute the added flags against whatever the other list currently
        // holds.
        loadApps();
    }

    @Event({R.id.common_head_btn_left, R.id.common_head_btn_right, R.id.common_reload_fail})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.common_head_btn_right:
                // The right button is a toggle: in edit mode it saves, and it only leaves edit
                // mode once the server accepts; otherwise it puts the catalogue and then the
                // my-apps grid into edit mode.
                if (myAppAdapter.isEditMode()) {
                    saveMyApps();
                } else {
                    enterEditMode();
                    myAppAdapter.enterEditMode();
                }
                break;
            case R.id.common_reload_fail:
                // Retries both requests, not just the one that failed.
                loadApps();
                break;
        }
    }

    /**
     * 分组网格点击：编辑时添加到我的应用，否则打开应用；网格的tag为分组位置
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent grid's tag holds its group index and position indexes within that group; for
        // example, tag 2 with position 3 is the fourth app of the third group.
        AppInfo app = groups.get((Integer) parent.getTag()).getApps().get(position);
        if (groupAdapter.isEditMode()) {
            // contains uses AppInfo equality, so a repeated tap on an app already added is ignored
            // and myApps never holds the same app twice.
            if (!myApps.contains(app)) {
                myApps.add(app);
                refreshLists();
            }
        } else if (app.getIcon() == R.drawable.icon_app_phone) {
            AppUtils.callPhone(this);
        } else if (!FormatUtils.isEmptyOrNull(app.getMbUrl())) {
            OpenApiHelper.openAppRecharge(this, app);
        } else {
            showToast(String.format("[%s]该业务建设中...", app.getAppName()));
        }
    }

    /**
     * 其余部分随我的应用进入编辑状态
     */
    public void enterEditMode() {
        headView.setRightTitle("完成");
        groupAdapter.enterEditMode();
    }

    /**
     * 我的应用变动后刷新两个列表及已添加标记
     */
    public void refreshLists() {
        // Marks every catalogue app that has an equal entry in myApps. The cost grows with the
        // number of groups times apps per group times the size of myApps.
        for (AppGroup group : groups) {
            for (AppInfo app : group.getApps()) {
                app.setHasAdd(myApps.contains(app));
            }
        }
        myAppAdapter.notifyDataSetChanged();
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a new map on each call, so saveMyApps can add appIDs without affecting other
     * requests. token is the session user number and cityID is the code of the current city.
     */
    private Map<String, String> sessionParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);
        params.put("cityID", BankData.getCityCode(ApiConfig.currentCity));
        return params;
    }

    private void setIcons(List<AppInfo> apps) {
        for (AppInfo app : apps) {
            // Icons are local drawables chosen by app name; onItemClick relies on this when it
            // compares icon resources.
            app.setIcon(AppUtils.getAppIconRes(app.getAppName()));
        }
    }

    private void loadApps() {
        HttpUtil.post(ApiConfig.MY_APPS_URL, sessionParams(), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Cleared and refilled rather than replaced, because myAppAdapter holds this list
                // object.
                myApps.clear();
                myApps.addAll(JSON.parseArray(response.getString("data"), AppInfo.class));
                setIcons(myApps);
                refreshLists();
            }

            // A failed my-apps request is ignored and leaves the grid unchanged.
            @Override
            public void onFailure(HttpError e) {
            }
        });
        // Only the catalogue request drives loadView, so only its progress and failure are
        // reflected there.
        HttpUtil.postWithLoadView(ApiConfig.QUERY_APPS_URL, sessionParams(), loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                groups.clear();
                groups.addAll(JSON.parseArray(response.getString("data"), AppGroup.class));
                for (AppGroup group : groups) {
                    setIcons(group.getApps());
                }
                refreshLists();
            }

            @Override
            public void onFailure(HttpError e) {
            }
        });
    }

    private void saveMyApps() {
        StringBuilder ids = new StringBuilder();
        for (AppInfo app : myApps) {
            // Joins the ids with commas and no trailing separator; for example, ids 3, 7 and 12
            // give "3,7,12", and an empty myApps sends an empty string. The order follows myApps
            // at the moment of saving.
            ids.append(ids.length() == 0 ? "" : ",").append(app.getAppId());
        }
        Map<String, String> params = sessionParams();
        params.put("appIDs", ids.toString());
        HttpUtil.post(ApiConfig.SAVE_MY_APPS_URL, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Edit mode ends only after a successful save; if the save fails, a toast is shown
                // and both lists stay editable so the user can try again.
                headView.setRightTitle("编辑");
                myAppAdapter.exitEditMode();
                groupAdapter.exitEditMode();
                // Posts a MYAPP navigation event on the default EventBus for its subscribers.
                EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.MYAPP));
            }

            @Override
            public void onFailure(HttpError e) {
                showToast(e.getMessage());
            }
        });
    }
}
