/*
 * Binds the seven views of the activity_email_addresses layout to typed final fields under a
 * ScrollView root. inflate builds the tree and hands it to bind, and bind can also be called
 * directly on an existing tree. bind looks up each child id in turn and throws at the first view
 * it cannot find. Otherwise it builds the binding through the private constructor.
 */
package com.sybetro.sigflare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sybetro.sigflare.R;

public final class ActivityEmailAddressesBinding implements ViewBinding {
  /**
   * Holds the root that bind cast to ScrollView; getRoot returns this same object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView accountEmailText;

  @NonNull
  public final TextView contactsEmailText;

  @NonNull
  public final LinearLayout emailLogContainer;

  @NonNull
  public final TextView emailLogEmpty;

  @NonNull
  public final ProgressBar emailLogProgress;

  @NonNull
  public final TextView fromEmailText;

  @NonNull
  public final MaterialButton manageContactsButton;

  private ActivityEmailAddressesBinding(@NonNull ScrollView rootView,
      @NonNull TextView accountEmailText, @NonNull TextView contactsEmailText,
      @NonNull LinearLayout emailLogContainer, @NonNull TextView emailLogEmpty,
      @NonNull ProgressBar emailLogProgress, @NonNull TextView fromEmailText,
      @NonNull MaterialButton manageContactsButton) {
    this.rootView = rootView;
    this.accountEmailText = accountEmailText;
    this.contactsEmailText = contactsEmailText;
    this.emailLogContainer = emailLogContainer;
    this.emailLogEmpty = emailLogEmpty;
    this.emailLogProgress = emailLogProgress;
    this.fromEmailText = fromEmailText;
    this.manageContactsButton = manageContactsButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmailAddressesBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the inflated root is not attached and has no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmailAddressesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false here even when attaching, so the value handed to bind is the layout root and
    // not the parent. If attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_email_addresses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmailAddressesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The id variable is set before each search so the code after the block knows which lookup
    // failed. A view is checked only if every earlier one in the order was found.
    missingId: {
      id = R.id.accountEmailText;
      TextView accountEmailText = ViewBindings.findChildViewById(rootView, id);
      if (accountEmailText == null) {
        break missingId;
      }

      id = R.id.contactsEmailText;
      TextView contactsEmailText = ViewBindings.findChildViewById(rootView, id);
      if (contactsEmailText == null) {
        break missingId;
      }

      id = R.id.emailLogContainer;
      LinearLayout emailLogContainer = ViewBindings.findChildViewById(rootView, id);
      if (emailLogContainer == null) {
        break missingId;
      }

      id = R.id.emailLogEmpty;
      TextView emailLogEmpty = ViewBindings.findChildViewById(rootView, id);
      if (emailLogEmpty == null) {
        break missingId;
      }

      id = R.id.emailLogProgress;
      ProgressBar emailLogProgress = ViewBindings.findChildViewById(rootView, id);
      if (emailLogProgress == null) {
        break missingId;
      }

      id = R.id.fromEmailText;
      TextView fromEmailText = ViewBindings.findChildViewById(rootView, id);
      if (fromEmailText == null) {
        break missingId;
      }

      id = R.id.manageContactsButton;
      MaterialButton manageContactsButton = ViewBindings.findChildViewById(rootView, id);
      if (manageContactsButton == null) {
        break missingId;
      }

      // Only reached when all seven lookups succeeded. A root that is not a ScrollView makes the
      // cast throw ClassCastException.
      return new ActivityEmailAddressesBinding((ScrollView) rootView, accountEmailText,
          contactsEmailText, emailLogContainer, emailLogEmpty, emailLogProgress, fromEmailText,
          manageContactsButton);
    }
    // Example: if emailLogProgress is absent, id still holds R.id.emailLogProgress at the break,
    // and the exception message ends with its resource name of the form
    // package:id/emailLogProgress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
