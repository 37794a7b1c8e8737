/*
 * Builds an .xls workbook with Apache POI from a list of scan results: one header row, then one
 * row per result. export fills the sheet and tries to create an export folder under external
 * storage. It then writes the workbook to the file that ScanUtils.getImageFile returns for a name
 * based on the current time, and gives back that file's absolute path.
 */
package com.evrivex.scannerapp.barcode

import android.content.Context
import android.os.Environment
import android.util.Log

import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pro.R
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class SheetExporter(private val results: List<QrCodeResult>,private val context:Context) {

    fun export(sheetName:String): String {


        val workbook = HSSFWorkbook()

        val sheet: Sheet = workbook.createSheet(sheetName)

        var row: Row = sheet.createRow(0)
        var cell = row.createCell(0)

        // Settings the header definitions
        cell.setCellValue("TYPE")
        cell = row.createCell(1)
        cell.setCellValue("CREATED AT")

        cell = row.createCell(2)
        cell.setCellValue("FORMATED DATA")
        cell= row.createCell(3)
        cell.setCellValue("RAW DATA")

        sheet.setColumnWidth(0,3000)
        sheet.setColumnWidth(0,4500)
        sheet.setColumnWidth(0,7500)
        sheet.setColumnWidth(0,7500)

        // Result i goes in row i + 1 because row 0 holds the headers; an empty list leaves only
        // the header row.
        for (i in 0..results.size-1) {
            val resultInfo = results.get(i)

            row = sheet.createRow(i + 1)

            cell= row.createCell(0)
            cell.setCellValue(resultInfo.type.toString())

            cell= row.createCell(1)
            // hh together with a gives a 12-hour clock with an AM/PM marker.
            val dateformat = SimpleDateFormat("dd MMM yyyy hh:mm a")
            cell.setCellValue(dateformat.format(resultInfo.createdDate))

            cell = row.createCell(2)
            cell.setCellValue(resultInfo.result)

            cell = row.createCell(3)
            cell.setCellValue(resultInfo.rowdata)

            // These run on every pass, so the saved widths are those set for the last row written;
            // POI measures widths in 1/256 of a character.
            sheet.setColumnWidth(0,1500)
            sheet.setColumnWidth(1,3000)
            sheet.setColumnWidth(2,10500)
            sheet.setColumnWidth(3,12000)

        }

        val folder: String = Environment.getExternalStorageDirectory()
            .toString() + "/" + context.getString(R.string.app_name)+"/Exportsheets"

        val exportFolder: File = File(folder)


        try {
            // mkdirs returns false both when creation fails and when the folder already exists, so
            // the message does not tell these cases apart; export goes on either way.
            if (exportFolder.mkdirs()) {
                System.out.println("Directory created")
            } else {
                System.out.println("Directory is not created")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Six date digits, an underscore and six time digits, so two exports within the same
        // second get the same name.
        val sdf = SimpleDateFormat("ddMMyy_HHmmss")
        val date = Date()
        val filename= sdf.format(date)

        val excelFile: File = ScanUtils.getImageFile(context,filename+".xls")

        var os: FileOutputStream? = null
        // On success the path is returned from inside try, and finally still closes the stream.
        // Any exception is only printed, and the method then returns an empty path.
        try {
            os= FileOutputStream(excelFile)
            workbook.write(os)
            Log.w("FileUtils", "Writing file" + excelFile)
            return excelFile.absolutePath

        } catch ( e: IOException) {
            e.printStackTrace()
        } catch ( e:Exception) {
            e.printStackTrace()
        } finally {
            try {
                os?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return ""
    }


}
