/*
 * Holds the attributes read from one scanned barcode's XML as public strings, plus that raw XML,
 * and formats the uid and a one-line address from them.
 */
package com.evrivex.scannerapp.barcode;

public class PersonRecord {
    public String uid = "";
    public String name = "";
    public String gender = "";
    public String yob = "";
    public String careOf = "";
    public String house = "";
    public String landmark = "";
    public String location = "";
    public String vtc = "";
    public String postOffice = "";
    public String district = "";
    public String subDistrict = "";
    public String state = "";
    public String pinCode = "";
    public String dateOfBirth = "";
    public String street = "";
    public String rawXml;

    public String formatUid() {
        // A 12-character uid becomes three groups of four, e.g. "123456789012" gives "1234 5678
        // 9012"; other lengths are returned unchanged.
        if (uid.length() == 12) {
            return uid.substring(0, 4) + " " + uid.substring(4, 8) + " " + uid.substring(8, 12);
        }
        return uid;
    }

    public String buildAddress() {
        // Each non-empty part is appended after ", " in the order street, location, district,
        // subDistrict, state, pinCode.
        String address = "";
        if (street != null && !street.equals("")) {
            address += ", " + street;
        }
        if (location != null && !location.equals("")) {
            address += ", " + location;
        }
        if (district != null && !district.equals("")) {
            address += ", " + district;
        }
        if (subDistrict != null && !subDistrict.equals("")) {
            address += ", " + subDistrict;
        }
        if (state != null && !state.equals("")) {
            address += ", " + state;
        }
        if (pinCode != null && !pinCode.equals("")) {
            address += ", " + pinCode;
        }

        // Only the first comma is dropped, so street "MG Road" and pinCode "560001" give " MG
        // Road, 560001", with the leading space kept.
        if (!address.equals("") && address.length() > 1 && address.charAt(0) == ',') {
            address = address.substring(1, address.length());
        }

        // Removes "null, " pieces left by fields holding the text "null", which the parser writes
        // for some missing attributes.
        address = address.replace("null, ", "");
        return address;
    }
}
