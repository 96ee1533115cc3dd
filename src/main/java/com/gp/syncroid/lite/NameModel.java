/*
 * Plain holder for the parts of a name; each field stays null until assigned.
 */
package com.gp.syncroid.lite;

public class NameModel {
   public String prefix = null;
   public String givenName = null;
   public String middleName = null;
   public String familyName = null;
   public String suffix = null;

  public NameModel() {

  }
}
