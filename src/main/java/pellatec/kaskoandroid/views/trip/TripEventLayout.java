/*
 * A plain RelativeLayout subclass with the two standard view constructors and no added behaviour.
 */
package pellatec.kaskoandroid.views.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TripEventLayout extends RelativeLayout {


    public TripEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TripEventLayout(Context context) {
        super(context);
    }

}
