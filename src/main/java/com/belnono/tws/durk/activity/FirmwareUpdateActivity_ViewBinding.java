/*
 * Attaches FirmwareUpdateActivity's views. It resolves the progress wheel and two version labels
 * into fields, binds tv_update as both a field and a click target, and routes taps on it and on
 * iv_back through debouncing listeners to the activity's onClick. unbind clears these fields and
 * listeners and may run only once.
 */
package com.belnono.tws.durk.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnono.tws.durk.R;
import com.belnono.tws.durk.widget.view.ProgressWheel;

public class FirmwareUpdateActivity_ViewBinding implements Unbinder {
  private FirmwareUpdateActivity target;

  private View view7f0800a3;

  /**
   * Held so that unbind can remove the listener from tv_update's view.
   */
  private View view7f080181;

  @UiThread
  public FirmwareUpdateActivity_ViewBinding(FirmwareUpdateActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FirmwareUpdateActivity_ViewBinding(final FirmwareUpdateActivity target, View source) {
    this.target = target;

    View view;
    target.progressWheel = Utils.findRequiredViewAsType(source, R.id.progressWheel, "field 'progressWheel'", ProgressWheel.class);
    target.tv_current_version = Utils.findRequiredViewAsType(source, R.id.tv_current_version, "field 'tv_current_version'", TextView.class);
    target.tv_lastest_version = Utils.findRequiredViewAsType(source, R.id.tv_lastest_version, "field 'tv_lastest_version'", TextView.class);
    // One lookup serves both the field and the listener. A missing id or a view that is not a
    // TextView throws during binding.
    view = Utils.findRequiredView(source, R.id.tv_update, "field 'tv_update' and method 'onClick'");
    target.tv_update = Utils.castView(view, R.id.tv_update, "field 'tv_update'", TextView.class);
    view7f080181 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onClick'");
    view7f0800a3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FirmwareUpdateActivity target = this.target;
    // A null target means unbind has already run, so a repeat call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressWheel = null;
    target.tv_current_version = null;
    target.tv_lastest_version = null;
    target.tv_update = null;

    view7f080181.setOnClickListener(null);
    view7f080181 = null;
    view7f0800a3.setOnClickListener(null);
    view7f0800a3 = null;
  }
}
