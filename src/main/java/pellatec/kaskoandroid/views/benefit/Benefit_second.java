/*
 * Inflates the second intro page, sets typefaces on its head and motto texts, and on displays 800
 * pixels tall or less shrinks its image to the small-screen height.
 */
package pellatec.kaskoandroid.views.benefit;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.utils.C;

public class Benefit_second extends Fragment {


    /**
     * ctx is unused; each call returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context ctx) {
        Benefit_second f = new Benefit_second();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_benefit_second, container, false);
        TextView txtBenefitSecondHead = (TextView) rootView.findViewById(R.id.txtBenefitSecondHead);
        TextView txtBenefitSecondMotto = (TextView) rootView.findViewById(R.id.txtBenefitSecondMotto);
        txtBenefitSecondHead.setTypeface(C.TYPEFACE.FrutigerBlack(txtBenefitSecondHead.getContext()));
        txtBenefitSecondMotto.setTypeface(C.TYPEFACE.FrutigerRoman(txtBenefitSecondMotto.getContext()));

        // The height is compared in raw pixels, not dp, so an 800-pixel-tall screen takes the
        // smaller height and a 1280-pixel one keeps the layout value.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.heightPixels <= 800) {
            ImageView imgBackground = (ImageView) rootView.findViewById(R.id.imgBnftSecond);
            // The dimension named for the first page is applied here too, so both pages shrink to
            // the same height.
            imgBackground.getLayoutParams().height = (int) getResources().getDimension(R.dimen.benefitfirst_imageview_smallscreen);
        }

        return rootView;
    }

}
