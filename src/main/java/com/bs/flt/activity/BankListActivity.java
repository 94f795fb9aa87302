/*
 * Bank picker that runs in one of two modes chosen by the caller's "TYPE" extra. Mode 9000 picks a
 * bank name and returns it as "bank"; mode 9001 picks a deposit bank for the "BANK" extra and
 * returns the matching BankCardBrief as "depositBank". loadList reads the mode, sets the title and
 * hint, and starts the matching request. Each successful response fills bankNames, which the
 * adapter shows, and allBankNames, the unfiltered copy. Typing filters bankNames from
 * allBankNames, and a row click reads the name back from the adapter and finishes with RESULT_OK.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.callback.TextChangeListener;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.InputView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.bill.BankCardBrief;
import com.bs.flt.payment.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 银行列表
 */
@ContentView(R.layout.activity_bank_list)
public class BankListActivity extends BaseActivity implements AdapterView.OnItemClickListener, TextChangeListener {

    /**
     * Values the caller must put in "TYPE"; any other value sets no title, loads nothing, and
     * ignores row clicks.
     */
    private static final int selectBankMode = 9000;
    private static final int selectDepositBankMode = 9001;

    @ViewInject(R.id.banklist_head)
    private HeadView headView;
    @ViewInject(R.id.banklist_load)
    private LoadView loadView;
    @ViewInject(R.id.banklist_name)
    private InputView nameInput;
    @ViewInject(R.id.banklist_list)
    private ListView listView;

    private ArrayAdapter<String> adapter;
    private int mode;
    /**
     * bankNames backs the adapter and holds the filtered view; allBankNames keeps the last full
     * response for filtering.
     */
    private List<String> bankNames = new ArrayList<>();
    private List<String> allBankNames = new ArrayList<>();
    /**
     * Keyed by deposit-bank name and rebuilt on each deposit response; when two cards share a
     * name, the later one wins.
     */
    private Map<String, BankCardBrief> depositBankMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nameInput.setInputWatcher(this);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, bankNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        this.loadList();
    }


    @Event({R.id.common_head_btn_left, R.id.common_reload_fail})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                this.onBackPressed();
                break;
            case R.id.common_reload_fail:
                this.loadList();
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Keeps names containing the typed text as an exact substring; typing "建设" keeps only
        // names with those characters, and clearing the box restores every name.
        bankNames.clear();
        for (String item : allBankNames) {
            if (item.contains(text)) {
                bankNames.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        switch (mode) {
            case selectBankMode:
                // The name comes from the adapter, so index refers to the filtered list currently
                // shown, not to allBankNames.
                String bankName = adapter.getItem(index);
                Intent intent = new Intent();
                intent.putExtra("bank", bankName);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case selectDepositBankMode:
                this.selectDepositBank(index);
                break;
        }
    }


    private void loadList() {
        // Read on every load, so a reload re-applies the caller's mode; the intent must carry
        // extras or getExtras() returns null here.
        mode = getIntent().getExtras().getInt("TYPE");
        String bank = getIntent().getExtras().getString("BANK");
        switch (mode) {
            case selectBankMode:
                headView.setHeadTitle("选择银行");
                nameInput.getInputEdit().setHint("银行名称");
                loadBanks();
                break;
            case selectDepositBankMode:
                headView.setHeadTitle("选择开户行");
                nameInput.getInputEdit().setHint("开户行名称");
                // The "其他银行" entry that loadBanks appends is sent as an empty bank value instead
                // of as that label.
                loadDepositBanks("其他银行".equals(bank) ? "" : bank);
                break;
        }
    }


    private void loadBanks() {
        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);

        HttpUtil.postWithLoadView(ApiConfig.BANKS_URL, params, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                bankNames.clear();
                JSONArray datas = jsonObject.getJSONArray("data");
                // Missing data is treated as an empty array, so the list still ends with the
                // "其他银行" entry.
                if (datas == null) datas = new JSONArray();
                for (int i = 0; i < datas.size(); i++) {
                    String name = String.valueOf(datas.get(i));
                    if (!FormatUtils.isEmptyOrNull(name)) {
                        bankNames.add(name);
                    }
                }
                // Added after the server names on every successful load, even when the response
                // has none.
                bankNames.add("其他银行");
                adapter.notifyDataSetChanged();
                // The full copy is taken after the fixed entry is added, so filtering can also
                // find it; any text already typed is not re-applied to the new list.
                allBankNames.clear();
                allBankNames.addAll(bankNames);
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }

    private void loadDepositBanks(String bank) {
        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);
        params.put("bank", bank);

        HttpUtil.postWithLoadView(ApiConfig.DEPOSIT_BANKS_URL, params, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                bankNames.clear();
                depositBankMap = new HashMap<>();
                List<BankCardBrief> cards = JSON.parseArray(obj.getString("data"), BankCardBrief.class);
                if (cards == null) cards = new ArrayList<>();
                for (BankCardBrief card : cards) {
                    // Unlike loadBanks, names are added as received, with no empty-name check and
                    // no extra entry.
                    bankNames.add(card.getDepositBank());
                    depositBankMap.put(card.getDepositBank(), card);
                }
                adapter.notifyDataSetChanged();
                allBankNames.clear();
                allBankNames.addAll(bankNames);
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }

    private void selectDepositBank(int index) {
        String bankName = adapter.getItem(index);
        // Looks up the card by its displayed name in the map built by loadDepositBanks, then
        // clears its BocCard flag before handing it back.
        BankCardBrief item = depositBankMap.get(bankName);
        item.setBocCard(false);
        Intent intent = new Intent();
        // Passing the object as an extra requires BankCardBrief to be Serializable or Parcelable,
        // because those are the only object types Intent.putExtra accepts.
        intent.putExtra("depositBank", item);
        setResult(RESULT_OK, intent);
        finish();
    }

}
