// Stand-in for Jeremy Feinstein's SlidingMenu library: a container that keeps a side
// menu (left, behind) and the activity's content (front); opening the menu shifts the
// content to the right by the behind width. No animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout menuHolder;
    private View menuView;
    private int customBehindWidth = -1;
    private boolean menuShowing = false;
    private boolean slidingEnabled = true;
    private OnOpenListener openListener;

    // touch state
    private final int touchSlop;
    private final int edgeSize;
    private float downX;
    private float downY;
    private boolean candidate;  // the gesture may slide the menu
    private boolean dragged;    // the gesture has already opened/closed the menu

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeSize = (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
        menuHolder = new FrameLayout(context);
        menuHolder.setVisibility(View.GONE);
        addView(menuHolder, new FrameLayout.LayoutParams(behindWidth(), LayoutParams.MATCH_PARENT));
    }

    /** Moves the activity's content view into this container and puts this in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("slideStyle must be SLIDING_CONTENT");
        }
        if (getParent() != null) {
            throw new IllegalStateException("SlidingMenu is already attached");
        }
        ViewGroup contentRoot = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentRoot.getChildCount() > 0) {
            View content = contentRoot.getChildAt(0);
            contentRoot.removeViewAt(0);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            addView(content, lp);
        }
        contentRoot.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyState();
    }

    public void setMenu(View v) {
        menuHolder.removeAllViews();
        menuView = v;
        if (v.getLayoutParams() == null) {
            menuHolder.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            menuHolder.addView(v);
        }
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, menuHolder, false));
    }

    public View getMenu() {
        return menuView;
    }

    public void setBehindWidth(int px) {
        customBehindWidth = px;
        menuHolder.getLayoutParams().width = px;
        menuHolder.requestLayout();
        applyState();
    }

    public void showMenu() {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        applyState();
        if (openListener != null) {
            openListener.onOpen();
        }
    }

    public void showContent() {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        applyState();
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void setOnOpenListener(OnOpenListener l) {
        openListener = l;
    }

    public void setSlidingEnabled(boolean b) {
        slidingEnabled = b;
        if (!b) {
            candidate = false;
        }
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    // ---- internals ----

    private int behindWidth() {
        if (customBehindWidth > 0) {
            return customBehindWidth;
        }
        int w = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        if (w <= 0) {
            w = getResources().getDisplayMetrics().widthPixels;
        }
        return (int) (w * 0.8f);
    }

    private void applyState() {
        menuHolder.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
        float x = menuShowing ? behindWidth() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != menuHolder) {
                child.setTranslationX(x);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (customBehindWidth <= 0 && MeasureSpec.getSize(widthMeasureSpec) > 0) {
            int bw = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.8f);
            menuHolder.getLayoutParams().width = bw;
            if (menuShowing) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child != menuHolder) {
                        child.setTranslationX(bw);
                    }
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Returns true once this gesture has slid the menu (open or closed). */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragged = false;
                candidate = slidingEnabled
                        && (menuShowing ? downX >= behindWidth() : downX <= edgeSize);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragged) {
                    return true;
                }
                if (!candidate || !slidingEnabled) {
                    return false;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    if (!menuShowing && dx > 0) {
                        dragged = true;
                        showMenu();
                    } else if (menuShowing && dx < 0) {
                        dragged = true;
                        showContent();
                    } else {
                        candidate = false;
                    }
                }
                return dragged;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = dragged;
                candidate = false;
                dragged = false;
                return was;
            default:
                return dragged;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            track(ev);
            return candidate;
        }
        boolean wasCandidate = candidate || dragged;
        track(ev);
        return wasCandidate;
    }
}
