/*
 * Stand-in for the sliding menu library (no registry serves it): the activity's content moves
 * aside to show the menu on its left, and back, by toggle; the content dims by the fade degree
 * while the menu shows.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;

    private View menu;
    private View content;
    private int behindWidth;
    private float fadeDegree;
    private boolean showing;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** Only LEFT is served: the menu slides in from the left. */
    public void setMode(int mode) {
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /** Takes the activity's content into this view, which takes its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = parent.getChildAt(0);
        parent.removeView(content);
        addView(content);
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        if (menu != null) {
            menu.getLayoutParams().width = width;
        }
    }

    public void setMenu(int layoutResId) {
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        addView(menu, 0, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT));
        menu.setVisibility(GONE);
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void toggle(boolean animate) {
        showing = !showing;
        menu.setVisibility(showing ? VISIBLE : GONE);
        content.setTranslationX(showing ? behindWidth : 0);
        content.setAlpha(showing ? 1 - fadeDegree : 1);
    }
}
