/*
 * Resolves the theme overlay for a view's context. b reads the materialThemeOverlay attribute,
 * falling back to the default style attribute and resource. c wraps the context in a new d_2 with
 * that id, unless the id is zero or the context is already a d_2 whose c() returns the same id. A
 * theme set through android:theme, or failing that b.theme, is then applied on top with force;
 * otherwise the original context is returned.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import c.a.o.d_2;

import d.a.a.a.b;

public class a {
    private static final int[] a;
    private static final int[] b_3;

    private static int a(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, a);
        int next = typedArray.getResourceId(0, 0);
        int themeId = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        // android:theme at index 0 wins over b.theme at index 1. With android:theme unset and
        // b.theme set to some id, that id is returned.
        return next == 0 ? themeId : next;
    }

    private static int b(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, b_3, defStyleAttr, defStyleRes);
        defStyleAttr = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return defStyleAttr;
    }

    public static Context c(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        boolean alreadyApplied = false;
        defStyleAttr = b(context, attrs, defStyleAttr, defStyleRes);
        if (context instanceof d_2) {
            // A context already built with this overlay is returned as it is, so repeated calls do
            // not stack wrappers.
            if (((d_2) context).c() == defStyleAttr) {
                alreadyApplied = true;
            }
        }

        if (defStyleAttr != 0 && !alreadyApplied) {
            Context wrapper = new d_2(context, defStyleAttr);
            // defStyleRes is reused to hold the theme id; 0 means there is no theme to apply.
            defStyleRes = a(context, attrs);
            if (defStyleRes != 0) {
                wrapper.getTheme().applyStyle(defStyleRes, true);
            }
            return wrapper;
        } else {
            return context;
        }
    }

    static {
        a = new int[]{android.R.attr.theme, b.theme};
        b_3 = new int[]{b.materialThemeOverlay};
    }
}
