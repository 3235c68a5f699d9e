/*
 * Binds the twenty-two views of the activity_welcome layout to typed final fields under a
 * ScrollView root. A caller obtains the binding from inflate, which builds the tree and passes it
 * to bind, or calls bind on a tree it already holds. bind resolves every child id in a fixed order
 * and throws at the first view it cannot find. Several controls come in pairs of a TextInputLayout
 * and a text field, and each member of a pair is looked up and stored separately. The toggle group
 * and its two buttons are likewise three independent lookups.
 */
package com.sybetro.sigflare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sybetro.sigflare.R;

/**
 * Every field is final and assigned once, so the binding stays tied to the views of the tree it
 * was built from; a recreated layout needs a fresh binding.
 */
public final class ActivityWelcomeBinding implements ViewBinding {
  /**
   * Stored as ScrollView because bind casts its root argument to that type, and getRoot returns
   * exactly this object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ProgressBar busy;

  @NonNull
  public final TextInputLayout deviceNameBox;

  /**
   * Typed as MaterialAutoCompleteTextView rather than TextInputEditText like the other inputs, so
   * callers can use its adapter-based suggestion methods directly.
   */
  @NonNull
  public final MaterialAutoCompleteTextView deviceNameInput;

  @NonNull
  public final TextInputLayout emailBox;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextInputLayout familyCodeBox;

  @NonNull
  public final MaterialButton familyCodeContinue;

  @NonNull
  public final TextInputEditText familyCodeInput;

  @NonNull
  public final MaterialButton familyCodeLink;

  @NonNull
  public final TextView footnote;

  @NonNull
  public final MaterialButton modeLogin;

  @NonNull
  public final MaterialButton modeRegister;

  /**
   * Resolved on its own id even though modeLogin and modeRegister are separate fields, so callers
   * can use either the group or the individual buttons without searching children.
   */
  @NonNull
  public final MaterialButtonToggleGroup modeToggle;

  @NonNull
  public final TextInputLayout nameBox;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputLayout passwordBox;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout phoneBox;

  @NonNull
  public final TextInputEditText phoneInput;

  @NonNull
  public final MaterialButton skipButton;

  @NonNull
  public final MaterialButton submitButton;

  /**
   * Private, so instances come only from bind, which guarantees that every argument is non-null
   * before calling it.
   */
  private ActivityWelcomeBinding(@NonNull ScrollView rootView, @NonNull ProgressBar busy,
      @NonNull TextInputLayout deviceNameBox,
      @NonNull MaterialAutoCompleteTextView deviceNameInput, @NonNull TextInputLayout emailBox,
      @NonNull TextInputEditText emailInput, @NonNull TextView errorText,
      @NonNull TextInputLayout familyCodeBox, @NonNull MaterialButton familyCodeContinue,
      @NonNull TextInputEditText familyCodeInput, @NonNull MaterialButton familyCodeLink,
      @NonNull TextView footnote, @NonNull MaterialButton modeLogin,
      @NonNull MaterialButton modeRegister, @NonNull MaterialButtonToggleGroup modeToggle,
      @NonNull TextInputLayout nameBox, @NonNull TextInputEditText nameInput,
      @NonNull TextInputLayout passwordBox, @NonNull TextInputEditText passwordInput,
      @NonNull TextInputLayout phoneBox, @NonNull TextInputEditText phoneInput,
      @NonNull MaterialButton skipButton, @NonNull MaterialButton submitButton) {
    this.rootView = rootView;
    this.busy = busy;
    this.deviceNameBox = deviceNameBox;
    this.deviceNameInput = deviceNameInput;
    this.emailBox = emailBox;
    this.emailInput = emailInput;
    this.errorText = errorText;
    this.familyCodeBox = familyCodeBox;
    this.familyCodeContinue = familyCodeContinue;
    this.familyCodeInput = familyCodeInput;
    this.familyCodeLink = familyCodeLink;
    this.footnote = footnote;
    this.modeLogin = modeLogin;
    this.modeRegister = modeRegister;
    this.modeToggle = modeToggle;
    this.nameBox = nameBox;
    this.nameInput = nameInput;
    this.passwordBox = passwordBox;
    this.passwordInput = passwordInput;
    this.phoneBox = phoneBox;
    this.phoneInput = phoneInput;
    this.skipButton = skipButton;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and receives no container layout
    // parameters; the caller is responsible for placing it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater and attaches by hand below, so bind always receives the layout
    // root rather than the parent. The parent is still given so layout parameters can be built for
    // that container.
    View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    // When attachToParent is true, parent must not be null, or the addView call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelcomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes the id it is about to search for into id, so a null result breaks out of
    // the block with id naming that view. Lookups follow the field order, so when several views
    // are absent only the earliest one in that order is reported.
    missingId: {
      id = R.id.busy;
      ProgressBar busy = ViewBindings.findChildViewById(rootView, id);
      if (busy == null) {
        break missingId;
      }

      id = R.id.deviceNameBox;
      TextInputLayout deviceNameBox = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameBox == null) {
        break missingId;
      }

      // Uses the same generic lookup as the other views; the result is assigned straight to the
      // declared type without an explicit cast here.
      id = R.id.deviceNameInput;
      MaterialAutoCompleteTextView deviceNameInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameInput == null) {
        break missingId;
      }

