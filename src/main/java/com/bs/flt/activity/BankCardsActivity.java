/*
 * Lists the user's bound bank cards, lets them switch an edit mode to unbind a card, and opens the
 * add-card screen from a footer row under the list. onCreate wires the footer, adapter and loading
 * dialog, then calls loadCards. loadCards posts the session token and refills the shared cards
 * list that the adapter reads. The list reloads again on a login or card-binding NavEvent, on the
 * reload button, and after a successful unbind. showUnbindDialog takes a list position, asks for
 * confirmation and posts the unbind request. The event-bus registration made in onCreate is
 * released in onDestroy.
 */
package com.bs.flt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.adapter.BankCardAdapter;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.bill.BankCard;
import com.bs.flt.bill.NavEvent;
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

/**
 * 银行绑定卡
 *
 */
@ContentView(R.layout.activity_bank_cards)
public class BankCardsActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.bankcards_head)
    private HeadView headView;
    @ViewInject(R.id.bankcards_loadview)
    private LoadView loadView;
    @ViewInject(R.id.bankcards_listview)
    private ListView listView;


    private BankCardAdapter adapter;
    private LoadingDialog toaster;
    private LinearLayout footerView;

    /**
     * Client-side cap, checked only when the footer is tapped: with 5 cards loaded, 5 >= 5, so the
     * add screen is refused.
     */
    private final int maxCards = 5;

    /**
     * The adapter is built on this same list instance, so it is only ever cleared and refilled in
     * place; assigning a new list would leave the adapter showing the old one.
     */
    private List<BankCard> cards = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lets refresh receive NavEvent posts; the matching unregister in onDestroy
        // stops events reaching a destroyed activity.
        EventBus.getDefault().register(this);

        footerView = (LinearLayout) View.inflate(this, R.layout.listview_bottom_add, null);
        footerView.setOnClickListener(this);
        // The footer is attached before setAdapter because older Android versions reject
        // addFooterView after an adapter is set.
        listView.addFooterView(footerView);

        adapter = new BankCardAdapter(cards, this);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        toaster = new LoadingDialog(this);
        loadCards();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it ends in adapter and view updates; NavEvent types other
     * than these two are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(NavEvent event) {
        switch (event.getType()) {
            case LOGIN:
                loadCards();
                break;
            case BINDBANKCARD:
                loadCards();
                break;
        }
    }

    @Event({R.id.common_head_btn_left, R.id.common_head_btn_right, R.id.common_reload_fail})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                this.onBackPressed();
                break;
            case R.id.common_head_btn_right:
                // The right button's title doubles as the edit-mode state: "完成" means edit mode is
                // on, so a tap turns it off and shows "编辑", and any other title turns it on.
                if ("完成".equals(headView.getRightTitle())) {
                    headView.setRightTitle("编辑");
                    adapter.disableEditMode();
                } else {
                    headView.setRightTitle("完成");
                    adapter.enableEditMode();
                }
                break;
            case R.id.common_reload_fail:
                loadCards();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the footer always leaves edit mode, resetting the title only if it was showing
        // "完成".
        if ("完成".equals(headView.getRightTitle())) {
            headView.setRightTitle("编辑");
        }
        adapter.disableEditMode();

        if (cards.size() >= maxCards) {
            toaster.showWarning(String.format("最多允许绑定【%d】张银行卡!", maxCards));
        } else {
            openNextActivity(BCAddActivity.class);
        }
    }

    private void loadCards() {
        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);
        // The load view is handed to the request, and its reload button comes back through
        // handleEvent to call this method again.
        HttpUtil.postWithLoadView(ApiConfig.BANK_CARD_LIST_URL, params, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                List<BankCard> items = JSON.parseArray(obj.getString("data"), BankCard.class);
                // The list is cleared even when "data" is missing or empty, so an empty response
                // leaves an empty list rather than stale cards.
                cards.clear();
                if (items != null && items.size() > 0) {
                    cards.addAll(items);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(HttpError error) {
            }
        });
    }

    public void showUnbindDialog(int position) {
        // The card is captured before the dialog opens, so confirming unbinds this card even if
        // the list reloads meanwhile; position must be a valid index into cards.
        final BankCard card = cards.get(position);
        AlertView dialog = new AlertView("重要提示", String.format("你确认解绑该卡！\n %s", card.getBankCard()), null, null,
                new String[]{"确定", "取消"}, this, com.bs.flt.base.view.AlertView.Style.Alert,
                new AlertItemListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // This position is the button index, not the list row: 0 is "确定"; 1 ("取消")
                        // falls through and does nothing.
                        switch (position) {
                            case 0:
                                adapter.disableEditMode();
                                unbindCard(card);
                                break;
                        }
                    }
                });
        dialog.show();
    }


    private void unbindCard(BankCard card) {
        Map<String, String> params = new HashMap<>();
        // The card is sent by its id, together with the session token.
        params.put("bankCardID", card.getId());
        params.put("token", ApiConfig.sessionUserNo);
        HttpUtil.postWithLoading(ApiConfig.UNBIND_BANK_CARD_URL, params, toaster, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                toaster.showSuccess("解绑成功！");
                // The list is fetched again rather than edited locally, so it reflects what the
                // server now holds.
                loadCards();
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }
}
