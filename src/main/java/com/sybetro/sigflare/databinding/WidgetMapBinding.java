/*
 * Binds the widget_map layout, whose root LinearLayout is itself the map widget button and which
 * contains an image and a status text. Both inflate overloads inflate R.layout.widget_map and pass
 * the result to bind; bind reuses the root as the button and looks up the other two by id. If
 * either is missing, bind throws with that id's resource name.
 */
package com.sybetro.sigflare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sybetro.sigflare.R;

/**
 * A view binding class for the layout file {@code widget_map.xml}. This class provides direct
 * access to the view IDs and references. This class should not be directly instantiated, use one
 * of the provided static methods.
 */
public final class WidgetMapBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the same object as rootView, since the button is the layout root.
   */
  @NonNull
  public final LinearLayout mapWidgetButton;

  @NonNull
  public final ImageView mapWidgetImage;

  @NonNull
  public final TextView mapWidgetStatus;

  private WidgetMapBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mapWidgetButton, @NonNull ImageView mapWidgetImage,
      @NonNull TextView mapWidgetStatus) {
    this.rootView = rootView;
    this.mapWidgetButton = mapWidgetButton;
    this.mapWidgetImage = mapWidgetImage;
    this.mapWidgetStatus = mapWidgetStatus;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; attachment happens below, and only when requested, which
    // throws if parent is null.
    View root = inflater.inflate(R.layout.widget_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetMapBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // The root is the button, so it needs no lookup and no null check; a root that is not a
      // LinearLayout throws ClassCastException here.
      LinearLayout mapWidgetButton = (LinearLayout) rootView;

      // The image is checked before the status text, so if both are missing only the image id is
      // reported.
      id = R.id.mapWidgetImage;
      ImageView mapWidgetImage = ViewBindings.findChildViewById(rootView, id);
      if (mapWidgetImage == null) {
        break missingId;
      }

      id = R.id.mapWidgetStatus;
      TextView mapWidgetStatus = ViewBindings.findChildViewById(rootView, id);
      if (mapWidgetStatus == null) {
        break missingId;
      }

      return new WidgetMapBinding((LinearLayout) rootView, mapWidgetButton, mapWidgetImage,
          mapWidgetStatus);
    }
    // Only reached via break, with id naming the first view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
