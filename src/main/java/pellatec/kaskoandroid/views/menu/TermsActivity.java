/*
 * Shows the bundled terms page from app assets in a WebView, using the shared typeface setup, and
 * closes when the OK image is tapped. It only displays the page; nothing in this class records
 * whether the terms were accepted.
 */
package pellatec.kaskoandroid.views.menu;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;

import pellatec.kaskoandroid.R;

public class TermsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);

        // Frutiger typefaces
        TypefaceCollection frutigerFace = new TypefaceCollection.Builder()
                .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf"))
                .set(Typeface.BOLD, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Bold.ttf"))
                .create();
        TypefaceHelper.init(frutigerFace);
        TypefaceHelper.typeface(this);

        WebView wv = (WebView)findViewById(R.id.webTermsDisplay);
        // No WebSettings are changed, so JavaScript stays at the WebView default of disabled for
        // this page.
        wv.loadUrl("file:///android_asset/terms.html");

        ImageView btnTermsOk = (ImageView) findViewById(R.id.btnTermsOk);
        // Closing only finishes this activity and returns to the screen that opened it.
        btnTermsOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
