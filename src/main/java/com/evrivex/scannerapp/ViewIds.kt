/*
 * Gives the pro build's R.id values plain names in one object, so screens and tests such as
 * AppStart and ImageScanTest reach views through ViewIds instead of importing the pro R class
 * themselves.
 */
package com.evrivex.scannerapp

import com.evrivex.scannerapp.pro.R

/**
 * The view ids the screens look up by name; both create-code tabs share fragment_first's one list,
 * and each row layout has its image under ivPhoto.
 */
object ViewIds {
    val barcodeCountBadge = R.id.barcodeCountBadge
    val bottomNavigation = R.id.bottomNavigation
    /**
     * AppStart clicks the view under this id on TCActivity to accept the policy, then takes the
     * activity that click started as the next screen.
     */
    val btnAccept = R.id.btnAccept
    val btnDecline = R.id.btnDecline
    val coordinatorLayout = R.id.coordinatorLayout
    val drawerLayout = R.id.drawerLayout
    val fabExport = R.id.fabExport
    val flCount = R.id.flCount
    val ibLRight1 = R.id.ibLRight1
    val imgNavItem = R.id.imgNavItem
    val ivCodeImage = R.id.ivCodeImage
    val ivFlash = R.id.ivFlash
    val ivListGrid = R.id.ivListGrid
    val ivPhoto = R.id.ivPhoto
    val ivPhotoHeader = R.id.ivPhotoHeader
    val ivScanLabel = R.id.ivScanLabel
    val ivTypeIcon = R.id.ivTypeIcon
    val layoutNavItem = R.id.layoutNavItem
    val layVIP = R.id.layVIP
    val llHint = R.id.llHint
    val llNoData = R.id.llNoData
    val loadingLayout = R.id.loadingLayout
    val recyclerView = R.id.recyclerView
    val rvActions = R.id.rvActions
    val rvList = R.id.rvList
    /**
     * ImageScanTest finds the drawer's RecyclerView by this id and clicks the row at adapter
     * position 2 to open the image picker.
     */
    val rvNavDrawer = R.id.rvNavDrawer
    val statusText = R.id.statusText
    val swMultiple = R.id.swMultiple
    val tabLayout = R.id.tabLayout
    val textNavItemText = R.id.textNavItemText
    val titleText = R.id.titleText
    val toolbar = R.id.toolbar
    val tvDate = R.id.tvDate
    val tvHintText = R.id.tvHintText
    val tvName = R.id.tvName
    val tvNoData = R.id.tvNoData
    val tvResult = R.id.tvResult
    val tvTitle = R.id.tvTitle
    val tvType = R.id.tvType
    val txtTitle = R.id.txtTitle
    val viewpager_main = R.id.viewpager_main
    val webView = R.id.webView
}
