/*
 * Wires MainActivity's device-info texts, signal icon, picture list and screen-setting labels to
 * their layout views. It also sends clicks from the device name, the OTA, screen-light,
 * screen-content, recover and location rows, and the About and Custom texts to one onClick method,
 * which tells them apart by view id. Views that only receive clicks are kept here and not on the
 * activity. They are stored solely so that unbind can remove their listeners. Every required
 * lookup must succeed or construction throws, so the layout must contain all of these ids. Unbind
 * clears both the activity's fields and this object's own references, and may run only once.
 */
package com.belnono.tws.durk.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnono.tws.durk.R;

/**
 * Butter Knife binding: looks up the main screen's views and routes the device name, the setting
 * rows, About and Custom to MainActivity.onClick.
 */
public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set to null on unbind; the null check there relies on this to detect a second release.
   */
  private MainActivity target;

  private View deviceNameView;
  private View otaView;
  private View screenLightView;
  private View screenContentView;
  private View recoverView;
  private View locationView;
  private View aboutView;
  private View customView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the search root, so setContentView has to run before this
    // constructor.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // The device name is both a field and a click target, so it is fetched once as a plain View
    // and then cast. This avoids looking it up twice.
    view = Utils.findRequiredView(source, R.id.tv_device_name, "field 'tv_device_name' and method 'onClick'");
    target.tv_device_name = Utils.castView(view, R.id.tv_device_name, "field 'tv_device_name'", TextView.class);
    deviceNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // These views are only assigned to fields and get no listener, so unbind just nulls them and
    // never touches them again.
    target.tv_address = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'tv_address'", TextView.class);
    target.tv_firmware_version = Utils.findRequiredViewAsType(source, R.id.tv_firmware_version, "field 'tv_firmware_version'", TextView.class);
    target.tv_location = Utils.findRequiredViewAsType(source, R.id.tv_location, "field 'tv_location'", TextView.class);
    target.iv_rssi = Utils.findRequiredViewAsType(source, R.id.iv_rssi, "field 'iv_rssi'", ImageView.class);
    target.tv_rssi = Utils.findRequiredViewAsType(source, R.id.tv_rssi, "field 'tv_rssi'", TextView.class);
    // The list is bound here, but this binding sets no adapter or layout manager on it; the
    // activity is left to configure it.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.tv_screen_content = Utils.findRequiredViewAsType(source, R.id.tv_screen_content, "field 'tv_screen_content'", TextView.class);
    target.tv_screen_light_time = Utils.findRequiredViewAsType(source, R.id.tv_screen_light_time, "field 'tv_screen_light_time'", TextView.class);
    // The click-only rows are never exposed to the activity. MainActivity reacts to them only
    // through the view passed into onClick.
    view = Utils.findRequiredView(source, R.id.rl_ota, "method 'onClick'");
    otaView = view;
    // Debounced: only one of several rapid clicks gets through, so one tap cannot start an action
    // such as OTA twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_screen_light, "method 'onClick'");
    screenLightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_screen_content, "method 'onClick'");
    screenContentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_recover, "method 'onClick'");
    recoverView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_location, "method 'onClick'");
    locationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_about, "method 'onClick'");
    aboutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_custom, "method 'onClick'");
    customView = view;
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
    MainActivity target = this.target;
    // A second unbind throws here, before any of the already-nulled fields below can be
    // dereferenced.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields makes any later use of them after unbind fail at once, instead
    // of touching detached views.
    target.tv_device_name = null;
    target.tv_address = null;
    target.tv_firmware_version = null;
    target.tv_location = null;
    target.iv_rssi = null;
    target.tv_rssi = null;
    target.recyclerView = null;
    target.tv_screen_content = null;
    target.tv_screen_light_time = null;

    // Each listener captures the activity; clearing it stops the view tree from keeping a
    // destroyed MainActivity reachable.
    deviceNameView.setOnClickListener(null);
    deviceNameView = null;
    otaView.setOnClickListener(null);
    otaView = null;
    screenLightView.setOnClickListener(null);
    screenLightView = null;
    screenContentView.setOnClickListener(null);
    screenContentView = null;
    recoverView.setOnClickListener(null);
    recoverView = null;
    locationView.setOnClickListener(null);
    locationView = null;
    aboutView.setOnClickListener(null);
    aboutView = null;
    customView.setOnClickListener(null);
    customView = null;
  }
}
