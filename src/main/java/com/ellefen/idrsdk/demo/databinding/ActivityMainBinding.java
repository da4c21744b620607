/*
 * Binds the views of R.layout.activity_main, a scrolling form with buttons, text inputs, a
 * FrameLayout and result labels, into one object whose public final fields can be used without
 * further id lookups. Either inflate overload inflates the layout and calls bind, which searches
 * the tree for fifteen required children in a fixed order. If any lookup returns null, bind stops
 * there and throws NullPointerException naming that id, so a binding never holds a null view. The
 * root must be a ScrollView, and getRoot returns it.
 */
package com.ellefen.idrsdk.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ellefen.idrsdk.demo.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAskAI;

  @NonNull
  public final Button btnOcr;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnStartTTS;

  @NonNull
  public final Button btnStopTTS;

  @NonNull
  public final Button btnVerifyFace;

  @NonNull
  public final Button btnVerifyID;

  @NonNull
  public final AppCompatEditText etCertNo;

  @NonNull
  public final AppCompatEditText etName;

  @NonNull
  public final AppCompatEditText etTTS;

  @NonNull
  public final FrameLayout pb;

  @NonNull
  public final TextView tvAsrLabel;

  @NonNull
  public final TextView tvAsrResult;

  @NonNull
  public final TextView tvOcrLabel;

  @NonNull
  public final TextView tvOcrResult;

  /**
   * Reached only through bind once all fifteen lookups have returned non-null views, so callers
   * can use each field without null checks.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnAskAI,
      @NonNull Button btnOcr, @NonNull Button btnStart, @NonNull Button btnStartTTS,
      @NonNull Button btnStopTTS, @NonNull Button btnVerifyFace, @NonNull Button btnVerifyID,
      @NonNull AppCompatEditText etCertNo, @NonNull AppCompatEditText etName,
      @NonNull AppCompatEditText etTTS, @NonNull FrameLayout pb, @NonNull TextView tvAsrLabel,
      @NonNull TextView tvAsrResult, @NonNull TextView tvOcrLabel, @NonNull TextView tvOcrResult) {
    this.rootView = rootView;
    this.btnAskAI = btnAskAI;
    this.btnOcr = btnOcr;
    this.btnStart = btnStart;
    this.btnStartTTS = btnStartTTS;
    this.btnStopTTS = btnStopTTS;
    this.btnVerifyFace = btnVerifyFace;
    this.btnVerifyID = btnVerifyID;
    this.etCertNo = etCertNo;
    this.etName = etName;
    this.etTTS = etTTS;
    this.pb = pb;
    this.tvAsrLabel = tvAsrLabel;
    this.tvAsrResult = tvAsrResult;
    this.tvOcrLabel = tvOcrLabel;
    this.tvOcrResult = tvOcrResult;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching, used when the caller places the root itself, such
    // as with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; when attachToParent is true the root is added afterwards, so
    // the value passed to bind is always the layout's root rather than the parent. A null parent
    // with attachToParent true makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block used as a single failure exit: id is set before each search, so after a break
    // it names the view that was missing. Lookups run in the order written, so with etName and pb
    // both absent the error names etName.
    missingId: {
      id = R.id.btnAskAI;
      Button btnAskAI = ViewBindings.findChildViewById(rootView, id);
      if (btnAskAI == null) {
        break missingId;
      }

      id = R.id.btnOcr;
      Button btnOcr = ViewBindings.findChildViewById(rootView, id);
      if (btnOcr == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStartTTS;
      Button btnStartTTS = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTTS == null) {
        break missingId;
      }

      id = R.id.btnStopTTS;
      Button btnStopTTS = ViewBindings.findChildViewById(rootView, id);
      if (btnStopTTS == null) {
        break missingId;
      }

      id = R.id.btnVerifyFace;
      Button btnVerifyFace = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyFace == null) {
        break missingId;
      }

      id = R.id.btnVerifyID;
      Button btnVerifyID = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyID == null) {
        break missingId;
      }

      id = R.id.etCertNo;
      AppCompatEditText etCertNo = ViewBindings.findChildViewById(rootView, id);
      if (etCertNo == null) {
        break missingId;
      }

      id = R.id.etName;
      AppCompatEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etTTS;
      AppCompatEditText etTTS = ViewBindings.findChildViewById(rootView, id);
      if (etTTS == null) {
        break missingId;
      }

      id = R.id.pb;
      // The lookup's generic return type adapts to the variable's type, so the view with id pb
      // must really be a FrameLayout or this assignment fails with ClassCastException rather than
      // the missing-view error.
      FrameLayout pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.tvAsrLabel;
      TextView tvAsrLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAsrLabel == null) {
        break missingId;
      }

      id = R.id.tvAsrResult;
      TextView tvAsrResult = ViewBindings.findChildViewById(rootView, id);
      if (tvAsrResult == null) {
        break missingId;
      }

      id = R.id.tvOcrLabel;
      TextView tvOcrLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvOcrLabel == null) {
        break missingId;
      }

      id = R.id.tvOcrResult;
      TextView tvOcrResult = ViewBindings.findChildViewById(rootView, id);
      if (tvOcrResult == null) {
        break missingId;
      }

      // The root is cast to ScrollView here, so a layout whose root has a different type fails
      // with ClassCastException even when every child was found.
      return new ActivityMainBinding((ScrollView) rootView, btnAskAI, btnOcr, btnStart, btnStartTTS,
          btnStopTTS, btnVerifyFace, btnVerifyID, etCertNo, etName, etTTS, pb, tvAsrLabel,
          tvAsrResult, tvOcrLabel, tvOcrResult);
    }
    // Converts the failing numeric id to its resource name, such as package:id/tvOcrResult, so the
    // exception message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