      id = R.id.emailBox;
      TextInputLayout emailBox = ViewBindings.findChildViewById(rootView, id);
      if (emailBox == null) {
        break missingId;
      }

      id = R.id.emailInput;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.familyCodeBox;
      TextInputLayout familyCodeBox = ViewBindings.findChildViewById(rootView, id);
      if (familyCodeBox == null) {
        break missingId;
      }

      id = R.id.familyCodeContinue;
      MaterialButton familyCodeContinue = ViewBindings.findChildViewById(rootView, id);
      if (familyCodeContinue == null) {
        break missingId;
      }

      id = R.id.familyCodeInput;
      TextInputEditText familyCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (familyCodeInput == null) {
        break missingId;
      }

      id = R.id.familyCodeLink;
      MaterialButton familyCodeLink = ViewBindings.findChildViewById(rootView, id);
      if (familyCodeLink == null) {
        break missingId;
      }

      id = R.id.footnote;
      TextView footnote = ViewBindings.findChildViewById(rootView, id);
      if (footnote == null) {
        break missingId;
      }

      id = R.id.modeLogin;
      MaterialButton modeLogin = ViewBindings.findChildViewById(rootView, id);
      if (modeLogin == null) {
        break missingId;
      }

      id = R.id.modeRegister;
      MaterialButton modeRegister = ViewBindings.findChildViewById(rootView, id);
      if (modeRegister == null) {
        break missingId;
      }

      // A view with this id whose runtime class does not match its declared type would make the
      // assignment fail with ClassCastException rather than a null result.
      id = R.id.modeToggle;
      MaterialButtonToggleGroup modeToggle = ViewBindings.findChildViewById(rootView, id);
      if (modeToggle == null) {
        break missingId;
      }

      id = R.id.nameBox;
      TextInputLayout nameBox = ViewBindings.findChildViewById(rootView, id);
      if (nameBox == null) {
        break missingId;
      }

      id = R.id.nameInput;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.passwordBox;
      TextInputLayout passwordBox = ViewBindings.findChildViewById(rootView, id);
      if (passwordBox == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.phoneBox;
      TextInputLayout phoneBox = ViewBindings.findChildViewById(rootView, id);
      if (phoneBox == null) {
        break missingId;
      }

      id = R.id.phoneInput;
      TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.skipButton;
      MaterialButton skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.submitButton;
      MaterialButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      // Reached only when none of the twenty-two lookups returned null. The explicit cast throws
      // ClassCastException if the root handed to bind is not a ScrollView.
      return new ActivityWelcomeBinding((ScrollView) rootView, busy, deviceNameBox, deviceNameInput,
          emailBox, emailInput, errorText, familyCodeBox, familyCodeContinue, familyCodeInput,
          familyCodeLink, footnote, modeLogin, modeRegister, modeToggle, nameBox, nameInput,
          passwordBox, passwordInput, phoneBox, phoneInput, skipButton, submitButton);
    }
    // Example: if passwordBox is absent while the sixteen views before it were found, id still
    // holds R.id.passwordBox. getResourceName gives a name of the form package:id/passwordBox,
    // which ends the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
