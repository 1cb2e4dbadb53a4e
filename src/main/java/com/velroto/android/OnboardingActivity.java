/*
 * Runs a six-page swipeable onboarding flow in a ViewPager. The anonymous adapter builds each page
 * when the pager asks for it. Page 0 is a DisclaimerFragment, pages 1 to 4 each show one layout
 * through HelpActivity.PageFragment, and page 5 is an OnboardingFragment whose button leads to
 * account creation. The back key is swallowed, so it cannot move the user out of the flow.
 */
package com.velroto.android;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.velroto.android.utilities.DisclaimerFragment;

public class OnboardingActivity extends FragmentActivity implements ViewPager.OnPageChangeListener
{
    private ViewPager mViewPager;
    private FragmentStatePagerAdapter mAdapter;
    int mPage=0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // FragmentStatePagerAdapter keeps fragments only for pages near the current one and saves
        // the state of the ones it drops, so getItem can be called again for an index it has
        // already served.
        mAdapter = new FragmentStatePagerAdapter(getFragmentManager())
        {
            @Override
            public int getCount()
            {
                // The pager asks only for indices 0 to 5.
                return 6;
            }

            @Override
            public Fragment getItem(int i)
            {
                boolean returned = false;
                int res = 0;
                switch (i)
                {
                    case 1:
                        res = R.layout.onboarding_2;
                        break;
                    case 2:
                        res = R.layout.onboarding_3;
                        break;
                    case 3:
                        res = R.layout.onboarding_5;
                        break;
                    case 4:
                        res = R.layout.onboarding_6;
                        break;
                    case 0:
                        // Page 0 is the disclaimer, and it comes first because onCreate selects
                        // item 0.
                        return new DisclaimerFragment();
                    case 5:
                    case 6:
                        return new OnboardingFragment();// last page
                }
                // The layout goes in the page's arguments, so the fragment manager can re-create
                // the page from saved state. res stays 0 only for an index outside 0 to 5.
                Fragment fragment = null;
                if (!returned)
                {
                    Log.i("ONBOARDING", "case: " + i);
                    // Pages 1 to 4 end up here, and the shared page factory receives the layout id
                    // chosen above.
                    fragment = HelpActivity.PageFragment.showing(res);
                }
                else
                {
                    fragment = new OnboardingFragment();
                }
                return fragment;
            }
        };
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
        // Opens the flow on the disclaimer page.
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * Moves the pager to the given index; smoothscroll picks an animated scroll over an instant
     * jump.
     */
    public void setCurrentItem(int item, boolean smoothscroll)
    {
        mViewPager.setCurrentItem(item, smoothscroll);
    }

    /**
     * The back key is consumed without calling super, so it does not close onboarding and return
     * to an earlier screen.
     */
    @Override
    public void onBackPressed()
    {
        //do nothing
    }

}
