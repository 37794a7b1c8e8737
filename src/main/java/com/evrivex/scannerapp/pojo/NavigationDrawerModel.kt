package com.evrivex.scannerapp.pojo

/**
 * Drawer entry pairing a display name with an integer value; both fields are mutable.
 */
data class NavigationDrawerModel(
    var drawerItemName: String,
    var rec: Int
)
