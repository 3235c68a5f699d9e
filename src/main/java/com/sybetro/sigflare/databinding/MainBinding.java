/*
 * Gives typed, non-null access to the views of the main screen layout, whose root is a ScrollView.
 * Both inflate overloads inflate R.layout.main and hand the result to bind, and bind can also be
 * called directly on an already inflated tree. bind looks up each child id in a fixed order and
 * builds the object only when every lookup succeeds; otherwise it stops at the first missing id
 * and throws. All fields are final and set once in the private constructor, so an instance is a
 * fixed snapshot of one view tree and holds no other state.
 */
package com.sybetro.sigflare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sybetro.sigflare.R;

public final class MainBinding implements ViewBinding {
  /**
   * Kept private and typed as ScrollView, so bind's cast of the root must hold; callers reach it
   * only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below is the descendant found under the id of the same name; none can be
   * null in a built instance, because bind refuses to construct one when any lookup fails.
   */
  @NonNull
  public final TextView aboutChevron;

  @NonNull
  public final TextView aboutContent;

  @NonNull
  public final LinearLayout aboutHeader;

  @NonNull
  public final TextView accountIdText;

  @NonNull
  public final TextView accountStatus;

  @NonNull
  public final ImageButton advancedButton;

  @NonNull
  public final TextView alertEmailText;

  @NonNull
  public final TextView checklistChevron;

  @NonNull
  public final GridLayout checklistContainer;

  @NonNull
  public final LinearLayout checklistContent;

  @NonNull
  public final LinearLayout checklistHeader;

  @NonNull
  public final TextView checklistSummary;

  @NonNull
  public final MaterialCardView familySeatsCard;

  @NonNull
  public final TextView familySeatsStatus;

  @NonNull
  public final MaterialButton flareButton;

  @NonNull
  public final MaterialButton grantAllButton;

  @NonNull
  public final ImageButton helpButton;

  @NonNull
  public final MaterialButton locatePhonesButton;

  @NonNull
  public final MaterialButton locateTabButton;

  @NonNull
  public final LinearLayout loginBox;

  @NonNull
  public final MaterialButton logoutButton;

  @NonNull
  public final TextInputLayout mainCodeBox;

  @NonNull
  public final TextInputEditText mainCodeInput;

  @NonNull
  public final TextInputLayout mainPhoneBox;

  @NonNull
  public final TextInputEditText mainPhoneInput;

  /**
   * Typed as a plain Button rather than MaterialButton, so callers get only the Button API through
   * this field.
   */
  @NonNull
  public final Button manageFamilyButton;

  @NonNull
  public final LinearLayout phoneAccountBox;

  @NonNull
  public final TextView phoneHelpText;

  @NonNull
  public final TextView phoneStatus;

  @NonNull
  public final MaterialButton phoneVerifyButton;

  @NonNull
  public final TextView planStatus;

  @NonNull
  public final TextView recipientStatus;

  @NonNull
  public final MaterialButton shareAppButton;

  @NonNull
  public final MaterialButton signInButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView triggersStatus;

