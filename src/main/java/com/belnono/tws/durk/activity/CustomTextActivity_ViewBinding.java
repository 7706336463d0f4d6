/*
 * Wires CustomTextActivity's views and click handling. The constructor looks up five views by id
 * and stores them in the activity's fields, then attaches a debouncing listener to five clickable
 * views, each of which forwards to the activity's single onClick. unbind reverses this work, so it
 * must run at most once, after binding and before the activity's views are dropped.
 */
package com.belnono.tws.durk.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnono.tws.durk.R;

public class CustomTextActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the bindings as already released.
   */
  private CustomTextActivity target;

  /**
   * Each clickable view is kept so unbind can detach its listener. tv_send's view is also stored
   * in an activity field, while the other four are held only here.
   */
  private View view7f0800a3;

  private View view7f08017c;

  private View view7f0800f3;

  private View view7f0800fd;

  private View view7f0800f0;

  @UiThread
  public CustomTextActivity_ViewBinding(CustomTextActivity target) {
    // Searches from the window's decor view, so every bound id must already be in the window's
    // view tree when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CustomTextActivity_ViewBinding(final CustomTextActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if an id is missing or has the wrong type. The quoted text only
    // describes the binding in that error.
    target.tv_screen_content = Utils.findRequiredViewAsType(source, R.id.tv_screen_content, "field 'tv_screen_content'", TextView.class);
    target.tv_text_style = Utils.findRequiredViewAsType(source, R.id.tv_text_style, "field 'tv_text_style'", TextView.class);
    target.tv_text = Utils.findRequiredViewAsType(source, R.id.tv_text, "field 'tv_text'", TextView.class);
    target.iv_icon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'iv_icon'", ImageView.class);
    // tv_send is both a field and a click target, so it is found once as a plain View, then cast
    // for the field and reused for the listener.
    view = Utils.findRequiredView(source, R.id.tv_send, "field 'tv_send' and method 'onClick'");
    target.tv_send = Utils.castView(view, R.id.tv_send, "field 'tv_send'", TextView.class);
    view7f08017c = view;
    // DebouncingOnClickListener filters repeated taps before calling doClick. Every listener here
    // passes the clicked view to target.onClick, which has to branch on its id.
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
    view = Utils.findRequiredView(source, R.id.rl_edit_text, "method 'onClick'");
    view7f0800f3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_text_style, "method 'onClick'");
    view7f0800fd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_add_icon, "method 'onClick'");
    view7f0800f0 = view;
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
    CustomTextActivity target = this.target;
    // A second unbind call fails here instead of reaching the view fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_screen_content = null;
    target.tv_text_style = null;
    target.tv_text = null;
    target.iv_icon = null;
    target.tv_send = null;

    // Listeners are removed before the references are dropped, so the views no longer hold
    // anonymous classes that capture the activity.
    view7f08017c.setOnClickListener(null);
    view7f08017c = null;
    view7f0800a3.setOnClickListener(null);
    view7f0800a3 = null;
    view7f0800f3.setOnClickListener(null);
    view7f0800f3 = null;
    view7f0800fd.setOnClickListener(null);
    view7f0800fd = null;
    view7f0800f0.setOnClickListener(null);
    view7f0800f0 = null;
  }
}
