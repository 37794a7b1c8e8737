package com.evrivex.scannerapp.pojo

/**
 * Drawer entry pairing a display name with its icon drawable; both fields are mutable.
 */
data class NavigationDrawerModel(
    var drawerItemName: String,
    var iconRes: Int
)