  /**
   * Private, so the only way in is bind, which guarantees every argument was found first; the
   * parameter order matches both the field order and the argument list in bind, and a change to
   * one must be mirrored in the others.
   */
  private MainBinding(@NonNull ScrollView rootView, @NonNull TextView aboutChevron,
      @NonNull TextView aboutContent, @NonNull LinearLayout aboutHeader,
      @NonNull TextView accountIdText, @NonNull TextView accountStatus,
      @NonNull ImageButton advancedButton, @NonNull TextView alertEmailText,
      @NonNull TextView checklistChevron, @NonNull GridLayout checklistContainer,
      @NonNull LinearLayout checklistContent, @NonNull LinearLayout checklistHeader,
      @NonNull TextView checklistSummary, @NonNull MaterialCardView familySeatsCard,
      @NonNull TextView familySeatsStatus, @NonNull MaterialButton flareButton,
      @NonNull MaterialButton grantAllButton, @NonNull ImageButton helpButton,
      @NonNull MaterialButton locatePhonesButton, @NonNull MaterialButton locateTabButton,
      @NonNull LinearLayout loginBox, @NonNull MaterialButton logoutButton,
      @NonNull TextInputLayout mainCodeBox, @NonNull TextInputEditText mainCodeInput,
      @NonNull TextInputLayout mainPhoneBox, @NonNull TextInputEditText mainPhoneInput,
      @NonNull Button manageFamilyButton, @NonNull LinearLayout phoneAccountBox,
      @NonNull TextView phoneHelpText, @NonNull TextView phoneStatus,
      @NonNull MaterialButton phoneVerifyButton, @NonNull TextView planStatus,
      @NonNull TextView recipientStatus, @NonNull MaterialButton shareAppButton,
      @NonNull MaterialButton signInButton, @NonNull TextView statusText,
      @NonNull TextView triggersStatus) {
    this.rootView = rootView;
    this.aboutChevron = aboutChevron;
    this.aboutContent = aboutContent;
    this.aboutHeader = aboutHeader;
    this.accountIdText = accountIdText;
    this.accountStatus = accountStatus;
    this.advancedButton = advancedButton;
    this.alertEmailText = alertEmailText;
    this.checklistChevron = checklistChevron;
    this.checklistContainer = checklistContainer;
    this.checklistContent = checklistContent;
    this.checklistHeader = checklistHeader;
    this.checklistSummary = checklistSummary;
    this.familySeatsCard = familySeatsCard;
    this.familySeatsStatus = familySeatsStatus;
    this.flareButton = flareButton;
    this.grantAllButton = grantAllButton;
    this.helpButton = helpButton;
    this.locatePhonesButton = locatePhonesButton;
    this.locateTabButton = locateTabButton;
    this.loginBox = loginBox;
    this.logoutButton = logoutButton;
    this.mainCodeBox = mainCodeBox;
    this.mainCodeInput = mainCodeInput;
    this.mainPhoneBox = mainPhoneBox;
    this.mainPhoneInput = mainPhoneInput;
    this.manageFamilyButton = manageFamilyButton;
    this.phoneAccountBox = phoneAccountBox;
    this.phoneHelpText = phoneHelpText;
    this.phoneStatus = phoneStatus;
    this.phoneVerifyButton = phoneVerifyButton;
    this.planStatus = planStatus;
    this.recipientStatus = recipientStatus;
    this.shareAppButton = shareAppButton;
    this.signInButton = signInButton;
    this.statusText = statusText;
    this.triggersStatus = triggersStatus;
  }

  /**
   * Returns the same ScrollView that bind received, the top of the tree that owns every field.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the layout is inflated with no parent and the returned root
   * stays detached until the caller adds it somewhere.
   */
  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches here; passing the parent still lets the inflater derive the root's
    // layout params from it, and attaching is done separately below. If attachToParent is true
    // while parent is null, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation alone does not validate the tree; bind does the id checks for both inflate
    // overloads.
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds the ids, whether it came from inflate or was inflated
   * elsewhere.
   */
  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // Leaving the labeled block by break skips the constructor and falls through to the error
    // path, with id still holding the id that failed.
    missingId: {
      // id is set before each search so that a failed lookup reports the right id. Lookups run in
      // a fixed order and stop at the first miss: if both aboutChevron and statusText are missing,
      // only aboutChevron is reported.
      id = R.id.aboutChevron;
      // The result is cast to the declared type on assignment, so a view with the right id but an
      // incompatible class throws ClassCastException here instead of being reported as missing.
      TextView aboutChevron = ViewBindings.findChildViewById(rootView, id);
      if (aboutChevron == null) {
        break missingId;
      }

      id = R.id.aboutContent;
      TextView aboutContent = ViewBindings.findChildViewById(rootView, id);
      if (aboutContent == null) {
        break missingId;
      }

      id = R.id.aboutHeader;
      LinearLayout aboutHeader = ViewBindings.findChildViewById(rootView, id);
      if (aboutHeader == null) {
        break missingId;
      }

      id = R.id.accountIdText;
      TextView accountIdText = ViewBindings.findChildViewById(rootView, id);
      if (accountIdText == null) {
        break missingId;
      }

      id = R.id.accountStatus;
      TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountStatus == null) {
        break missingId;
      }

      id = R.id.advancedButton;
      ImageButton advancedButton = ViewBindings.findChildViewById(rootView, id);
      if (advancedButton == null) {
        break missingId;
      }

      id = R.id.alertEmailText;
      TextView alertEmailText = ViewBindings.findChildViewById(rootView, id);
      if (alertEmailText == null) {
        break missingId;
      }

      id = R.id.checklistChevron;
      TextView checklistChevron = ViewBindings.findChildViewById(rootView, id);
      if (checklistChevron == null) {
        break missingId;
      }

      id = R.id.checklistContainer;
      GridLayout checklistContainer = ViewBindings.findChildViewById(rootView, id);
      if (checklistContainer == null) {
        break missingId;
      }

      id = R.id.checklistContent;
      LinearLayout checklistContent = ViewBindings.findChildViewById(rootView, id);
      if (checklistContent == null) {
        break missingId;
      }

      id = R.id.checklistHeader;
      LinearLayout checklistHeader = ViewBindings.findChildViewById(rootView, id);
      if (checklistHeader == null) {
        break missingId;
      }

      id = R.id.checklistSummary;
      TextView checklistSummary = ViewBindings.findChildViewById(rootView, id);
      if (checklistSummary == null) {
        break missingId;
      }

