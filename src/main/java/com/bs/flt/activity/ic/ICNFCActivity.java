/*
 * Shows the number, issuer city and balance of a card read over NFC, without writing to it. A tag
 * can arrive with the launching intent, which onCreate passes to onNewIntent, or while the
 * activity is in the foreground. Each read connects, sends the opening command, reads the identity
 * and balance records, closes the tag and fills the views. Any failure shows its message and
 * closes the tag.
 */
package com.bs.flt.activity.ic;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.activity.b.FltCard;
import com.bs.flt.activity.b.NfcHelper;
import com.bs.flt.activity.b.NfcResponse;
import com.bs.flt.activity.b.IsoDepCommands;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.payment.BankData;

import java.io.IOException;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_ic_nfc)
public class ICNFCActivity extends BaseActivity {

    @ViewInject(R.id.icnfc_img_hint)
    private ImageView hintImage;
    @ViewInject(R.id.icnfc_t_hint)
    private TextView hintText;
    @ViewInject(R.id.icnfc_t_cardno)
    private TextView cardNoText;
    @ViewInject(R.id.icnfc_t_issuerID)
    private TextView issuerText;
    @ViewInject(R.id.icnfc_t_balance)
    private TextView balanceText;
    private IsoDep isoDep;
    private final String readErrorMsg = "读卡失败！请移除卡片后，重新贴紧后重试！";
    private NfcHelper nfcHelper = new NfcHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfcHelper.initAdapter(this);
        if (!nfcHelper.isEnabled()) {
            showError(nfcHelper.getMessage());
            hintImage.setImageResource(R.drawable.wallet_nfc_readcard_not_support_nfc);
        }
        // The activity can be started by the tag discovery itself, so the launching intent is
        // handled like a new one; intents with other actions are ignored.
        onNewIntent(getIntent());
    }

    @Event({R.id.common_head_btn_left})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                this.onBackPressed();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcHelper.isEnabled()) {
            nfcHelper.enableForeground(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcHelper.isEnabled()) {
            nfcHelper.disableForeground(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            handleNfcIntent(intent);
        }
    }

    /**
     * Runs on the UI thread, so the card exchange and the view updates happen together here.
     */
    private void handleNfcIntent(Intent intent) {
        if (!nfcHelper.isEnabled()) {
            return;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            showError(readErrorMsg);
        } else {
            try {
                connectTag();
                NfcResponse response = IsoDepCommands.transceiveFormattedAlt(isoDep, IsoDepCommands.EMPTY_RESPONSE);
                if (!response.isSuccess()) {
                    throw new Exception(response.getMsg());
                }
                // Kept apart from response, which is reused for the balance read.
                NfcResponse uidResponse = IsoDepCommands.readEmpty(isoDep);
                if (!uidResponse.isSuccess()) {
                    throw new Exception(uidResponse.getMsg());
                }
                response = IsoDepCommands.readDefault(isoDep);
                if (!response.isSuccess()) {
                    throw new Exception(response.getMsg());
                }
                closeTag();
                FltCard data = IsoDepCommands.parseCardInfo(uidResponse.getData());
                cardNoText.setText(String.format("卡        号：%s", data.getCardNo()));
                issuerText.setText(String.format("发  卡  方：%s", BankData.getCityName(data.getIssuerId())));
                // parseAmount's result is formatted as is, without the division by 100 applied to
                // cent values in ICLoadActivity.
                balanceText.setText(String.format("当前余额：%.2f", IsoDepCommands.parseAmount(response.getData())));
            } catch (Exception e) {
                showError(e.getMessage());
                closeTag();
            }
        }
    }

    private void showError(String msgStr) {
        showMessage(msgStr);
        hintText.setText(msgStr);
    }

    /**
     * Closes only a connected tag.
     */
    private void closeTag() {
        try {
            if (isoDep != null && isoDep.isConnected()) {
                isoDep.close();
            }
        } catch (IOException ex) {
            showError(readErrorMsg);
        }
    }

    /**
     * Turns a connect IOException into an Exception carrying the read-error text for
     * handleNfcIntent's catch.
     */
    private void connectTag() throws Exception {
        try {
            if (isoDep != null) {
                isoDep.connect();
            }
        } catch (IOException ex) {
            throw new Exception(readErrorMsg);
        }
    }
}
