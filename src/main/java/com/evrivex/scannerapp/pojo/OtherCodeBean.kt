/*
 * Immutable value pairing a resource id, name and description with a ResultType.
 */
package com.evrivex.scannerapp.pojo

import com.evrivex.scannerapp.showcode.ResultType

data class OtherCodeBean(
    val resId: Int,
    val name: String,
    val description: String,
    val type: ResultType
)
