/*
 * Shows a guide overlay that highlights one view, places the hint below it with a rectangular
 * cut-out, and moves on or closes when tapped. showView must run before clickKnown or remove,
 * because both use the overlay it creates. autoRemove(false) keeps the overlay up until it is
 * removed explicitly.
 */
package com.fenrovo.intelligentcabinet.Tools;

import android.content.Context;
import android.view.View;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnBottomPosCallback;
import zhy.com.highlight.shape.RectLightShape;

public class ShowView {
    private HighLight highLight;

    public void showView(View view, int height, Context context) {
        highLight = new HighLight(context)
                .autoRemove(false)
                .intercept(false)
                .intercept(true)
                .enableNext()
                .setClickCallback(new HighLightInterface.OnClickCallback() {
                    @Override
                    public void onClick() {
                         // A tap on the overlay takes the same path as clickKnown: step to the
                         // next highlight if one is queued, otherwise remove the overlay.
                         clickKnown(null);
                    }
                })
                .addHighLight(view, height,
                        new OnBottomPosCallback(),
                        new RectLightShape());
               highLight.show();
    }
    public void clickKnown(View view){
        if (highLight.isShowing()) {
            if (highLight.isNext()) {
                highLight.next();
            } else {
                remove(null);
            }
        } else {
            remove(null);
        }
    }
    public void remove(View view){
        highLight.remove();
    }
}
