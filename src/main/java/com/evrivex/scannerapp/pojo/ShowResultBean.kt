/*
 * Pairs a resource id and a name with a ResultType, compared by value.
 */
package com.evrivex.scannerapp.pojo

import com.evrivex.scannerapp.showcode.ResultType

data class ShowResultBean(val resId: Int, val name: String, val type: ResultType)
