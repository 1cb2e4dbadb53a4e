package com.velroto.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import greendao.DaoMaster;

/**
 * Opens the app's database through DaoMaster; an older schema is dropped and created anew.
 */
public class UpgradeHelper extends DaoMaster.DevOpenHelper {

    public UpgradeHelper(Context context, String name, CursorFactory factory) {
        super(context, name, factory);
    }
}