      id = R.id.familySeatsCard;
      MaterialCardView familySeatsCard = ViewBindings.findChildViewById(rootView, id);
      if (familySeatsCard == null) {
        break missingId;
      }

      id = R.id.familySeatsStatus;
      TextView familySeatsStatus = ViewBindings.findChildViewById(rootView, id);
      if (familySeatsStatus == null) {
        break missingId;
      }

      id = R.id.flareButton;
      MaterialButton flareButton = ViewBindings.findChildViewById(rootView, id);
      if (flareButton == null) {
        break missingId;
      }

      id = R.id.grantAllButton;
      MaterialButton grantAllButton = ViewBindings.findChildViewById(rootView, id);
      if (grantAllButton == null) {
        break missingId;
      }

      id = R.id.helpButton;
      ImageButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.locatePhonesButton;
      MaterialButton locatePhonesButton = ViewBindings.findChildViewById(rootView, id);
      if (locatePhonesButton == null) {
        break missingId;
      }

      id = R.id.locateTabButton;
      MaterialButton locateTabButton = ViewBindings.findChildViewById(rootView, id);
      if (locateTabButton == null) {
        break missingId;
      }

      id = R.id.loginBox;
      LinearLayout loginBox = ViewBindings.findChildViewById(rootView, id);
      if (loginBox == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.mainCodeBox;
      TextInputLayout mainCodeBox = ViewBindings.findChildViewById(rootView, id);
      if (mainCodeBox == null) {
        break missingId;
      }

      id = R.id.mainCodeInput;
      TextInputEditText mainCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (mainCodeInput == null) {
        break missingId;
      }

      id = R.id.mainPhoneBox;
      TextInputLayout mainPhoneBox = ViewBindings.findChildViewById(rootView, id);
      if (mainPhoneBox == null) {
        break missingId;
      }

      id = R.id.mainPhoneInput;
      TextInputEditText mainPhoneInput = ViewBindings.findChildViewById(rootView, id);
      if (mainPhoneInput == null) {
        break missingId;
      }

      id = R.id.manageFamilyButton;
      Button manageFamilyButton = ViewBindings.findChildViewById(rootView, id);
      if (manageFamilyButton == null) {
        break missingId;
      }

      id = R.id.phoneAccountBox;
      LinearLayout phoneAccountBox = ViewBindings.findChildViewById(rootView, id);
      if (phoneAccountBox == null) {
        break missingId;
      }

      id = R.id.phoneHelpText;
      TextView phoneHelpText = ViewBindings.findChildViewById(rootView, id);
      if (phoneHelpText == null) {
        break missingId;
      }

      id = R.id.phoneStatus;
      TextView phoneStatus = ViewBindings.findChildViewById(rootView, id);
      if (phoneStatus == null) {
        break missingId;
      }

      id = R.id.phoneVerifyButton;
      MaterialButton phoneVerifyButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneVerifyButton == null) {
        break missingId;
      }

      id = R.id.planStatus;
      TextView planStatus = ViewBindings.findChildViewById(rootView, id);
      if (planStatus == null) {
        break missingId;
      }

      id = R.id.recipientStatus;
      TextView recipientStatus = ViewBindings.findChildViewById(rootView, id);
      if (recipientStatus == null) {
        break missingId;
      }

      id = R.id.shareAppButton;
      MaterialButton shareAppButton = ViewBindings.findChildViewById(rootView, id);
      if (shareAppButton == null) {
        break missingId;
      }

      id = R.id.signInButton;
      MaterialButton signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.triggersStatus;
      TextView triggersStatus = ViewBindings.findChildViewById(rootView, id);
      if (triggersStatus == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The root itself is cast to ScrollView, so a
      // layout whose root is another type throws ClassCastException here rather than the
      // NullPointerException below.
      return new MainBinding((ScrollView) rootView, aboutChevron, aboutContent, aboutHeader,
          accountIdText, accountStatus, advancedButton, alertEmailText, checklistChevron,
          checklistContainer, checklistContent, checklistHeader, checklistSummary, familySeatsCard,
          familySeatsStatus, flareButton, grantAllButton, helpButton, locatePhonesButton,
          locateTabButton, loginBox, logoutButton, mainCodeBox, mainCodeInput, mainPhoneBox,
          mainPhoneInput, manageFamilyButton, phoneAccountBox, phoneHelpText, phoneStatus,
          phoneVerifyButton, planStatus, recipientStatus, shareAppButton, signInButton, statusText,
          triggersStatus);
    }
    // Runs only after a break; getResourceName turns the numeric id into its package:type/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException whose message carries the resource name, for
    // example a missing statusText reports com.sybetro.sigflare:id/statusText.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
