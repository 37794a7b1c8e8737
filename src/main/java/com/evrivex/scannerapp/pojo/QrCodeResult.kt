/*
 * Stores one scanned or created code as a row of the qr_code_result table through OrmLite, with
 * one column per annotated property. Constructor properties hold the generated id, timestamp, raw
 * data and the integer flags that QrCodeResultDao filters on, while the body holds text fields
 * that default to empty strings.
 */
package com.evrivex.scannerapp.pojo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "qr_code_result")
data class QrCodeResult(
    @DatabaseField(generatedId = true) var id: Int? = null,
    @DatabaseField(canBeNull = true) var barcodeType: String = "",
    @DatabaseField var createdDate: Date? = Date(),
    @DatabaseField var imageName: String = "",
    @DatabaseField var rowdata: String = "",
    @DatabaseField var isMultiScan: Int = 0,
    @DatabaseField var isMultiScanImage: Int = 0,
    @DatabaseField var isCreatedCode: Int = 0
) {
    /**
     * Properties declared in the body are left out of the data class equals, hashCode, toString
     * and copy, so two records differing only here compare equal.
     */
    @DatabaseField
    var title: String = ""

    @DatabaseField
    var imagePath: String = ""

    @DatabaseField
    var description: String = ""

    @DatabaseField
    var type: String = ""

    @DatabaseField
    var phoneNumber: String = ""

    @DatabaseField
    var phoneNumberSingle: String = ""

    @DatabaseField
    var address: String = ""

    @DatabaseField
    var email: String = ""

    @DatabaseField
    var emailsSingle: String = ""

    @DatabaseField
    var url: String = ""

    @DatabaseField
    var urlSingle: String = ""

    @DatabaseField
    var result: String = ""

    @DatabaseField
    var name: String = ""

    @DatabaseField
    var organization: String = ""
}
