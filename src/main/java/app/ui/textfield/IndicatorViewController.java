/*
 * Manages the caption row under a TextInputLayout: the error and helper text views and any other
 * indicator views. Captions are numbered 0 for none, 1 for error and 2 for helper. state is the
 * caption that should show and displayedState the one on screen. updateCaptionState moves between
 * them with a fade-and-slide animation or at once, then refreshes the layout's background, label
 * and box. The row is built on the first addIndicatorView call.
 */
package app.ui.textfield;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.legacy.widget.Space;


import com.telnotra.ghv_otp_v1.R;
import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.animation.AnimatorSetCompat;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textfield.TextInputLayoutAccess;

import java.util.ArrayList;
import java.util.List;

public final class IndicatorViewController {
  /**
   * The running caption transition, cleared by its end listener; cancelCaptionAnimation stops it.
   */
  public Animator captionAnimator;
  
  /**
   * Distance above its resting place from which an incoming caption slides in, read from a
   * dimension resource.
   */
  public final float captionTranslationYPx;
  
  public final Context context;
  
  public FrameLayout frameArea;
  
  /**
   * Indicator views inside the frame; the frame is hidden when this drops to zero.
   */
  public int frameViewCount;
  
  public CharSequence errorText;
  
  public int errorTextAppearance;
  
  public TextView errorView;
  
  public boolean errorEnabled;
  
  public LinearLayout indicatorArea;
  
  /**
   * Indicator views added to the row, frame children included; the row is hidden when this reaches
   * zero.
   */
  public int indicatorViewCount;
  
  /**
   * During an animated transition this keeps the old caption until the animation ends.
   */
  public int displayedState;
  
  public int state;
  
  public final TextInputLayout textInputView;
  
  public int helperTextAppearance;
  
  public CharSequence helperText;
  
  public TextView helperTextView;
  
  public boolean helperTextEnabled;
  
  public Typeface typeface;
  
  public IndicatorViewController(TextInputLayout textInputView) {
    this.context = textInputView.getContext();
    this.textInputView = textInputView;
    this.captionTranslationYPx = this.context.getResources().getDimensionPixelSize(R.dimen.design_textinput_caption_translate_y);
  }
  
  // Fades the caption view in or out, and slides it in when it is the one being shown.
  public final void addCaptionAnimators(List<Animator> animators, boolean captionEnabled, TextView captionView, int captionState, int captionToHide, int captionToShow) {
    // Views that are neither leaving nor arriving get no animators. Trace, helper (2) to error
    // (1): the helper fades to 0 in 167 ms, while the error fades to 1 and slides from
    // -captionTranslationYPx to 0 in 217 ms.
    if (captionView != null && captionEnabled && (captionState == captionToShow || captionState == captionToHide)) {
      ObjectAnimator opacityAnimator = ObjectAnimator.ofFloat(captionView, View.ALPHA, captionToShow == captionState ? 1.0F : 0.0F);
      opacityAnimator.setDuration(167L);
      opacityAnimator.setInterpolator(AnimationUtils.LINEAR_INTERPOLATOR);
      animators.add(opacityAnimator);
      if (captionToShow == captionState) {
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(captionView, View.TRANSLATION_Y, -this.captionTranslationYPx, 0.0F);
        translationYAnimator.setDuration(217L);
        translationYAnimator.setInterpolator(AnimationUtils.LINEAR_OUT_SLOW_IN_INTERPOLATOR);
        animators.add(translationYAnimator);
      } 
    } 
  }
  
  /**
   * Lines the caption row up with the edit text's start and end padding, with no top or bottom
   * padding. It does nothing until both the row and the edit text exist.
   */
  public void adjustIndicatorPadding() {
    boolean bool;
    if (this.indicatorArea != null && this.textInputView.getEditText() != null) {
      bool = true;
    } else {
      bool = false;
    } 
    if (bool) {
      LinearLayout linearLayout = this.indicatorArea;
      EditText editText = this.textInputView.getEditText();
      int i = ViewCompat.getPaddingStart(editText);
      editText = this.textInputView.getEditText();
      int j = ViewCompat.getPaddingEnd(editText);
      linearLayout.setPaddingRelative(i, 0, j, 0);
    } 
  }
  
