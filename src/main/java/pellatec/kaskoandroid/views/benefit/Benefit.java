/*
 * Runs an introductory pager screen whose single button moves from page 0 to page 1 and, on any
 * other page, opens RegisterActivity and finishes this activity. onCreate builds the pager through
 * setUpView before anything else touches _mViewPager. It then installs a two-entry Frutiger
 * typeface collection for the activity. Finally it wires the button and a page listener that swaps
 * the button label and the two indicator drawables.
 */
package pellatec.kaskoandroid.views.benefit;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.views.initial.RegisterActivity;

public class Benefit extends FragmentActivity {

    private Benefit_Pager _adapter;
    private ViewPager _mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benefit);
        // setUpView must run before the click and page listeners below, since both dereference
        // _mViewPager, which is null until then.
        setUpView();
        // Slots 0 and 1 hold the roman and bold faces; TypefaceHelper.init registers the
        // collection and typeface(this) applies it to this activity's views, so init must come
        // first.
        TypefaceCollection frutigerFace = new TypefaceCollection.Builder().set(0, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf"))
                .set(1, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Bold.ttf"))
                .create();
        TypefaceHelper.init(frutigerFace);
        TypefaceHelper.typeface(this);

        final Button btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 advances instead of leaving, so the user sees page 1 before registering;
                // from any other index the activity is replaced by registration and finished, so
                // Back does not return here.
                if (_mViewPager.getCurrentItem() == 0) {
                    _mViewPager.setCurrentItem(1);
                } else {
                    Intent intent = new Intent(Benefit.this, RegisterActivity.class);
                    Benefit.this.startActivity(intent);
                    Benefit.this.finish();

                }
            }
        });
        final View indicatorPage1 = findViewById(R.id.indicatorPage1);
        final View indicatorPage2 = findViewById(R.id.indicatorPage2);
        _mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only indices 0 and 1 change the label and indicators; any other selected index
                // leaves them as they were.
                if (position == 0) {
                    btnRegister.setText("DEVAM ET");
                    indicatorPage1.setBackground(getResources().getDrawable(R.drawable.indicator_active));
                    indicatorPage2.setBackground(getResources().getDrawable(R.drawable.indicator_deactive));
                }
                if (position == 1) {
                    btnRegister.setText("KAYIT OL");
                    indicatorPage1.setBackground(getResources().getDrawable(R.drawable.indicator_deactive));
                    indicatorPage2.setBackground(getResources().getDrawable(R.drawable.indicator_active));
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    private void setUpView() {


        _mViewPager = (ViewPager) findViewById(R.id.viewPager);
        _adapter = new Benefit_Pager(getApplicationContext(), getSupportFragmentManager());
        _mViewPager.setAdapter(_adapter);
        // The page listener is attached later in onCreate, so this initial selection does not
        // update the button label or the indicators.
        _mViewPager.setCurrentItem(0);

    }


}
