/*
 * Small stand-in for the outside highlight library (zhy.com.highlight), written for this app:
 * places a tip below the highlighted view.
 */
package zhy.com.highlight.position;

import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * Puts the tip's top-left corner at the anchor's bottom-left corner: left margin = anchor left,
 * top margin = anchor bottom (both in overlay coordinates).
 */
public class OnBottomPosCallback {

    public void getPosition(RectF anchor, FrameLayout.LayoutParams params) {
        params.leftMargin = Math.max(0, (int) anchor.left);
        params.topMargin = Math.max(0, (int) anchor.bottom);
    }
}
