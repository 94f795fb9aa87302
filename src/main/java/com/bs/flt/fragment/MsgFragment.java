/*
 * Shows the user's notification list page by page and opens a bill detail screen when a row is
 * tapped or a push message arrives. A refresh clears the shared items list and requests page 1,
 * while load-more asks the same endpoint for the next page; both responses pass through
 * handleNotifyList, which appends rows and switches pull-to-load on or off from the server's
 * nextStatus flag. The fragment listens on EventBus from onCreate to onDestroy, refreshing on
 * LOGIN and on each PushMessage.
 */
package com.bs.flt.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.activity.BillInfoActivity;
import com.bs.flt.adapter.MsgListAdapter;
import com.bs.flt.base.BaseFragment;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.view.XListView;
import com.bs.flt.bill.Message2;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.bill.PushMessage;
import com.bs.flt.payment.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_msg)
public class MsgFragment extends BaseFragment implements AdapterView.OnItemClickListener, XListView.OnXListViewListener  {

    @ViewInject(R.id.msg_loadview)
    private LoadView loadView;
    @ViewInject(R.id.msg_listview)
    private XListView listView;

    private MsgListAdapter adapter;
    /**
     * The adapter is built over this same list, so rows appear only after items changes and
     * notifyDataSetChanged is then called.
     */
    private List<Message2> items = new ArrayList<>();

    //分页
    private int page = 1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new MsgListAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(this);
        // The list starts empty with pull-to-load already enabled; rows arrive only after a
        // refresh, which is triggered by LOGIN, a push message or the reload button.
        loadView.showNoData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Event(R.id.common_reload_fail)
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch(view.getId()) {
            case R.id.common_reload_fail:
                // The reload button on the failure view restarts from the first page, not from the
                // current page.
                onRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Clears before the request so the first-page response replaces the list instead of
        // appending. The adapter is told at once, so the list shows no stale rows meanwhile.
        items.clear();
        adapter.notifyDataSetChanged();
        listView.setPullLoadEnable(false);
        requestFirstPage();
    }

    @Override
    public void onLoadMore() {
        // page holds the last requested page, starting at 1. It is incremented before the request
        // and rolled back when that request fails.
        page++;
        loadPage(page);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position is shifted down by one before indexing items, so position 1 opens
        // items[0].
        Message2 message = items.get(position-1);
        Bundle args = new Bundle();
        args.putString("platformNo", message.getPlatformNo());
        args.putString("ordType", message.getOrderType());
        launchActivity(BillInfoActivity.class, args);
    }

    //加载首页
    private void requestFirstPage() {
        // Resetting here means the next load-more asks for page 2. Example: a refresh sets page to
        // 1, a load-more raises it to 2, and if that request fails it drops back to 1.
        page = 1;

        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);
        params.put("page", String.valueOf(page));
        HttpUtil.postWithLoadView(ApiConfig.NOTIFY_LIST_URL, params, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                handleNotifyList(response);
            }

            @Override
            public void onFailure(HttpError error) {
                listView.stopLoading();
            }
        });
    }

    //加载下一页
    private void loadPage(int page) {
        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);
        params.put("page", String.valueOf(page));
        // The parameter shadows the page field, so the failure callback writes the field through
        // MsgFragment.this.
        HttpUtil.post(ApiConfig.NOTIFY_LIST_URL, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                handleNotifyList(response);
            }

            @Override
            public void onFailure(HttpError error) {
                // The page was not shown: the next load-more asks for it again.
                MsgFragment.this.page = page - 1;
                listView.stopLoading();
            }
        });
    }

    private void handleNotifyList(JSONObject response) {
        listView.stopLoading();

        JSONArray array = response.getJSONArray("data");
        // An empty or missing data array returns early and leaves the pull-load setting as it was:
        // off after a refresh, still on after a load-more.
        if(array == null || array.size() == 0) {
            loadView.showNoData();
            return;
        }

        for(int i=0; i<array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            Message2 message = new Message2();
            message.setPlatformNo(obj.getString("platformNo"));
            message.setOrderType(obj.getString("ordType"));
            message.setTitle(obj.getString("notifyText"));
            message.setContent(obj.getString("notifyContent"));
            items.add(message);
        }
        adapter.notifyDataSetChanged();
        // nextStatus 0 marks the last page and disables pull-to-load; any other value leaves it
        // enabled.
        if(response.getInteger("nextStatus") == 0)
            listView.setPullLoadEnable(false);
        else
            listView.setPullLoadEnable(true);
    }

    //--------------------------event handle----------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pushMsg(PushMessage message) {
        // The refresh request is asynchronous, so the detail screen is launched before the list
        // reloads, and the refresh runs even when the message is null.
        onRefresh();
        if(message != null) {
            Bundle args = new Bundle();
            args.putString("platformNo", message.getPlNo());
            args.putString("ordType", message.getOrdType());
            launchActivity(BillInfoActivity.class, args);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void login(NavEvent event) {
        switch(event.getType()) {
            case LOGIN:
                onRefresh();
                break;
            case LOGOUT:
                // LOGOUT changes only the load view; items and page keep their values until the
                // next refresh.
                loadView.showNoData();
                break;
            default:
                break;
        }
    }


}
