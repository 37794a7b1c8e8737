/*
 * Turns a barcode's XML text into a PersonRecord by reading the attributes of its root element.
 * parse creates a new record in the shared person field and then calls readAttributes, which fills
 * that record, so readAttributes depends on parse running first.
 */
package com.evrivex.scannerapp.barcode;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PersonXmlParser {
    /**
     * A null namespace makes require accept the tag name in any namespace.
     */
    private static final String ns = null;
    private PersonRecord person;
    private void readAttributes(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Throws XmlPullParserException unless the first tag is PrintLetterBarcodeData.
        parser.require(XmlPullParser.START_TAG, ns, "PrintLetterBarcodeData");
        person.uid = parser.getAttributeValue("", "uid");
        // A missing attribute comes back null; prefixing "" turns it into the text "null" for
        // name, careOf, house, district, pinCode, dateOfBirth and street, while the other fields
        // stay null.
        person.name = "" + parser.getAttributeValue("", "name");
        person.gender = parser.getAttributeValue("", "gender");
        person.yob = parser.getAttributeValue("", "yob");
        person.careOf = "" + parser.getAttributeValue("", "co");
        person.house = "" + parser.getAttributeValue("", "house");
        person.landmark = parser.getAttributeValue("", "lm");
        person.location = parser.getAttributeValue("", "loc");
        person.vtc = parser.getAttributeValue("", "vtc");
        person.postOffice = parser.getAttributeValue("", "po");
        person.district = "" + parser.getAttributeValue("", "dist");
        person.subDistrict = parser.getAttributeValue("", "subdist");
        person.state = parser.getAttributeValue("", "state");
        person.pinCode = "" + parser.getAttributeValue("", "pc");
        person.dateOfBirth = "" + parser.getAttributeValue("", "dob");
        person.street = "" + parser.getAttributeValue("", "street");
     }
    public PersonRecord parse(String xml) throws IOException, XmlPullParserException {
        InputStream in = new ByteArrayInputStream(xml.getBytes());
        person = new PersonRecord();
        person.rawXml = xml;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the bytes themselves.
            parser.setInput(in, null);
            parser.nextTag();

            this.readAttributes(parser);

            return person;
        } finally {
            // The stream is closed even when parsing throws.
            in.close();
        }
    }
}
