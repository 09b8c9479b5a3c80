/*
 * A RelativeLayout with no added behaviour, used as the root type of notification rows that the
 * adapter casts each row view to.
 */
package pellatec.kaskoandroid.views.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NotificationLayout extends RelativeLayout {
    public NotificationLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public NotificationLayout(Context context) {
        super(context);
    }
}
