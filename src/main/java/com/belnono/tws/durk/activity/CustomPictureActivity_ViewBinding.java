/*
 * Attaches CustomPictureActivity's preview image and send text to the views in its layout, and
 * forwards clicks on four views (send, back and the two picture-source rows) to the activity's
 * single onClick. The constructor does all the lookups and listener wiring up front, and unbind
 * reverses it. The private view fields exist only so that unbind can detach those listeners later.
 * A binding can be released once; a second unbind throws.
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

/**
 * Butter Knife binding: looks up the preview and Send views and routes back, gallery, camera and
 * Send clicks to CustomPictureActivity.onClick.
 */
public class CustomPictureActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a null value marks a binding that has already been released.
   */
  private CustomPictureActivity target;

  private View sendView;
  private View backView;
  private View locationPictureView;
  private View takePictureView;

  @UiThread
  public CustomPictureActivity_ViewBinding(CustomPictureActivity target) {
    // Binds against the whole window's decor view, so the activity must already have called
    // setContentView or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CustomPictureActivity_ViewBinding(final CustomPictureActivity target, View source) {
    this.target = target;

    View view;
    // The required lookups throw if the id is absent from the layout, so a missing view fails at
    // bind time rather than at first use.
    target.iv_picture = Utils.findRequiredViewAsType(source, R.id.iv_picture, "field 'iv_picture'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tv_send, "field 'tv_send' and method 'onClick'");
    target.tv_send = Utils.castView(view, R.id.tv_send, "field 'tv_send'", TextView.class);
    sendView = view;
    // The debouncing listener lets only one of several rapid clicks through, so a fast double tap
    // reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onClick'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_location_picture, "method 'onClick'");
    locationPictureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_take_picture, "method 'onClick'");
    takePictureView = view;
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
    CustomPictureActivity target = this.target;
    // Checking before clearing makes a repeated unbind fail loudly instead of dereferencing the
    // already-nulled view fields below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_picture = null;
    target.tv_send = null;

    // The listeners capture the activity, so detaching them keeps the views from holding a
    // finished activity.
    sendView.setOnClickListener(null);
    sendView = null;
    backView.setOnClickListener(null);
    backView = null;
    locationPictureView.setOnClickListener(null);
    locationPictureView = null;
    takePictureView.setOnClickListener(null);
    takePictureView = null;
  }
}
