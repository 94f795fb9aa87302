/*
 * Connects the annotated fields of TimeSelectorActivity to the views of its layout and routes
 * clicks on four of them to onViewClicked. The constructor looks up each view by id, casts it to
 * the field type and assigns it. The four clickable views are also kept in private fields so that
 * unbind can detach their listeners. unbind must run only once, after the activity is done with
 * its views: it nulls every bound field and listener, and a second call throws.
 */
package com.bs.flt.activity.ic;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bs.flt.R;
import com.weigan.loopview.LoopView;

public class TimeSelectorActivity_ViewBinding implements Unbinder {
  private TimeSelectorActivity target;

  private View view2131689703;

  private View view2131689784;

  private View view2131689786;

  private View view2131689788;

  /**
   * Uses the window's decor view as the search root, so any view in the activity's layout can be
   * found.
   */
  @UiThread
  public TimeSelectorActivity_ViewBinding(TimeSelectorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TimeSelectorActivity_ViewBinding(final TimeSelectorActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the layout has no view with that id or the view is not of the
    // expected type, and the message names the field.
    target.titleYear = Utils.findRequiredViewAsType(source, R.id.title_year, "field 'titleYear'", TextView.class);
    target.titleMonth = Utils.findRequiredViewAsType(source, R.id.title_month, "field 'titleMonth'", TextView.class);
    target.idYear = Utils.findRequiredViewAsType(source, R.id.id_year, "field 'idYear'", LoopView.class);
    target.idMonth = Utils.findRequiredViewAsType(source, R.id.id_month, "field 'idMonth'", LoopView.class);
    view = Utils.findRequiredView(source, R.id.id_back, "field 'idBack' and method 'onViewClicked'");
    target.idBack = Utils.castView(view, R.id.id_back, "field 'idBack'", Button.class);
    view2131689703 = view;
    // The debouncing listener drops a click that arrives before it re-enables itself on the main
    // thread, so a quick double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_finish, "field 'idFinish' and method 'onViewClicked'");
    target.idFinish = Utils.castView(view, R.id.id_finish, "field 'idFinish'", TextView.class);
    view2131689784 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.text, "field 'text' and method 'onViewClicked'");
    target.text = Utils.castView(view, R.id.text, "field 'text'", TextView.class);
    view2131689786 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.delete, "field 'delete' and method 'onViewClicked'");
    target.delete = Utils.castView(view, R.id.delete, "field 'delete'", ImageView.class);
    view2131689788 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Clearing target first makes a repeated unbind fail at the check above instead of touching
    // fields that are already nulled.
    TimeSelectorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleYear = null;
    target.titleMonth = null;
    target.idYear = null;
    target.idMonth = null;
    target.idBack = null;
    target.idFinish = null;
    target.titleBar = null;
    target.text = null;
    target.delete = null;

    // Detaching the listeners drops their references to the activity, so these views no longer
    // reach it after unbind.
    view2131689703.setOnClickListener(null);
    view2131689703 = null;
    view2131689784.setOnClickListener(null);
    view2131689784 = null;
    view2131689786.setOnClickListener(null);
    view2131689786 = null;
    view2131689788.setOnClickListener(null);
    view2131689788 = null;
  }
}
