/*
 * Host stand-in: Robolectric's Toast shadow gives text toasts no view and throws on a null text.
 * The framework, for an app that targets API 29 (as this one does), gives every text toast a
 * LinearLayout that holds the message TextView; ShowToast and InputDialog rely on that. This
 * shadow makes text toasts that way; robolectric.properties registers it for tests and the start.
 */
package com.fenrovo.intelligentcabinet.host;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        if (text != null) {
            toast.setText(text);
        }
        return toast;
    }
}
