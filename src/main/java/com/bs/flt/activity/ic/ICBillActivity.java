/*
 * Shows a card's bills page by page, grouped under month headers, and lets the user filter them by
 * pay type and query text. A refresh resets to page one and fetches through requestBills, while
 * pull-up fetches further pages through loadPage. Both callbacks feed onBillsLoaded, which appends
 * to bills, rebuilds displayItems with groupByMonth and switches pull-load on or off from the
 * response. The fields cardNo, payType and pageNo hold the query state shared by both fetch paths
 * and changed by the query popup.
 */
package com.bs.flt.activity.ic;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.activity.BillInfoActivity;
import com.bs.flt.adapter.BillListAdapter;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.view.XListView;
import com.bs.flt.bill.BillItem;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.view.BillQueryPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_ic_bill)
public class ICBillActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.OnXListViewListener {

    /**
     * Intent extra key whose string value becomes the initial cardNo query.
     */
    public static final String EXTRA_IC_BILL_NO = "IC_BILL_NO";

    @ViewInject(R.id.ic_bill_head)
    private HeadView head;
    @ViewInject(R.id.ic_bill_load)
    private LoadView loadView;
    @ViewInject(R.id.ic_bill_list)
    private XListView listView;

    /**
     * Every bill fetched since the last refresh, in arrival order, without headers.
     */
    private List<BillItem> bills = new ArrayList<>();
    /**
     * The list the adapter renders; groupByMonth rebuilds it from bills with month header items
     * added.
     */
    private List<BillItem> displayItems = new ArrayList<>();
    private BillListAdapter adapter;
    private BillQueryPopup queryPopup;

