/*
 * Binds the views of the activity_advanced layout to typed final fields, so callers reach each
 * control without doing their own id lookups. A caller gets an instance from inflate, which builds
 * the view tree and passes it to bind, or calls bind directly on a tree it already has. bind
 * resolves fifteen child views by id in a fixed order and stops at the first one it cannot find.
 * It constructs the binding only when every lookup succeeds. The root ScrollView is held privately
 * and returned by getRoot.
 */
package com.sybetro.sigflare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.sybetro.sigflare.R;

/**
 * Every field is final and is set once in the private constructor, so a binding keeps pointing at
 * the view objects it was built with; a new tree needs a new inflate or bind call.
 */
public final class ActivityAdvancedBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the root it receives to that type before constructing
   * the binding.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton addThresholdButton;

  @NonNull
  public final MaterialButton advancedLogoutButton;

  @NonNull
  public final MaterialSwitch autoAlertSwitch;

  @NonNull
  public final MaterialButton chooseContactButton;

  @NonNull
  public final TextView contactStatus;

  @NonNull
  public final LinearLayout contactsContainer;

  @NonNull
  public final EditText deviceLabelInput;

  @NonNull
  public final TextView emailHint;

  @NonNull
  public final MaterialSwitch emailSwitch;

  @NonNull
  public final EditText noteInput;

  @NonNull
  public final MaterialButton permissionsButton;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final EditText smsNumberInput;

  @NonNull
  public final Spinner thresholdSpinner;

  @NonNull
  public final LinearLayout thresholdsContainer;

  /**
   * Private, so instances come only from bind, which has already checked that none of these
   * arguments is null.
   */
  private ActivityAdvancedBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton addThresholdButton, @NonNull MaterialButton advancedLogoutButton,
      @NonNull MaterialSwitch autoAlertSwitch, @NonNull MaterialButton chooseContactButton,
      @NonNull TextView contactStatus, @NonNull LinearLayout contactsContainer,
      @NonNull EditText deviceLabelInput, @NonNull TextView emailHint,
      @NonNull MaterialSwitch emailSwitch, @NonNull EditText noteInput,
      @NonNull MaterialButton permissionsButton, @NonNull MaterialButton saveButton,
      @NonNull EditText smsNumberInput, @NonNull Spinner thresholdSpinner,
      @NonNull LinearLayout thresholdsContainer) {
    this.rootView = rootView;
    this.addThresholdButton = addThresholdButton;
    this.advancedLogoutButton = advancedLogoutButton;
    this.autoAlertSwitch = autoAlertSwitch;
    this.chooseContactButton = chooseContactButton;
    this.contactStatus = contactStatus;
    this.contactsContainer = contactsContainer;
    this.deviceLabelInput = deviceLabelInput;
    this.emailHint = emailHint;
    this.emailSwitch = emailSwitch;
    this.noteInput = noteInput;
    this.permissionsButton = permissionsButton;
    this.saveButton = saveButton;
    this.smsNumberInput = smsNumberInput;
    this.thresholdSpinner = thresholdSpinner;
    this.thresholdsContainer = thresholdsContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same root view that was passed to bind, not a copy or a parent container.
    return rootView;
  }

  @NonNull
  public static ActivityAdvancedBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is attached nowhere and gets no layout parameters from
    // a container; the caller must place it in a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdvancedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater and attaches by hand below, so bind receives the
    // layout's own root rather than the parent. Passing parent still lets the inflater build
    // layout parameters suited to that container.
    View root = inflater.inflate(R.layout.activity_advanced, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView is called on null
    // and throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdvancedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching, so a null result breaks out with id naming
    // exactly that view. The checks run in field order, and only the first absent view is
    // reported.
    missingId: {
      id = R.id.addThresholdButton;
      MaterialButton addThresholdButton = ViewBindings.findChildViewById(rootView, id);
      if (addThresholdButton == null) {
        break missingId;
      }

      id = R.id.advancedLogoutButton;
      MaterialButton advancedLogoutButton = ViewBindings.findChildViewById(rootView, id);
      if (advancedLogoutButton == null) {
        break missingId;
      }

      id = R.id.autoAlertSwitch;
      MaterialSwitch autoAlertSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoAlertSwitch == null) {
        break missingId;
      }

      id = R.id.chooseContactButton;
      MaterialButton chooseContactButton = ViewBindings.findChildViewById(rootView, id);
      if (chooseContactButton == null) {
        break missingId;
      }

      id = R.id.contactStatus;
      TextView contactStatus = ViewBindings.findChildViewById(rootView, id);
      if (contactStatus == null) {
        break missingId;
      }

      id = R.id.contactsContainer;
      LinearLayout contactsContainer = ViewBindings.findChildViewById(rootView, id);
      if (contactsContainer == null) {
        break missingId;
      }

      id = R.id.deviceLabelInput;
      EditText deviceLabelInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceLabelInput == null) {
        break missingId;
      }

      id = R.id.emailHint;
      TextView emailHint = ViewBindings.findChildViewById(rootView, id);
      if (emailHint == null) {
        break missingId;
      }

      id = R.id.emailSwitch;
      MaterialSwitch emailSwitch = ViewBindings.findChildViewById(rootView, id);
      if (emailSwitch == null) {
        break missingId;
      }

      id = R.id.noteInput;
      EditText noteInput = ViewBindings.findChildViewById(rootView, id);
      if (noteInput == null) {
        break missingId;
      }

      id = R.id.permissionsButton;
      MaterialButton permissionsButton = ViewBindings.findChildViewById(rootView, id);
      if (permissionsButton == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.smsNumberInput;
      EditText smsNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (smsNumberInput == null) {
        break missingId;
      }

      id = R.id.thresholdSpinner;
      Spinner thresholdSpinner = ViewBindings.findChildViewById(rootView, id);
      if (thresholdSpinner == null) {
        break missingId;
      }

      id = R.id.thresholdsContainer;
      LinearLayout thresholdsContainer = ViewBindings.findChildViewById(rootView, id);
      if (thresholdsContainer == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups have found a view. The cast throws
      // ClassCastException if the root passed to bind is not a ScrollView.
      return new ActivityAdvancedBinding((ScrollView) rootView, addThresholdButton,
          advancedLogoutButton, autoAlertSwitch, chooseContactButton, contactStatus,
          contactsContainer, deviceLabelInput, emailHint, emailSwitch, noteInput,
          permissionsButton, saveButton, smsNumberInput, thresholdSpinner, thresholdsContainer);
    }
    // Example: if noteInput is absent but the nine views checked before it were found, id still
    // holds R.id.noteInput. getResourceName turns it into a name of the form package:id/noteInput,
    // and the message ends with that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