  /**
   * Maps a caption number to its view: 1 gives the error view, 2 the helper view, and anything
   * else null.
   */
  public final TextView getCaptionView(int captionState) {
    TextView textView;
    if (captionState != 1) {
      if (captionState != 2)
        return null; 
      textView = this.helperTextView;
    } else {
      textView = this.errorView;
    } 
    return textView;
  }
  
  /**
   * Animates only when the layout is laid out and enabled and something would change: the target
   * differs from what is shown, the view is missing, or its text differs from captionText.
   */
  public final boolean shouldAnimateCaption(TextView captionView, CharSequence captionText) {
    boolean bool;
    if (ViewCompat.isLaidOut(this.textInputView) && this.textInputView.isEnabled()) {
      if (this.state != this.displayedState || captionView == null || !TextUtils.equals(captionView.getText(), captionText)) {
        bool = true;
      } else {
        bool = false;
      } 
    } else {
      bool = false;
    } 
    return bool;
  }
  
  public final void updateCaptionState(final int captionToHide, final int captionToShow, boolean animate) {
    // Animated path: the helper and error animators play together as one set.
    if (animate) {
      AnimatorSet animatorSet = new AnimatorSet();
      this.captionAnimator = animatorSet;
      ArrayList<Animator> arrayList = new ArrayList<>();
      addCaptionAnimators(arrayList, this.helperTextEnabled, this.helperTextView, 2, captionToHide, captionToShow);
      addCaptionAnimators(arrayList, this.errorEnabled, this.errorView, 1, captionToHide, captionToShow);
      AnimatorSetCompat.playTogether(animatorSet, arrayList);
      // Looked up now, so the listener acts on the views chosen when the transition began.
      final TextView captionViewToHide = getCaptionView(captionToHide);
      final TextView captionViewToShow = getCaptionView(captionToShow);
      animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
              IndicatorViewController indicatorViewController = IndicatorViewController.this;
              // displayedState catches up only here. Cancelling the set also ends it, so this
              // still runs after a cancel.
              indicatorViewController.displayedState = captionToShow;
              indicatorViewController.captionAnimator = null;
              if (captionViewToHide != null) {
                captionViewToHide.setVisibility(View.INVISIBLE);
                if (captionToHide == 1 && IndicatorViewController.this.errorView != null)
                  IndicatorViewController.this.errorView.setText(null); 
              } 
            }
            
            @Override
            public void onAnimationStart(Animator animator) {
              // The incoming caption becomes visible at the start so its fade-in can be seen.
              if (captionViewToShow != null)
                captionViewToShow.setVisibility(View.VISIBLE); 
            }
          });
      animatorSet.start();
    } else if (captionToHide != captionToShow) {
      TextView textView1;
      if (captionToShow != 0) {
        textView1 = getCaptionView(captionToShow);
        if (textView1 != null) {
          textView1.setVisibility(View.VISIBLE);
          textView1.setAlpha(1.0F);
        } 
      } 
      if (captionToHide != 0) {
        TextView textView = getCaptionView(captionToHide);
        if (textView != null) {
          textView.setVisibility(View.INVISIBLE);
          if (captionToHide == 1)
            textView.setText(null); 
        } 
      } 
      this.displayedState = captionToShow;
    } 
    // Runs on both paths so the layout's background, label and box reflect the new caption.
    TextInputLayoutAccess.updateEditTextBackground(this.textInputView);
    TextInputLayoutAccess.updateLabelState(this.textInputView, animate);
    TextInputLayoutAccess.updateTextInputBoxState(this.textInputView);
  }
  
  /**
   * Builds the row lazily on first use. Index 0 or 1 goes into the frame, where such views stack
   * in one spot; any other index is inserted into the row itself at that position.
   */
  public void addIndicatorView(TextView indicator, int index) {
    if (this.indicatorArea == null && this.frameArea == null) {
      this.indicatorArea = new LinearLayout(this.context);
      this.indicatorArea.setOrientation(LinearLayout.HORIZONTAL);
      this.textInputView.addView(this.indicatorArea, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      this.frameArea = new FrameLayout(this.context);
      // The frame comes first, then a zero-size spacer with weight 1 that takes the free width,
      // pushing later views to the end.
      this.indicatorArea.addView(this.frameArea, -1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      Space space = new Space(this.context);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0, 1.0F);
      this.indicatorArea.addView(space, layoutParams);
      if (this.textInputView.getEditText() != null)
        adjustIndicatorPadding(); 
    } 
    boolean bool = true;
    if (index != 0 && index != 1)
      bool = false; 
    if (bool) {
      this.frameArea.setVisibility(View.VISIBLE);
      this.frameArea.addView(indicator);
      this.frameViewCount++;
    } else {
      this.indicatorArea.addView(indicator, index);
    } 
    this.indicatorArea.setVisibility(View.VISIBLE);
    this.indicatorViewCount++;
  }
  
  /**
   * Cancelling makes the set's end listener run, which settles displayedState.
   */
  public void cancelCaptionAnimation() {
    if (this.captionAnimator != null)
      this.captionAnimator.cancel(); 
  }
  
  /**
   * Returns -1 when there is no error view.
   */
  public int getErrorViewTextColor() {
    int i;
    TextView textView = this.errorView;
    if (textView != null) {
      i = textView.getCurrentTextColor();
    } else {
      i = -1;
    } 
    return i;
  }
  
  /**
   * True only while error is the target caption, its view exists and the error text is non-empty.
   */
  public boolean isErrorShowing() {
    boolean bool;
    if (this.state == 1 && this.errorView != null && !TextUtils.isEmpty(this.errorText)) {
      bool = true;
    } else {
      bool = false;
    } 
    return bool;
  }
  
  /**
   * Mirrors addIndicatorView by index: the frame is hidden once its last view goes, and the row
   * once its count reaches zero. It does nothing before the row exists.
   */
  public void removeIndicatorView(TextView indicator, int index) {
    boolean bool;
    if (this.indicatorArea == null)
      return; 
    if (index == 0 || index == 1) {
      bool = true;
    } else {
      bool = false;
    } 
    if (bool && this.frameArea != null) {
      this.frameViewCount--;
      if (this.frameViewCount == 0)
        this.frameArea.setVisibility(View.GONE); 
      this.frameArea.removeView(indicator);
    } else {
      this.indicatorArea.removeView(indicator);
    } 
    this.indicatorViewCount--;
    setViewGroupGoneIfEmpty(this.indicatorArea, this.indicatorViewCount);
  }
  
  /**
   * The resource id is kept for later, and applied now only if the error view already exists.
   */
  public void setErrorTextAppearance(int resId) {
    this.errorTextAppearance = resId;
    TextView textView = this.errorView;
    if (textView != null)
      TextInputLayoutAccess.setTextAppearanceCompatWithErrorFallback(this.textInputView, textView, resId); 
  }
  
  /**
   * The id is kept for later, and applied now only if the helper view exists.
   */
  public void setHelperTextAppearance(int resId) {
    this.helperTextAppearance = resId;
    TextView textView = this.helperTextView;
    if (textView != null)
      TextViewCompat.setTextAppearance(textView, resId); 
  }
  
  /**
   * Clears the error text and settles any running transition first. If the error is on screen, the
   * target becomes the helper when it is enabled with text, or no caption otherwise; in any other
   * case state is left as it was. The transition then runs from displayedState and is animated
   * when shouldAnimateCaption allows it.
   */
  public void updateState() {
    this.errorText = null;
    cancelCaptionAnimation();
    if (this.displayedState == 1)
      if (this.helperTextEnabled && !TextUtils.isEmpty(this.helperText)) {
        this.state = 2;
      } else {
        this.state = 0;
      }  
    updateCaptionState(this.displayedState, this.state, shouldAnimateCaption(this.errorView, null));
  }
  
  private static void setViewGroupGoneIfEmpty(ViewGroup viewGroup, int childCount) {
    if (childCount == 0)
      viewGroup.setVisibility(View.GONE); 
  }
}
