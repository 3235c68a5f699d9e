/*
 * Binds the widget_quick_locate layout, whose only bound view is its root LinearLayout, exposed
 * both as the root and as quickLocateButton. The inflate overloads inflate the layout and call
 * bind, which needs no id lookups and only checks for null and casts the root.
 */
package com.sybetro.sigflare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.sybetro.sigflare.R;

public final class WidgetQuickLocateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the same object as rootView.
   */
  @NonNull
  public final LinearLayout quickLocateButton;

  private WidgetQuickLocateBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout quickLocateButton) {
    this.rootView = rootView;
    this.quickLocateButton = quickLocateButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetQuickLocateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetQuickLocateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_quick_locate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetQuickLocateBinding bind(@NonNull View rootView) {
    // Casting null does not throw, so without this check a null root would produce a binding with
    // null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException here.
    LinearLayout quickLocateButton = (LinearLayout) rootView;

    return new WidgetQuickLocateBinding((LinearLayout) rootView, quickLocateButton);
  }
}
