package com.evrivex.scannerapp.pojo

import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.database.DatabaseHelper
import com.j256.ormlite.dao.Dao
import java.util.Date

/**
 * Wraps ORMLite access to QrCodeResult rows through one shared dao.
 */
class QrCodeResultDao {

    companion object {

        lateinit var dao: Dao<QrCodeResult, Int>

    }

    /**
     * Every new instance reassigns the shared companion dao from DatabaseHelper.
     */
    init {
        dao = DatabaseHelper.instance.getDao(QrCodeResult::class.java)
    }

    // Returns null when no row has this id
    fun queryForId(id: Int) = dao.queryForId(id)

    fun queryForAll(): List<QrCodeResult> = dao.queryForAll()

    /**
     * Inserts when id is null or unknown, otherwise updates the matching row.
     */
    fun add(qr_code_result: QrCodeResult): Dao.CreateOrUpdateStatus = dao.createOrUpdate(qr_code_result)

    fun update(qr_code_result: QrCodeResult): Int = dao.update(qr_code_result)

    fun delete(qr_code_result: QrCodeResult): Int = dao.delete(qr_code_result)

    /**
     * Throws if no row matches, since get(0) is taken on the result list.
     */
    fun getQrCode(id: Int): QrCodeResult = (dao.queryForEq("id", id) as ArrayList<QrCodeResult>).get(0)

    fun queryForMultipleScan(): MutableList<QrCodeResult> = dao.queryForEq("isMultiScan", 1)

    fun queryForMultipleImageScan(): MutableList<QrCodeResult> = dao.queryBuilder().where().eq("isMultiScan", 1).and().eq("isMultiScanImage", 1).query()

    fun getHistoryList(isBarcode: Int): MutableList<QrCodeResult> = dao.queryBuilder().where().eq("isCreatedCode", isBarcode).query()

    /**
     * Returns the first row with identical rowdata and throws when none exists.
     */
    fun getLastId(barcode_result: QrCodeResult): QrCodeResult = (dao.queryForEq("rowdata", barcode_result.rowdata) as ArrayList<QrCodeResult>).get(0)

    /**
     * Deletes row by row, issuing one delete per record.
     */
    fun removeAll() {
        for (qrCode in queryForAll()) {
            dao.delete(qrCode)
        }
    }

    // Returns true if no single-scan record with this data exists; otherwise refreshes the existing record's date
    fun insertRecord(barcode_result: QrCodeResult): Boolean {
        // Compares against the encoded form, so stored rowdata must be encoded with
        // ScanUtils.encodeUrl to match.
        val recordCount = dao.queryBuilder().where().eq("isMultiScan", 0).and().eq("rowdata", ScanUtils.encodeUrl(barcode_result.rowdata)).query()
        return if (recordCount!!.size == 0) {
            return true
        } else {
            val item = recordCount.get(0) as QrCodeResult
            item.createdDate = Date()
            update(item)
            return false
        }
    }

    /**
     * True only when no multi-scan row already holds the same encoded data; nothing is written.
     */
    fun insertMultipleRecord(barcode_result: QrCodeResult): Boolean {
        val recordCount = dao.queryBuilder().where().eq("isMultiScan", 1).and().eq("rowdata", ScanUtils.encodeUrl(barcode_result.rowdata)).query()
        return recordCount!!.size == 0
    }

    fun deleteMultiCode(qr_code_result: QrCodeResult): Int {
        return dao.delete(qr_code_result)
    }
}
