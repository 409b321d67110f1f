/*
 * Small stand-in for the outside highlight library (zhy.com.highlight), written for this app:
 * the rectangular "hole" cut into the dimmed overlay over the highlighted view.
 */
package zhy.com.highlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class RectLightShape {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectLightShape() {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** Clears the anchor's rectangle so the view under it shows undimmed. */
    public void draw(Canvas canvas, RectF anchor) {
        canvas.drawRect(anchor, paint);
    }
}
