/*
 * Exercises Tribe and DBStorageManager against a MainActivity started in isolation. setUp launches
 * the activity and fetches the storage singleton from it, and each test then works through
 * mDatabase. testTribeFields builds a Tribe from the fixed JSON fixture in getTicketsTribe and
 * checks its two field lists. The add and update tests insert tribes whose uuids carry a random
 * suffix, so repeated runs do not collide. The update test round-trips by uuid: insert, look up,
 * rename, update, then look up again.
 */
package com.velroto.android.test;

import android.content.Intent;
import android.test.ActivityUnitTestCase;
import android.util.Log;

import com.velroto.android.MainActivity;
import com.velroto.android.utilities.DBStorageManager;

import greendao.Tribe;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnitTests extends ActivityUnitTestCase <MainActivity> {

    private final String TAG = UnitTests.class.getSimpleName();
    DBStorageManager mDatabase;
    MainActivity mActivity;
    Intent mIntent;

    public UnitTests() {
        super(MainActivity.class);
        Log.w(TAG, "testSuite launched");
    }

    @Override
    protected void setUp() throws Exception {
        Log.w(TAG, "setUp() start");
        super.setUp();
        // ActivityUnitTestCase does not launch the activity until startActivity is called, so
        // getActivity below would return null and the assertion would fail without this step.
        startActivity(new Intent(), null, null);
        mActivity = getActivity();
        assertEquals(true, mActivity != null);
        // The storage manager comes from the activity context, and the tribe tests dereference its
        // currentUser, so setUp must have run first.
        mDatabase= DBStorageManager.getInstance(this.mActivity);
        assertEquals(true, mDatabase != null);
        Log.w(TAG, "setUp() end");
    }

    @Override
    protected void tearDown() throws Exception {
        Log.w(TAG, "tearDown() start");
        super.tearDown();
        Log.w(TAG, "tearDown() end");
    }

    public void testTribeFields() throws Exception {
        JSONObject tribeJSON = getTicketsTribe();
        Tribe tribe = new Tribe(tribeJSON);
        JSONArray retreived_fields = tribe.getFieldsJSON();
        // These indices follow the fixture order: fields holds Event, Qty, Price, while fields2
        // holds four entries with "Sect/Row" at index 1.
        assertEquals(retreived_fields.getString(0), "Event");
        assertEquals(retreived_fields.getString(1), "Qty");
        assertEquals(retreived_fields.getString(2), "Price");
        assertEquals(tribe.getFields2Count(), 4);
        assertEquals(tribe.getField2ByIndex(1), "Sect/Row");
    }

    /**
     * This test makes no assertion; it passes unless reading currentUser or addTribe throws.
     */
    public void testAddTribeObject() throws Exception {
        Tribe testtrib = new Tribe();
        testtrib.setCurrentUserId(mDatabase.currentUser.getId());
        testtrib.setEnable(true);
        testtrib.setType(0l);
        testtrib.setName("automatedTestTribe");
        testtrib.setUuidString("fake-uuid-for-testing-"+getUniqueRandom());
        mDatabase.addTribe(testtrib);
    }


    public void testUpdateTribe() throws Exception {
        Tribe testtrib = new Tribe();
        testtrib.setCurrentUserId(mDatabase.currentUser.getId());
        testtrib.setEnable(true);
        testtrib.setType(0l);
        testtrib.setName("automatedTestTribe");
        String randomUuid = "fake-uuid-for-testing-"+getUniqueRandom();
        testtrib.setUuidString(randomUuid);
        mDatabase.addTribe(testtrib);
        // If the lookup finds nothing, storedTribe is null and the next line fails the test with
        // an exception rather than an assertion.
        Tribe storedTribe = mDatabase.findTribeByUuid(randomUuid);
        assertEquals(testtrib.getName(), storedTribe.getName());
        storedTribe.setName("differentTestName");
        mDatabase.update(storedTribe);
        // The tribe is fetched again by uuid, so the assertion compares the renamed object with
        // what was read back after update.
        Tribe reloadedTribe = mDatabase.findTribeByUuid(randomUuid);
        assertEquals(storedTribe.getName(), reloadedTribe.getName());
    }

    /**
     * Loops until findTribeByUuid returns no tribe for the generated string. Each draw is 130
     * random bits written in base 32, which is at most 26 characters (130 / 5).
     */
    private String getUniqueRandom() {
        Tribe t;
        SecureRandom random = new SecureRandom();
        String uniqueRandom;
        do {
            uniqueRandom = new BigInteger(130, random).toString(32);
            t = mDatabase.findTribeByUuid(uniqueRandom);
        } while (t != null);
        return uniqueRandom;
    }

    /**
     * Builds the Tickets tribe fixture. If any put throws, the catch returns null instead of a
     * partly filled object.
     */
    private static JSONObject getTicketsTribe() {
        JSONObject obj = null;
        try {
            JSONArray fields = new JSONArray();
            JSONArray fields2 = new JSONArray();
            JSONArray tags = new JSONArray();
            JSONArray categories_search = new JSONArray();
            JSONArray categories = new JSONArray();
            fields.put("Event");
            fields.put("Qty");
            fields.put("Price");
            // fields2 repeats fields with one extra entry in second place, which gives
            // testTribeFields its count of 4.
            fields2.put("Event");
            fields2.put("Sect/Row");
            fields2.put("Qty");
            fields2.put("Price");
            tags.put("official");
            categories_search.put("Other");
            categories.put("Other");
            obj = new JSONObject();
            obj.put("uuid", "987cf354-0a1a-41cd-bdbe-3610779f17f3TEST");
            obj.put("name", "Tickets");
            obj.put("url_alias", "tickets");
            obj.put("sideA", "Buyers");
            obj.put("sideB", "Sellers");
            obj.put("created", "2014-10-14T22:00:56.271Z");
            obj.put("description", "Buy and sell tickets");
            obj.put("secret_key", "YOUR_TRIBE_SECRET_KEY");
            obj.put("_id", "54066ca115621b6c2924aa73");
            obj.put("uuid2", "a6ef1d71-9531-42bd-a088-30aba6f53cce");
            obj.put("__v", 0);
            obj.put("size", 0);
            obj.put("adult_only", false);
            obj.put("fields", fields);
            obj.put("fields2", fields2);
            obj.put("privacy", "public");
            obj.put("type", "two-sided");
            obj.put("tags", tags);
            obj.put("categories_search", categories_search);
            obj.put("categories", categories);
        } catch (Exception e) {
            return null;
        }
        return obj;
    }
}
