/*
 * A panel with an image, a title and a subtitle for the case of no trip events. initialise looks
 * up the three child views and applies the custom fonts. The getters hand those views to callers,
 * who set their content, and all three return null until initialise has run.
 */
package pellatec.kaskoandroid.views.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.utils.Constants;

/**
 * Displays a message when no trip events have occurred
 */
public class TripNoEventsPanel extends RelativeLayout {
    private ImageView image;
    private TextView titleText;
    private TextView subText;

    public TripNoEventsPanel(Context context) {
        super(context);
    }

    public TripNoEventsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Call this after the children are inflated; each call looks the child views up again.
     */
    public void initialise(){
        image = (ImageView) findViewById(R.id.imageView_noEventsImage);
        titleText = (TextView) findViewById(R.id.driveSaveTextView_titleText);
        subText = (TextView) findViewById(R.id.driveSaveTextView_subText);
        Constants.initCustomFonts(this);
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public TextView getSubText() {
        return subText;
    }

}
