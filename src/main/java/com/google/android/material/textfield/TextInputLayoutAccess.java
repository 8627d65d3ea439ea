package com.google.android.material.textfield;

import android.widget.TextView;

/**
 * Material 1.0.0 keeps these four TextInputLayout members package-private; this class sits in
 * their package only so that app.ui.textfield.IndicatorViewController can reach them.
 */
public final class TextInputLayoutAccess {

    public static void setTextAppearanceCompatWithErrorFallback(TextInputLayout layout, TextView textView, int resId) {
        layout.setTextAppearanceCompatWithErrorFallback(textView, resId);
    }

    public static void updateEditTextBackground(TextInputLayout layout) {
        layout.updateEditTextBackground();
    }

    public static void updateLabelState(TextInputLayout layout, boolean animate) {
        layout.updateLabelState(animate);
    }

    public static void updateTextInputBoxState(TextInputLayout layout) {
        layout.updateTextInputBoxState();
    }
}
