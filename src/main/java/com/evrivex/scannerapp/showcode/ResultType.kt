package com.evrivex.scannerapp.showcode

/**
 * The kind of a code or of an action on a result. It travels in intents under "type" as a
 * Serializable; the create screen reads it back as ButtonType, the same enum under its other name.
 */
enum class ResultType {
    /**
     * Serializable enums travel by constant name, so the order is free but a rename changes what
     * arrives.
     */
    ADD_CONTACT, BITCOIN, CODE_128, CODE_39, COPY, EMAIL, EVENT, FACEBOOK, GEO, INSTAGRAM, MAP,
    PAYPAL, PDF_417, PHONE, SHARE, SKYPE, SMS, SPOTIFY, TEXT, TWITTER, UPC_A, URL, VIBER, WEB,
    WHATSAPP, WIFI, YOUTUBE
}

/**
 * ButtonType is ResultType itself, not a copy.
 */
typealias ButtonType = ResultType
