/*
 * Gives access to two separate SharedPreferences files, a private one named MainAppPref and the
 * default one. It also writes single values of the supported types into whichever file is passed
 * in.
 */
package com.evrivex.scannerapp.barcode

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object PrefsHelper {

    fun getAppPrefs(context: Context):SharedPreferences{
        return context.getSharedPreferences("MainAppPref", Context.MODE_PRIVATE)
    }
    fun getDefaultPrefs(context: Context):SharedPreferences{
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
    /**
     * Chooses the typed put by the value's runtime type and saves with apply, which writes
     * asynchronously. A null goes through putString, which removes the key. Unsupported types such
     * as Double throw, so pass 1.5f rather than 1.5.
     */
    fun putPreference(prefs: SharedPreferences, key:String,value:Any?) = with(prefs){
        if(value==null||value is String){
            edit().run { putString(key,value as? String)
            apply()}
        }else if(value is Int ){
            edit().run { putInt(key,value)
                apply()}
        }else if(value is Boolean ){
            edit().run { putBoolean(key,value)
                apply()}
        }else if(value is Float ){
            edit().run { putFloat(key,value)
                apply()}
        }else if(value is Long ){
            edit().run {  putLong(key,value)
                apply()}
        }else
            throw UnsupportedOperationException("Not yet implemented")
    }

}
