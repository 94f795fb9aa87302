/*
 * Binds the billData label of the month header holder to the bill_data view inside the header view
 * and releases it in unbind. The lookup throws if that id is absent or is not a TextView. unbind
 * may run only once, since a second call throws.
 */
package com.bs.flt.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bs.flt.R;

public class NewICBillAdapter$MyHeaderViewHolder_ViewBinding implements Unbinder {
  private NewICBillAdapter.MyHeaderViewHolder target;

  @UiThread
  public NewICBillAdapter$MyHeaderViewHolder_ViewBinding(NewICBillAdapter.MyHeaderViewHolder target,
      View source) {
    this.target = target;

    target.billData = Utils.findRequiredViewAsType(source, R.id.bill_data, "field 'billData'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewICBillAdapter.MyHeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.billData = null;
  }
}
