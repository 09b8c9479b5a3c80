/*
 * Supplies a fixed two-page adapter. Position 0 gives Benefit_First and any other position gives
 * Benefit_second, each built with the stored context when the pager asks for it.
 */
package pellatec.kaskoandroid.views.benefit;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The two onboarding pages, in order.
 */
public class Benefit_Pager extends FragmentPagerAdapter {

    private final Context _context;

    public Benefit_Pager(Context context, FragmentManager fm) {
        super(fm);
        _context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? Benefit_First.newInstance(_context) : Benefit_second.newInstance(_context);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
