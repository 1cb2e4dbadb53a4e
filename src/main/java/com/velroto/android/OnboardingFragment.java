/*
 * Shows the last onboarding page, whose button opens CreateAccountActivity. The intent is built
 * once each time the view is created and is reused for every click.
 */
package com.velroto.android;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class OnboardingFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.onboarding_8,container,false);
        Button button = (Button) view.findViewById(R.id.letsdoit);
        final Intent intent = new Intent(getActivity(),CreateAccountActivity.class);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(intent);
            }
        });
        return view;
    }
}
