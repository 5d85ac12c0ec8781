/*
 * Binds the views of the main activity layout to typed fields so callers get each view without
 * their own lookups. Callers either inflate the layout through one of the inflate methods, which
 * both end in bind, or call bind on a view they already inflated. Bind looks up each required
 * child by ID and throws if any is absent, so a returned binding always holds all nine views.
 */
package org.velvitia.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.velvitia.kiosk.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton nightButton;

  @NonNull
  public final ImageButton offlineButton;

  @NonNull
  public final TextView offlineCount;

  @NonNull
  public final FrameLayout offlineIndicator;

  @NonNull
  public final View pocketCardBadge;

  @NonNull
  public final ImageButton pocketCardButton;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final LinearLayout sideRail;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull ImageButton nightButton,
      @NonNull ImageButton offlineButton, @NonNull TextView offlineCount,
      @NonNull FrameLayout offlineIndicator, @NonNull View pocketCardBadge,
      @NonNull ImageButton pocketCardButton, @NonNull ImageButton settingsButton,
      @NonNull LinearLayout sideRail, @NonNull WebView webView) {
    this.rootView = rootView;
    this.nightButton = nightButton;
    this.offlineButton = offlineButton;
    this.offlineCount = offlineCount;
    this.offlineIndicator = offlineIndicator;
    this.pocketCardBadge = pocketCardBadge;
    this.pocketCardButton = pocketCardButton;
    this.settingsButton = settingsButton;
    this.sideRail = sideRail;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no parent layout params and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated with attach set to false, so the parent only supplies layout
    // params here; attaching is done just below, only when the caller asks for it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads go through bind, so a layout missing any required view fails here
    // too.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of this block leaves id
    // holding the first missing view. For example, if nightButton exists but offlineButton does
    // not, id is R.id.offlineButton and no later lookups run.
    missingId: {
      id = R.id.nightButton;
      ImageButton nightButton = ViewBindings.findChildViewById(rootView, id);
      if (nightButton == null) {
        break missingId;
      }

      id = R.id.offlineButton;
      ImageButton offlineButton = ViewBindings.findChildViewById(rootView, id);
      if (offlineButton == null) {
        break missingId;
      }

      id = R.id.offlineCount;
      TextView offlineCount = ViewBindings.findChildViewById(rootView, id);
      if (offlineCount == null) {
        break missingId;
      }

      id = R.id.offlineIndicator;
      FrameLayout offlineIndicator = ViewBindings.findChildViewById(rootView, id);
      if (offlineIndicator == null) {
        break missingId;
      }

      id = R.id.pocketCardBadge;
      View pocketCardBadge = ViewBindings.findChildViewById(rootView, id);
      if (pocketCardBadge == null) {
        break missingId;
      }

      id = R.id.pocketCardButton;
      ImageButton pocketCardButton = ViewBindings.findChildViewById(rootView, id);
      if (pocketCardButton == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.sideRail;
      LinearLayout sideRail = ViewBindings.findChildViewById(rootView, id);
      if (sideRail == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityMainBinding((LinearLayout) rootView, nightButton, offlineButton,
          offlineCount, offlineIndicator, pocketCardBadge, pocketCardButton, settingsButton,
          sideRail, webView);
    }
    // The numeric ID is turned into its resource name so the exception names the missing view
    // rather than showing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
