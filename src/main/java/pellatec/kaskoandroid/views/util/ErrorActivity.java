/*
 * Shows an error screen with an optional message taken from the launching intent, applies the
 * Frutiger fonts to its views, and closes itself when the try-again button is tapped.
 */
package pellatec.kaskoandroid.views.util;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;

import pellatec.kaskoandroid.R;

public class ErrorActivity extends ActionBarActivity {

    /**
     * Intent extra key under which callers put the String message to show.
     */
    public static final String MESSAGE_EXTRA_NAME = "errorMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_error);

        TypefaceCollection frutigerFace = new TypefaceCollection.Builder()
                .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf"))
                .set(Typeface.BOLD, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Bold.ttf"))
                .create();

        // The typeface is applied after setContentView, because typeface(this) styles the views
        // already inflated into the activity.
        TypefaceHelper.init(frutigerFace);
        TypefaceHelper.typeface(this);

        // The intent must carry extras. The message is optional, and without it the text from the
        // layout stays.
        String msg = getIntent().getExtras().getString(MESSAGE_EXTRA_NAME);
        if (msg != null) {
            TextView messageView = (TextView) findViewById(R.id.txtMsg);
            messageView.setText(msg);
        }

        Button tryAgainBut = (Button) findViewById(R.id.btnTryAgainError);
        tryAgainBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity returns the user to the screen that opened it.
                finish();
            }
        });
    }
}
