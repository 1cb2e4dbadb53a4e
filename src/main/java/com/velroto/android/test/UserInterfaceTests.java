/*
 * Instrumentation tests for the real MainActivity. setUp launches it through getActivity and keeps
 * it in mActivity. Both test cases have empty bodies, so each passes once the activity starts.
 */
package com.velroto.android.test;

import android.test.ActivityInstrumentationTestCase2;
import android.util.Log;

import com.velroto.android.MainActivity;

public class UserInterfaceTests extends ActivityInstrumentationTestCase2<MainActivity> {

    private final String TAG = UserInterfaceTests.class.getSimpleName();
    MainActivity mActivity;

    public UserInterfaceTests() {
        super(MainActivity.class);
        Log.w(TAG, "testSuite launched");
    }

    @Override
    protected void setUp() throws Exception {
        Log.w(TAG, "setUp() start");
        super.setUp();
        mActivity = getActivity();
        Log.w(TAG, "setUp() end");
    }

    public void testCase1() throws Exception {

    }
    public void testCase2() throws Exception {

    }
}
