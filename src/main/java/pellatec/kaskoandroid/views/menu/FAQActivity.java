/*
 * Shows the bundled FAQ page from app assets in a WebView with JavaScript enabled, after the same
 * two-face typeface setup used by the other menu screens. The back image closes the screen.
 */
package pellatec.kaskoandroid.views.menu;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;

import pellatec.kaskoandroid.R;

public class FAQActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        // Frutiger typefaces
        TypefaceCollection frutigerFace = new TypefaceCollection.Builder()
                .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf"))
                .set(Typeface.BOLD, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Bold.ttf"))
                .create();
        TypefaceHelper.init(frutigerFace);
        TypefaceHelper.typeface(this);

        WebView wv = (WebView)findViewById(R.id.webFaqDisplay);
        WebSettings webSettings = wv.getSettings();
        // JavaScript is switched on before loadUrl, so scripts in the asset page already run on
        // the first load.
        webSettings.setJavaScriptEnabled(true);
        wv.loadUrl("file:///android_asset/faq/faq.html");

        ImageView backButton = (ImageView) findViewById(R.id.btnBackFaq);
        // Only finishes this activity, returning to whichever screen opened it.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
    }
}