    /**
     * The page last requested; it starts at 1 and resets to 1 on each refresh.
     */
    private int pageNo = 1;
    private String cardNo = "";
    /**
     * -1 asks for all bills, 0 for offline and 1 for online, as set by the popup buttons.
     */
    private int payType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter, listeners and cardNo from the intent are set here, so this must run before
        // the first onRefresh sends a request.
        initViews();
        onRefresh();
    }

    private void initViews(){
        adapter = new BillListAdapter(displayItems, this);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(this);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // The bundle can exist without this key, in which case cardNo becomes null rather than
            // empty.
            cardNo = bundle.getString(EXTRA_IC_BILL_NO);
        }

        queryPopup = new BillQueryPopup(this);
        queryPopup.setQueryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(queryPopup.isShowing()){
                    queryPopup.dismiss();
                }

                // Each filter button also takes the popup's query text as the new cardNo. Any
                // other id leaves both values as they were but still refreshes.
                switch (view.getId()){
                    case R.id.popup_query_offline_pay:
                        payType = 0;
                        cardNo = queryPopup.getQueryInfo();
                        break;
                    case R.id.popup_query_online_pay:
                        payType = 1;
                        cardNo = queryPopup.getQueryInfo();
                        break;
                    case R.id.popup_query_all:
                        payType = -1;
                        cardNo = queryPopup.getQueryInfo();
                        break;
                }

                onRefresh();
            }
        });
    }

    @Event({R.id.common_head_btn_left, R.id.common_head_btn_right,
            R.id.common_reload_fail})
    private void handleEvent(View view){

        // The keyboard is hidden first, so the popup or the previous screen does not open with it
        // showing.
        super.hideKeyboard(view);
        switch (view.getId()){
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.common_head_btn_right:
                queryPopup.show(head);
                break;
            case R.id.common_reload_fail:
                onRefresh();
                break;
        }

    }

    @Override
    public void onRefresh() {

        // Pull-load stays off until onBillsLoaded reads nextStatus, so a load-more cannot start
        // while page one is in flight.
        bills.clear();
        listView.setPullLoadEnable(false);
        pageNo = 1;
        requestBills();
    }

    @Override
    public void onLoadMore() {
        // The counter moves ahead before the request; loadPage's failure path moves it back.
        pageNo ++;
        loadPage(pageNo);
    }

    private void requestBills(){
        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);
        params.put("cardNo", cardNo);
        params.put("type", String.valueOf(payType));
        params.put("pageNo", String.valueOf(pageNo));

        // Only the refresh path passes loadView. Its reload-fail button is handled in handleEvent
        // and runs onRefresh again.
        HttpUtil.postWithLoadView(ApiConfig.BILL_URL, params, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                onBillsLoaded(response);
            }

            @Override
            public void onFailure(HttpError error) {
                listView.stopLoading();
            }
        });
    }

    /**
     * This parameter shadows the field, so the failure callback writes the field through
     * ICBillActivity.this.
     */
    private void loadPage(int pageNo){
        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);
        params.put("cardNo", cardNo);
        params.put("type", String.valueOf(payType));
        params.put("pageNo", String.valueOf(pageNo));

        HttpUtil.post(ApiConfig.BILL_URL, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                onBillsLoaded(response);
            }

            @Override
            public void onFailure(HttpError error) {
                // The failed page is asked for again on the next pull.
                ICBillActivity.this.pageNo = pageNo - 1;
                listView.stopLoading();
            }
        });
    }

    private void onBillsLoaded(JSONObject response){
        listView.stopLoading();
        JSONArray data = response.getJSONArray("data");
        // An empty later page ends pull-load; the no-data view shows only when no bill is shown.
        if(data == null || data.size() == 0){
            listView.setPullLoadEnable(false);
            if(bills.isEmpty()){
                loadView.showNoData();
            }
            return;
        }

        // Each bill is appended after those already held, so later pages extend the list in server
        // order.
        for(int i = 0; i < data.size(); i ++){
            JSONObject object = data.getJSONObject(i);
            BillItem item = new BillItem();
            item.setViewType(1);
            item.setMemo(object.getString("memo"));
            // The server's type arrives as a string and is parsed here; onItemClick opens details
            // only when it is 1.
            item.setType(Integer.valueOf(object.getString("type")));
            item.setTranDate(object.getString("tranDate"));
            item.setTranTime(object.getString("tranTime"));
            item.setId(object.getString("id"));
            // Fee is read as BigDecimal and stored as its string form.
            item.setFee(object.getBigDecimal("fee").toString());
            bills.add(item);
        }

        groupByMonth();
        adapter.notifyDataSetChanged();

        Integer nextStatus = response.getInteger("nextStatus");
        //1、表示还有后面的下一页；0、表示是最后一页
        if(nextStatus == 0){
            listView.setPullLoadEnable(false);
        }else{
            listView.setPullLoadEnable(true);
        }
    }

    // Inserts a month header item before each run of bills from the same month
    private void groupByMonth(){
        // The list is rebuilt from bills on every page, so headers from earlier passes never pile
        // up.
        displayItems.clear();
        displayItems.addAll(bills);
        if(displayItems.size() <= 0){
            return;
        }

        // Characters 4 and 5 of tranDate are taken as the month. Every tranDate must have at least
        // six characters or substring throws.
        String currentMonth = displayItems.get(0).getTranDate().substring(4, 6);
        for(int i = 0; i < displayItems.size(); i ++){
            String month = displayItems.get(i).getTranDate().substring(4, 6);
            if(!currentMonth.equals(month)){
                currentMonth = month;

                BillItem headItem = new BillItem();
                headItem.setViewType(0);
                // The header keeps its month in tranTime, since header rows have no time of their
                // own.
                headItem.setTranTime(month);
                // After the insert the bill sits at i+1, and the i++ plus the loop step moves past
                // it. For months A, A, B the loop yields A, A, header B, B.
                displayItems.add(i, headItem);
                i++;
            }
        }

        // The first month's header is added last, at index 0. The A, A, header B, B example
        // becomes header A, A, A, header B, B.
        BillItem headItem = new BillItem();
        headItem.setViewType(0);
        headItem.setTranTime(displayItems.get(0).getTranDate().substring(4, 6));
        displayItems.add(0, headItem);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is the list view's header
        BillItem item = displayItems.get(position - 1);
        // Header rows (viewType 0) are ignored.
        if(item.getViewType() != 1){
            return;
        }

        if(item.getType() != 1){
            return;
        }

        if(FormatUtils.isEmptyOrNull(item.getId())){
            return;
        }

        // Only rows with type 1 and a non-empty id reach here; the id is passed as platformNo with
        // ordType "1".
        Bundle bundle = new Bundle();
        bundle.putString("platformNo", item.getId());
        bundle.putString("ordType", "1");
        launchActivity(BillInfoActivity.class, bundle);
    }
}
