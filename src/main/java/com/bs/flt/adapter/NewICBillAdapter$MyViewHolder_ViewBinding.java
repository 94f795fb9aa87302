/*
 * Binds the four labels and the clickable container of the bill row holder to views in the row
 * layout, and nulls them again in unbind. Each lookup throws if its id is absent or of another
 * type, so the row layout must hold all five ids.
 */
package com.bs.flt.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bs.flt.R;

public class NewICBillAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private NewICBillAdapter.MyViewHolder target;

  @UiThread
  public NewICBillAdapter$MyViewHolder_ViewBinding(NewICBillAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    target.billIcWeek = Utils.findRequiredViewAsType(source, R.id.bill_ic_week, "field 'billIcWeek'", TextView.class);
    target.billIcDate = Utils.findRequiredViewAsType(source, R.id.bill_ic_date, "field 'billIcDate'", TextView.class);
    target.billIcMoney = Utils.findRequiredViewAsType(source, R.id.bill_ic_money, "field 'billIcMoney'", TextView.class);
    target.billIcInfo = Utils.findRequiredViewAsType(source, R.id.bill_ic_info, "field 'billIcInfo'", TextView.class);
    // billLy is the view the adapter attaches each row's click listener to.
    target.billLy = Utils.findRequiredViewAsType(source, R.id.bill_ly, "field 'billLy'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewICBillAdapter.MyViewHolder target = this.target;
    // A second unbind throws here because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.billIcWeek = null;
    target.billIcDate = null;
    target.billIcMoney = null;
    target.billIcInfo = null;
    target.billLy = null;
  }
}
