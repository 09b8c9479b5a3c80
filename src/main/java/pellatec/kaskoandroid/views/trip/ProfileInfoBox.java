/*
 * A layout holding a message text and a public show-map button. initialise must be called once the
 * children exist, and before setText, because it looks up both child views and applies the custom
 * fonts.
 */
package pellatec.kaskoandroid.views.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.utils.Constants;

/**
 * Displays a message text together with a show-map button
 */
public class ProfileInfoBox extends RelativeLayout {


    private TextView textView;


    /**
     * Public so that callers can attach click handling; it is null until initialise runs.
     */
    public Button showMap;

    public ProfileInfoBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileInfoBox(Context context) {
        super(context);
    }

    public void initialise(){

        textView = (TextView) findViewById(R.id.driveSaveTextView_yourDetailsText);

        showMap=(Button)findViewById(R.id.btnShowMap);

        Constants.initCustomFonts(this);

    }

    public void setText(CharSequence chars) {
        textView.setText(chars);
    }

}
