package com.evrivex.scannerapp.pojo

/**
 * Immutable holder of four integers, compared field by field as a data class.
 */
data class QrCodeStyleBean(
    val orig: Int,
    val thumb: Int,
    val type: Int,
    val colorCode: Int
)
