/*
 * Inflates the first intro page, sets typefaces on its head and motto texts, and on displays 800
 * pixels tall or less shrinks the background image to the benefitfirst_imageview_smallscreen
 * height.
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

public class Benefit_First extends Fragment {


    /**
     * ctx is unused; each call returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context ctx) {
        Benefit_First f = new Benefit_First();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_benefit__first, container, false);
        TextView txtBenefitFirstHead = (TextView) rootView.findViewById(R.id.txtBenefitFirstHead);
        TextView txtBenefitFirstMotto = (TextView) rootView.findViewById(R.id.txtBenefitFirstMotto);
        txtBenefitFirstHead.setTypeface(C.TYPEFACE.FrutigerBlack(txtBenefitFirstHead.getContext()));
        txtBenefitFirstMotto.setTypeface(C.TYPEFACE.FrutigerRoman(txtBenefitFirstMotto.getContext()));

        // The height is compared in raw pixels, not dp, so a 1280-pixel-tall screen keeps the
        // layout height while an 800-pixel one gets the smaller dimension, whose float value is
        // truncated to int.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.heightPixels <= 800) {
            ImageView imgBackground = (ImageView) rootView.findViewById(R.id.benefitFirst_Image);
            imgBackground.getLayoutParams().height = (int) getResources().getDimension(R.dimen.benefitfirst_imageview_smallscreen);
        }
        return rootView;
    }


}
