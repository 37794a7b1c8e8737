/*
 * Provides a single ORMLite SQLite helper for the qr_code_result table, which stores QrCodeResult
 * entities. A fresh install creates the table from the entity's current fields. An existing
 * database below version 3 is brought up to date by adding columns in version order.
 */
package com.evrivex.scannerapp.database

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.evrivex.scannerapp.main.BaseApplication
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils

class DatabaseHelper private constructor() :
    OrmLiteSqliteOpenHelper(BaseApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource) {
        TableUtils.createTableIfNotExists(connectionSource, QrCodeResult::class.java)
    }

    override fun onUpgrade(
        sqLiteDatabase: SQLiteDatabase,
        connectionSource: ConnectionSource,
        oldVersion: Int,
        newVersion: Int
    ) {
        Log.w("log_tag","onUpgrade newVersion:"+newVersion)
        Log.w("log_tag","onUpgrade oldVersion:"+oldVersion)
        // The steps add up: a database at version 1 gets both columns, and one at version 2 gets
        // only isCreatedCode. A new schema change needs DATABASE_VERSION raised and another
        // guarded step here.
        if (oldVersion < DATABASE_VERSION_2) {
            instance.getDao(QrCodeResult::class.java).executeRaw(
                "ALTER TABLE `qr_code_result` ADD COLUMN 'isMultiScanImage' INTEGER;"
            )
        }
        if (oldVersion < DATABASE_VERSION_3) {
            Log.w("log_tag","onUpgrade ALTER:")
            instance.getDao(QrCodeResult::class.java).executeRaw(
                "ALTER TABLE `qr_code_result` ADD COLUMN 'isCreatedCode' INTEGER;"
            )
        }
    }

    companion object {
        private const val DATABASE_NAME = "appnitech.db"
        private const val DATABASE_VERSION = 3
        private const val DATABASE_VERSION_2 = 2
        private const val DATABASE_VERSION_3 = 3
        /**
         * Created as soon as the companion initializes, so BaseApplication.getInstance() must
         * already return a usable context by then.
         */
        val instance = DatabaseHelper()
    }
}
