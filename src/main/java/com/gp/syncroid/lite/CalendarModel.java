/*
 * Holds one calendar row: its id, display name and checkbox state.
 */
package com.gp.syncroid.lite;

public class CalendarModel {
    public int id;
    public String calendarName;
    public boolean isChecked;
}
