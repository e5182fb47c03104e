/*
 * Changes a view's RelativeLayout rules at run time. The public methods choose between below and
 * beside, and moveView converts the dp margin to pixels and applies the rule. The view's parent
 * must be a RelativeLayout, or the cast of the layout params throws.
 */
package com.allanex.maengelreport.helpers;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Header helpers for the screens whose root is a RelativeLayout with a header view at the top.
 */
public class ViewHelper {

    public static void setTitle(Activity activity, String title, int titleViewId) {
        ((TextView) activity.findViewById(titleViewId)).setText(title);
    }

    /** Places the view below the header, margin dp away from it. */
    public static void moveViewBelowHeader(Activity activity, int viewId, int headerId, float margin) {
        moveView(activity, viewId, headerId, margin, false);
    }

    /** Places the view below the header in portrait and to the right of it in landscape. */
    public static void moveViewBelowOrBesideHeader(Activity activity, int viewId, int headerId, float margin) {
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        moveView(activity, viewId, headerId, margin, landscape);
    }

    private static void moveView(Activity activity, int viewId, int headerId, float margin, boolean beside) {
        View view = activity.findViewById(viewId);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Adding 0.5 rounds to the nearest pixel, e.g. 5 dp at density 1.5 is 7.5 + 0.5, giving 8
        // px rather than 7.
        int pixels = (int) (margin * activity.getResources().getDisplayMetrics().density + 0.5f);

        // The rule is added to the view's existing params; a BELOW or RIGHT_OF rule added earlier
        // stays in place, since addRule does not clear the other one.
        if (beside) {
            params.addRule(RelativeLayout.RIGHT_OF, headerId);
            params.leftMargin = pixels;
        } else {
            params.addRule(RelativeLayout.BELOW, headerId);
            params.topMargin = pixels;
        }
        // Setting the params again makes the view request a new layout with the changed rule.
        view.setLayoutParams(params);
    }
}
