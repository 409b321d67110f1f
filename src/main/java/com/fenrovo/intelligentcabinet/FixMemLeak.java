package com.fenrovo.intelligentcabinet;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * 解决InputMethodManager内存泄漏: called from onDestroy. The input method manager can keep the last
 * focused view of a destroyed activity in its fields; each field that still holds a view of this
 * activity is set to null through reflection. Fields missing on this Android version, or any other
 * failure, are ignored.
 */
public class FixMemLeak {

    private static final String[] FIELDS = {"mCurRootView", "mServedView", "mNextServedView", "mLastSrvView"};

    public static void fixLeak(Context context) {
        if (context == null) {
            return;
        }
        InputMethodManager imm;
        try {
            imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Exception e) {
            return;
        }
        if (imm == null) {
            return;
        }
        for (String name : FIELDS) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(imm);
                if (value instanceof View && belongsTo(((View) value).getContext(), context)) {
                    field.set(imm, null);
                }
            } catch (Throwable t) {
                // 忽略: the field does not exist or cannot be written on this version.
            }
        }
    }

    /** True when the view's context is the activity itself or a wrapper around it. */
    private static boolean belongsTo(Context viewContext, Context activity) {
        Context c = viewContext;
        while (c != null) {
            if (c == activity) {
                return true;
            }
            if (!(c instanceof ContextWrapper)) {
                return false;
            }
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) {
                return false;
            }
            c = base;
        }
        return false;
    }
}
