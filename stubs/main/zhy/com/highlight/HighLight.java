/*
 * Small stand-in for the outside highlight library (zhy.com.highlight), written for this app:
 * only the calls that Tools/ShowView makes. It adds a dimmed overlay over the activity's decor
 * view, leaves each highlighted view visible and shows its tip layout below it.
 */
package zhy.com.highlight;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnBottomPosCallback;
import zhy.com.highlight.shape.RectLightShape;

/**
 * Guide overlay. Each addHighLight call adds one step (anchor view, tip layout, position, shape).
 * show() adds the overlay with the first step; with enableNext, next() moves to the following step
 * and removes the overlay after the last; remove() takes it away at once.
 */
public class HighLight {

    private static final int MASK_COLOR = 0xCC000000;

    private final Context context;
    private final List<Step> steps = new ArrayList<>();
    private boolean autoRemove = true;
    private boolean intercept = true;
    private boolean next;
    private HighLightInterface.OnClickCallback clickCallback;
    private Overlay overlay;
    private int current;

    public HighLight(Context context) {
        this.context = context;
    }

    /** When true (the default) a tap on the overlay also removes it. */
    public HighLight autoRemove(boolean autoRemove) {
        this.autoRemove = autoRemove;
        return this;
    }

    /**
     * When true (the default) the overlay takes every touch, so the screen below gets none, and a
     * tap runs the click callback. When false touches pass through and no callback runs.
     */
    public HighLight intercept(boolean intercept) {
        this.intercept = intercept;
        return this;
    }

    /** Steps are shown one at a time, moved on by next(). */
    public HighLight enableNext() {
        this.next = true;
        return this;
    }

    public HighLight setClickCallback(HighLightInterface.OnClickCallback clickCallback) {
        this.clickCallback = clickCallback;
        return this;
    }

    public HighLight addHighLight(View anchor, int tipLayoutId, OnBottomPosCallback position, RectLightShape shape) {
        steps.add(new Step(anchor, tipLayoutId, position, shape));
        return this;
    }

    public boolean isShowing() {
        return overlay != null && overlay.getParent() != null;
    }

    public boolean isNext() {
        return next;
    }

    public HighLight show() {
        if (isShowing() || steps.isEmpty()) {
            return this;
        }
        Activity activity = findActivity(context);
        if (activity == null) {
            return this;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        overlay = new Overlay(activity);
        current = 0;
        decor.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.showSteps();
        return this;
    }

    /** Shows the next step; after the last one the overlay is removed. */
    public HighLight next() {
        if (!isShowing()) {
            return this;
        }
        current++;
        if (current >= steps.size()) {
            remove();
        } else {
            overlay.showSteps();
        }
        return this;
    }

    public HighLight remove() {
        if (overlay != null) {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) {
                parent.removeView(overlay);
            }
            overlay = null;
        }
        return this;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The steps visible now: the current one with enableNext, otherwise all of them. */
    private List<Step> visibleSteps() {
        if (!next) {
            return steps;
        }
        List<Step> list = new ArrayList<>();
        if (current < steps.size()) {
            list.add(steps.get(current));
        }
        return list;
    }

    private static class Step {
        final View anchor;
        final int tipLayoutId;
        final OnBottomPosCallback position;
        final RectLightShape shape;
        View tip;

        Step(View anchor, int tipLayoutId, OnBottomPosCallback position, RectLightShape shape) {
            this.anchor = anchor;
            this.tipLayoutId = tipLayoutId;
            this.position = position;
            this.shape = shape;
        }
    }

    /**
     * The dimmed full-screen layer. It draws the mask with a hole per visible anchor, holds the
     * tip views and positions them from the anchors' rectangles on every layout pass.
     */
    private class Overlay extends FrameLayout {

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            // A software layer so the CLEAR hole cuts through the mask only.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (intercept) {
                setOnClickListener(tapListener);
            }
        }

        /** A tap anywhere, on the mask or on a tip, runs the callback. */
        private final OnClickListener tapListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickCallback != null) {
                    clickCallback.onClick();
                }
                if (autoRemove) {
                    remove();
                }
            }
        };

        void showSteps() {
            removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (Step step : visibleSteps()) {
                step.tip = inflater.inflate(step.tipLayoutId, this, false);
                LayoutParams params = new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                step.position.getPosition(anchorRect(step.anchor), params);
                if (intercept) {
                    step.tip.setOnClickListener(tapListener);
                }
                addView(step.tip, params);
            }
            invalidate();
        }

        /** The anchor's bounds in this overlay's coordinates. */
        RectF anchorRect(View anchor) {
            int[] own = new int[2];
            int[] other = new int[2];
            getLocationInWindow(own);
            anchor.getLocationInWindow(other);
            float left = other[0] - own[0];
            float top = other[1] - own[1];
            return new RectF(left, top, left + anchor.getWidth(), top + anchor.getHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Margins are recomputed here, where both the overlay and the anchors have their
            // final positions, and the tips are placed directly at them.
            for (Step step : visibleSteps()) {
                if (step.tip != null && step.tip.getParent() == this) {
                    LayoutParams params = (LayoutParams) step.tip.getLayoutParams();
                    step.position.getPosition(anchorRect(step.anchor), params);
                }
            }
            super.onLayout(changed, l, t, r, b);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(MASK_COLOR);
            for (Step step : visibleSteps()) {
                step.shape.draw(canvas, anchorRect(step.anchor));
            }
            super.onDraw(canvas);
        }

    }
}
