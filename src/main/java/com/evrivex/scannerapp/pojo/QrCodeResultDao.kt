/*
 * Wraps an OrmLite DAO for QrCodeResult rows taken from DatabaseHelper, offering lookups by id,
 * data and flag columns, plus writes. The multi-scan queries match the integer flag columns
 * against 1 and 0. insertRecord and insertMultipleRecord report whether a matching row already
 * exists, and insertRecord also refreshes that row's date.
 */
package com.evrivex.scannerapp.pojo

import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.database.DatabaseHelper
import com.j256.ormlite.dao.Dao
import java.util.Date

class QrCodeResultDao {

    companion object {

        /**
         * Shared by every instance; each construction reassigns it, and reading it through the
         * companion before any instance exists throws.
         */
        lateinit var dao: Dao<QrCodeResult, Int>

    }

    init {
        dao = DatabaseHelper.instance.getDao(QrCodeResult::class.java)
    }

    // Returns null when no row has this id
    fun queryForId(id: Int) = dao.queryForId(id)

    fun queryForAll(): List<QrCodeResult> = dao.queryForAll()

    /**
     * createOrUpdate inserts when id is null or unknown, otherwise updates the row with that id.
     */
    fun add(qrCodeResult: QrCodeResult): Dao.CreateOrUpdateStatus = dao.createOrUpdate(qrCodeResult)

    fun update(qrCodeResult: QrCodeResult): Int = dao.update(qrCodeResult)

    fun delete(qrCodeResult: QrCodeResult): Int = dao.delete(qrCodeResult)

    /**
     * Indexing [0] throws when no row matches, unlike queryForId.
     */
    fun getQrCode(id: Int): QrCodeResult = dao.queryForEq("id", id)[0]

    fun queryForMultipleScan(): MutableList<QrCodeResult> = dao.queryForEq("isMultiScan", 1)

    fun queryForMultipleImageScan(): MutableList<QrCodeResult> = dao.queryBuilder().where().eq("isMultiScan", 1).and().eq("isMultiScanImage", 1).query()

    fun getHistoryList(isCreatedCode: Int): MutableList<QrCodeResult> = dao.queryBuilder().where().eq("isCreatedCode", isCreatedCode).query()

    fun findByRowData(qrCodeResult: QrCodeResult): QrCodeResult = dao.queryForEq("rowdata", qrCodeResult.rowdata)[0]

    fun removeAll() {
        for (qrCode in queryForAll()) {
            dao.delete(qrCode)
        }
    }

    // Returns true if no single-scan record with this data exists; otherwise refreshes the existing record's date
    fun insertRecord(qrCodeResult: QrCodeResult): Boolean {
        // Compares stored rowdata with the encodeUrl form of the given data, so only rows stored
        // in that form match.
        val records = dao.queryBuilder().where().eq("isMultiScan", 0).and().eq("rowdata", ScanUtils.encodeUrl(qrCodeResult.rowdata)).query()
        return if (records.size == 0) {
            return true
        } else {
            val item = records[0]
            item.createdDate = Date()
            update(item)
            return false
        }
    }

    fun insertMultipleRecord(qrCodeResult: QrCodeResult): Boolean {
        val records = dao.queryBuilder().where().eq("isMultiScan", 1).and().eq("rowdata", ScanUtils.encodeUrl(qrCodeResult.rowdata)).query()
        return records.size == 0
    }

    fun deleteMultiCode(qrCodeResult: QrCodeResult): Int {
        return dao.delete(qrCodeResult)
    }
}
