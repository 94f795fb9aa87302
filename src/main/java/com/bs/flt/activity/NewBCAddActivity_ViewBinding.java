/*
 * Wires NewBCAddActivity to its layout: the constructor looks up each annotated view, stores it in
 * the activity's fields and attaches click listeners that forward to onViewClicked, and unbind()
 * reverses all of it. The three clickable views are also kept in this object so their listeners
 * can be removed later. Binding must happen after the activity's content view is set, because
 * every lookup starts from the window's decor view and a missing view throws.
 */
package com.bs.flt.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bs.flt.R;
import com.bs.flt.base.view.HeadView;

public class NewBCAddActivity_ViewBinding implements Unbinder {
  private NewBCAddActivity target;

  private View getCodeView;
  private View addView;
  private View commonHeadLeftView;

  @UiThread
  public NewBCAddActivity_ViewBinding(NewBCAddActivity target) {
    // The one-argument form searches from the window's decor view, which holds the whole content
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewBCAddActivity_ViewBinding(final NewBCAddActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has another type; the quoted
    // text only names the field in that error message.
    target.bcaddHead = Utils.findRequiredViewAsType(source, R.id.bcadd_head, "field 'bcaddHead'", HeadView.class);
    target.bcaddName = Utils.findRequiredViewAsType(source, R.id.bcadd_name, "field 'bcaddName'", EditText.class);
    target.bcaddIdcard = Utils.findRequiredViewAsType(source, R.id.bcadd_idcard, "field 'bcaddIdcard'", EditText.class);
    target.bcaddBankNo = Utils.findRequiredViewAsType(source, R.id.bcadd_bank_no, "field 'bcaddBankNo'", EditText.class);
    target.bcaddValidData = Utils.findRequiredViewAsType(source, R.id.bcadd_valid_data, "field 'bcaddValidData'", EditText.class);
    target.validDataLy = Utils.findRequiredViewAsType(source, R.id.valid_data_ly, "field 'validDataLy'", LinearLayout.class);
    target.validDataLine = Utils.findRequiredView(source, R.id.valid_data_line, "field 'validDataLine'");
    target.bcaddCvn2 = Utils.findRequiredViewAsType(source, R.id.bcadd_cvn2, "field 'bcaddCvn2'", EditText.class);
    target.cvnLy = Utils.findRequiredViewAsType(source, R.id.cvn_ly, "", LinearLayout.class);
    target.cvnLine = Utils.findRequiredView(source, R.id.cvn_line, "field 'cvnLine'");
    target.bcaddPhone = Utils.findRequiredViewAsType(source, R.id.bcadd_phone, "field 'bcaddPhone'", EditText.class);
    target.bcaddSmsCode = Utils.findRequiredViewAsType(source, R.id.bcadd_sms_code, "field 'bcaddSmsCode'", EditText.class);
    // Buttons are first found as a plain View, so that one reference serves both the cast into the
    // field and the listener registration.
    view = Utils.findRequiredView(source, R.id.bcadd_btn_getcode, "field 'bcaddBtnGetcode' and method 'onViewClicked'");
    target.bcaddBtnGetcode = Utils.castView(view, R.id.bcadd_btn_getcode, "field 'bcaddBtnGetcode'", Button.class);
    getCodeView = view;
    // ButterKnife's debouncing listener ignores rapid repeat taps until the current one has been
    // processed, then hands the view to the activity's shared click handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bcadd_btn_add, "field 'bcaddBtnAdd' and method 'onViewClicked'");
    target.bcaddBtnAdd = Utils.castView(view, R.id.bcadd_btn_add, "field 'bcaddBtnAdd'", Button.class);
    addView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.bcaddCardTypeSp = Utils.findRequiredViewAsType(source, R.id.bcadd_card_type_sp, "field 'bcaddCardTypeSp'", Spinner.class);
    // The header's back button has no field in the activity; only its view is kept here so that
    // unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.common_head_btn_left, "method 'onViewClicked'");
    commonHeadLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NewBCAddActivity target = this.target;
    // A second unbind throws, since the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the activity drop its references to the views.
    target.bcaddHead = null;
    target.bcaddName = null;
    target.bcaddIdcard = null;
    target.bcaddBankNo = null;
    target.bcaddValidData = null;
    target.validDataLy = null;
    target.validDataLine = null;
    target.bcaddCvn2 = null;
    target.cvnLy = null;
    target.cvnLine = null;
    target.bcaddPhone = null;
    target.bcaddSmsCode = null;
    target.bcaddBtnGetcode = null;
    target.bcaddBtnAdd = null;
    target.bcaddCardTypeSp = null;

    // Removing the listeners breaks their link back to the activity, which they reach through
    // target.
    getCodeView.setOnClickListener(null);
    getCodeView = null;
    addView.setOnClickListener(null);
    addView = null;
    commonHeadLeftView.setOnClickListener(null);
    commonHeadLeftView = null;
  }
}
