/*
 * Shows a swipeable run of help screens for one app screen, chosen by the KEY_HELP_FOR extra. The
 * pager's adapter maps that choice and a page position to a layout and wraps it in a PageFragment
 * that only inflates it. Page changes update mPage through onPageSelected, and mPage drives both
 * the Next/Done label and what onHelpClick does: advance one page, or close on the last one.
 */
package com.velroto.android;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HelpActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    /**
     * Intent extra key whose int value should be one of the HELP_FOR_ constants below; a missing
     * extra falls back to HELP_FOR_SCANNING.
     */
    public static final String KEY_HELP_FOR = "help_for";
    public static final int HELP_FOR_SCANNING = 0;
    public static final int HELP_FOR_INTERSECTIONS = 1;
    public static final int HELP_FOR_MYTRIBES = 2;
    public static final int HELP_FOR_USERDETAIL = 3;
    public static final int HELP_FOR_TRIBEDETAIL = 4;

    private FragmentStatePagerAdapter mAdapter;
    private ViewPager mViewPager;

    /**
     * Index of the page shown, kept in step by onPageSelected and read by isLastPage.
     */
    private int mPage = 0;
    private int mHelpFor = HELP_FOR_SCANNING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        mHelpFor = getIntent().getIntExtra(KEY_HELP_FOR, HELP_FOR_SCANNING);

        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter = new FragmentStatePagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(final int position) {
                int resource = 0;
                // The inner switches must cover every position below getCount for the chosen
                // screen; a position with no case keeps resource 0, which is not a layout.
                switch(position) {
                    case 0:
                        switch(mHelpFor) {
                            case HELP_FOR_SCANNING: resource = R.layout.help_scanning1; break;
                            case HELP_FOR_INTERSECTIONS: resource = R.layout.help_intersections1; break;
                            case HELP_FOR_MYTRIBES: resource = R.layout.help_mytribes1; break;
                            case HELP_FOR_USERDETAIL: resource = R.layout.help_userdetail1; break;
                            case HELP_FOR_TRIBEDETAIL: resource = R.layout.help_tribedetail1; break;
                        }
                        break;
                    case 1:
                        switch(mHelpFor) {
                            case HELP_FOR_SCANNING: resource = R.layout.help_scanning2; break;
                            case HELP_FOR_INTERSECTIONS: resource = R.layout.help_intersections2; break;
                            case HELP_FOR_MYTRIBES: resource = R.layout.help_mytribes2; break;
                            case HELP_FOR_USERDETAIL: resource = R.layout.help_userdetail2; break;
                        }
                        break;
                    case 2:
                        switch(mHelpFor) {
                            case HELP_FOR_INTERSECTIONS: resource = R.layout.help_intersections4; break;
                            case HELP_FOR_MYTRIBES: resource = R.layout.help_mytribes3; break;
                        }
                        break;
                }

                // The layout goes in the page's arguments, so the fragment manager can re-create
                // the page when the activity is re-created.
                return PageFragment.showing(resource);
            }

            @Override
            public int getCount() {
                // Page totals per screen: 2 for scanning and user detail, 3 for intersections and
                // my tribes, 1 for tribe detail, and 0 for any other value.
                int count = 0;
                switch(mHelpFor) {
                    case HELP_FOR_SCANNING:
                    case HELP_FOR_USERDETAIL:
                        count = 2;
                        break;
                    case HELP_FOR_INTERSECTIONS:
                    case HELP_FOR_MYTRIBES:
                        count = 3;
                        break;
                    case HELP_FOR_TRIBEDETAIL:
                        count = 1;
                        break;

                }

                return count;
            }
        });
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);
        // mPage already starts at 0, so selecting page 0 may not report a change; setting the
        // label here covers the first page, for example showing Done at once for tribe detail,
        // whose only page is also its last.
        updateNextDoneText();
    }

    /**
     * Click handler for the Next/Done control: on the last page it closes the activity through
     * onBackPressed, otherwise it moves the pager to mPage + 1.
     */
    public void onHelpClick(View view) {
        if(isLastPage())
            onBackPressed();
        else
            mViewPager.setCurrentItem(mPage + 1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mPage = position;
        updateNextDoneText();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private boolean isLastPage() {
        // True when mPage is the final index; for intersections, with 3 pages, that is mPage == 2.
        return mPage == mAdapter.getCount() - 1;
    }

    private void updateNextDoneText() {
        ((TextView)findViewById(R.id.help_next_done)).setText(isLastPage() ? "Done" : "Next");
    }

    /**
     * One help or onboarding page: shows the layout named in its arguments.
     */
    public static class PageFragment extends Fragment {
        static final String KEY_LAYOUT = "layout";

        /**
         * Stores the layout id in an arguments bundle rather than a field, since arguments survive
         * the fragment being re-created.
         */
        static PageFragment showing(int layout) {
            Bundle args = new Bundle();
            args.putInt(KEY_LAYOUT, layout);
            PageFragment page = new PageFragment();
            page.setArguments(args);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflates without attaching to container, because the pager adds the returned view
            // itself.
            return inflater.inflate(getArguments().getInt(KEY_LAYOUT), container, false);
        }
    }
}
