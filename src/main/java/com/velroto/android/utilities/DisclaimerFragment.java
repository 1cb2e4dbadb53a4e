/*
 * Shows the disclaimer screen and, when its button is pressed, moves the hosting onboarding pager
 * to page 2 with animation.
 */
package com.velroto.android.utilities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velroto.android.OnboardingActivity;
import com.velroto.android.R;

public class DisclaimerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.onboarding_0, container, false);

        Button understandButton = (Button) v.findViewById(R.id.understandbutton);

        // The click handler casts the host to OnboardingActivity, so any other host activity makes
        // the cast throw.
        understandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnboardingActivity) getActivity()).setCurrentItem(2, true);
            }
        });

        return v;
    }
}
