/*
 * Carries one contact as public fields added to those of NameModel; most text fields start null.
 */
package com.gp.syncroid.lite;

public class ContactModel extends NameModel {
    public String contactId = null; // Id of the contact
    public String rawContactId = null;
    public String completeName = null;
    public String company = null;
    public String jobtitle = null;
    public String email1 = null;
    public String email2 = null;
    public String email3 = null;
    public String homephone = null;
    public String mobile = null;
    public String workphone = null;
    public String otherphone = null;
    public String homefax = null;
    public String workfax = null;
    public String pager = null;
    public String assistant = null;
    public String companyphone = null;
    public String isdn = null;
    public String primaryno = null;
    public String workmobile = null;
    /**
     * Each address starts with all six part keys (street, city, state, zip, country, PO box)
     * present with empty values and joined by "::", rather than null.
     */
    public String homeaddress = "sr=::ci=::st=::z=::co=::p=";
    public String officeaddress = "sr=::ci=::st=::z=::co=::p=";
    public String otheraddress = "sr=::ci=::st=::z=::co=::p=";
    public String website = null;
    public String notes = null;
    public int version = -1;
    public String outlookTag = "";
    public int flag = -2;
}
