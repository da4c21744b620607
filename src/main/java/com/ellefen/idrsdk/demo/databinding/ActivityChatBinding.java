/*
 * Gives the chat screen typed, non-null references to the views of R.layout.activity_chat, so
 * callers never look views up by id themselves. The inflate overloads build the view tree and pass
 * its root to bind, which finds each required child by id and either builds the binding or throws
 * naming the first id it could not find. The root must be a ConstraintLayout, and it is returned
 * both by getRoot and as the main field.
 */
package com.ellefen.idrsdk.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ellefen.idrsdk.demo.R;

public final class ActivityChatBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAsk;

  @NonNull
  public final Button btnNew;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final AppCompatEditText et;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final Switch swt;

  @NonNull
  public final TextView tvAddress;

  /**
   * Private, so instances come only from bind, which calls this after every lookup has succeeded;
   * that is why every field can be marked non-null.
   */
  private ActivityChatBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnAsk,
      @NonNull Button btnNew, @NonNull Button btnStop, @NonNull LinearLayout container,
      @NonNull AppCompatEditText et, @NonNull ConstraintLayout main, @NonNull Switch swt,
      @NonNull TextView tvAddress) {
    this.rootView = rootView;
    this.btnAsk = btnAsk;
    this.btnNew = btnNew;
    this.btnStop = btnStop;
    this.container = container;
    this.et = et;
    this.main = main;
    this.swt = swt;
    this.tvAddress = tvAddress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false leaves the root unattached and without layout params
    // from any parent; the caller attaches it, for example through setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the root is added by hand instead, so that
    // bind always receives the layout's own root view. If attachToParent is true but parent is
    // null, the addView call throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before searching for it, so when a lookup fails and breaks out of
    // this block, id still holds the failing id for the error message; the block is otherwise left
    // only by the return.
    missingId: {
      id = R.id.btnAsk;
      Button btnAsk = ViewBindings.findChildViewById(rootView, id);
      if (btnAsk == null) {
        break missingId;
      }

      id = R.id.btnNew;
      Button btnNew = ViewBindings.findChildViewById(rootView, id);
      if (btnNew == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.et;
      AppCompatEditText et = ViewBindings.findChildViewById(rootView, id);
      if (et == null) {
        break missingId;
      }

      // Not looked up: main is the root view itself, so if the layout's root is not a
      // ConstraintLayout this cast throws ClassCastException.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.swt;
      Switch swt = ViewBindings.findChildViewById(rootView, id);
      if (swt == null) {
        break missingId;
      }

      id = R.id.tvAddress;
      TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress == null) {
        break missingId;
      }

      return new ActivityChatBinding((ConstraintLayout) rootView, btnAsk, btnNew, btnStop,
          container, et, main, swt, tvAddress);
    }
    // Turns the numeric id back into its resource name, of the form package:id/entry, so the
    // message names the missing view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
