/*
 * Lists the cards bound to the current account and lets the user add or unbind them. onCreate
 * registers with EventBus, adds a footer row that opens ICAddActivity, and loads the list through
 * a signed POST whose cardList field holds Base64-encoded JSON. The cards list backs
 * CardBagAdapter and is refilled on every load. LOGIN and BINDCARD events reload it, and the
 * header's right button switches the adapter's edit mode. confirmUnbind is public so other code
 * can start it; it asks for confirmation, then sends a signed unbind request that reloads the list
 * on success.
 */
package com.bs.flt.activity.ic;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.R;
import com.bs.flt.adapter.CardBagAdapter;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.bill.CardItem;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.RsaSigner;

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

/**
 * ICBagActivity
 * 用户绑定的IC卡
 */
@ContentView(R.layout.activity_ic_bag)
public class ICBagActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.icbag_head)
    private HeadView headView;
    @ViewInject(R.id.icbag_loadview)
    private LoadView loadView;
    @ViewInject(R.id.icbag_listview)
    private ListView listView;

    private CardBagAdapter adapter;
    /**
     * Owned by this activity and given to CardBagAdapter; it is changed in place and followed by
     * notifyDataSetChanged, so the adapter always sees the same list object.
     */
    private List<CardItem> cards = new ArrayList<>();
    private LoadingDialog messageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy so events stop reaching a destroyed activity.
        EventBus.getDefault().register(this);

        //添加按钮
        LinearLayout footerView = (LinearLayout)View.inflate(this, R.layout.listview_bottom_add, null);
        footerView.setOnClickListener(this);

        listView.addFooterView(footerView);
        adapter = new CardBagAdapter(cards, this);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        //通用控件
        messageDialog = new LoadingDialog(this);

        //加载数据
        loadCards();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The MAIN thread mode lets loadCards and the adapter touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(NavEvent event) {
        switch (event.getType()) {
            case LOGIN:
                //重新加载卡数据
                loadCards();
                break;
            case BINDCARD:
                //卡列表需重新加载
                loadCards();
                break;
        }
    }

    //事件处理
    @Event({R.id.common_head_btn_left, R.id.common_head_btn_right, R.id.common_reload_fail})
    private void handleEvent(View v) {
        super.hideKeyboard(v); //隐藏键盘
        switch(v.getId()) {
            case R.id.common_head_btn_left:
                //返回
                onBackPressed();
                break;
            case R.id.common_head_btn_right:
                //编辑模式
                if(!"完成".equals(headView.getRightTitle())) {
                    headView.setRightTitle("完成");
                    adapter.enterEditMode();
                }
                else {
                    headView.setRightTitle("编辑");
                    adapter.exitEditMode();
                }
                break;
            // Lets the user retry after a failed load.
            case R.id.common_reload_fail:
                loadCards();
                break;
        }
    }


    //------------------------------------------ 业务 ------------------------------------------

    private void loadCards() {
        Map<String, String> params = new HashMap<>();
        params.put("appVer", "V01");
        params.put("devType", "IC");
        params.put("app_id", "YOUR_APP_ID");
        params.put("access_token", ApiConfig.sessionUserNo);

        params.put("sign", RsaSigner.signParams(params));

        HttpUtil.postWithLoadView(ApiConfig.CARD_LIST_URL, params, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                // cardList is Base64 text that decodes to a JSON array of CardItem; new String
                // uses the platform default charset.
                List<CardItem> serverCards = JSON.parseArray(new String(Base64.decode(obj.getString("cardList"), Base64.DEFAULT)), CardItem.class);

                cards.clear();
                // A null or empty result leaves the list cleared, so the view shows no cards.
                if(serverCards != null && serverCards.size() > 0) {
                    cards.addAll(serverCards);
                }

                adapter.notifyDataSetChanged();
            }
            @Override
            public void onFailure(HttpError error) {
            }
        });
    }

    /**
     * 确认解绑
     */
    public void confirmUnbind(final String cardNo, final String issuerId) {
        // The button order fixes the positions: 0 is 确定 and 1 is 取消, and only 0 goes on to unbind.
        new AlertView("重要提示", String.format("你确认解绑该卡！\n %s", cardNo), null, null, new String[]{"确定", "取消"}, this, AlertView.Style.Alert, new AlertItemListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if(position == 0) {
                    // Edit mode is left before the request so the reloaded list does not come back
                    // in edit mode.
                    adapter.exitEditMode();
                    unbindCard(cardNo, issuerId);
                }
            }
        }).show();
    }

    /**
     * 解绑
     * @param cardNo
     * @param issuerId
     */
    private void unbindCard(final String cardNo, String issuerId) {
        Map<String, String> params = new HashMap<>();
        params.put("appVer", "V01");
        params.put("devType", "IC");
        params.put("app_id", "YOUR_APP_ID");
        params.put("access_token", ApiConfig.sessionUserNo);

        params.put("cardNo", cardNo);
        params.put("issuerID", issuerId);

        // Signed after cardNo and issuerID are added, so both are covered by the signature.
        params.put("sign", RsaSigner.signParams(params));
        HttpUtil.postWithLoading(ApiConfig.UNBIND_CARD_URL, params, messageDialog, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                //弹框
                messageDialog.showSuccess("解绑成功！");
                //更新列表
                loadCards();
            }
            @Override
            public void onFailure(HttpError error) {
            }
        });
    }

    //------------------------------------------ 响应 ------------------------------------------

    /**
     * 添加卡
     * @param v
     */
    @Override
    public void onClick(View v) {
        // The title is reset only when it reads 完成, and edit mode is always left, so the header
        // and the adapter agree before ICAddActivity opens.
        if("完成".equals(headView.getRightTitle())) {
            //退出编辑模式
            headView.setRightTitle("编辑");
        }
        adapter.exitEditMode();
        openNextActivity(ICAddActivity.class);
    }
}
