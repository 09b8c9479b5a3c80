package pellatec.kaskoandroid.utils;

import android.content.Context;
import android.view.View;

/**
 * The sliding of a view open and shut, downward from its top edge.
 */
public class FX {

    public static void slide_down(Context ctx, View v) {
        v.startAnimation(AnimationUtils.expandVerticalAnimation());
    }

    public static void slide_up(Context ctx, View v) {
        v.startAnimation(AnimationUtils.contractVerticalAnimation());
    }
}
