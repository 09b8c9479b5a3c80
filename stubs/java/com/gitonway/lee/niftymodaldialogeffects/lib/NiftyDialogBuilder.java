/*
 * Stand-in for the modal dialog library (no registry serves it): a Dialog showing the given
 * layout on a coloured panel, with an optional title and message above it.
 */
package com.gitonway.lee.niftymodaldialogeffects.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Opens as a plain dialog with no entry animation, unlike the library, whose dialog plays an
 * animated effect when it shows.
 */
public class NiftyDialogBuilder extends Dialog {

    private final LinearLayout panel;
    private final TextView title;
    private final TextView message;
    private final FrameLayout custom;

    private NiftyDialogBuilder(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(context);
        message = new TextView(context);
        custom = new FrameLayout(context);
        panel.addView(title);
        panel.addView(message);
        panel.addView(custom);
        setContentView(panel);
    }

    /** A new dialog for the context each time. */
    public static NiftyDialogBuilder getInstance(Context context) {
        return new NiftyDialogBuilder(context);
    }

    public NiftyDialogBuilder setCustomView(int layoutResId, Context context) {
        custom.removeAllViews();
        LayoutInflater.from(context).inflate(layoutResId, custom, true);
        return this;
    }

    public NiftyDialogBuilder withTitle(CharSequence text) {
        return show(title, text);
    }

    public NiftyDialogBuilder withMessage(CharSequence text) {
        return show(message, text);
    }

    private NiftyDialogBuilder show(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public NiftyDialogBuilder withDialogColor(String colour) {
        panel.setBackgroundColor(Color.parseColor(colour));
        return this;
    }

    public NiftyDialogBuilder isCancelableOnTouchOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
        return this;
    }
}
