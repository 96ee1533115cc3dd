/*
 * Holds one calendar event as public string fields plus an integer flag, with a copy constructor
 * that duplicates every field.
 */
package com.gp.syncroid.lite;

public class EventModel {
	
	/**
	 * outlook_id alone starts as an empty string; every other string starts as null.
	 */
	public String outlook_id = "";
	public String android_id = null;
	public String calendar_id = null;
	public String title = null;
	public String dtstart = null;
	public String dtend = null;
	public String description = null;
	public String eventLocation = null;
	public String allDay = null;
	public String rrule = null;
	public String duration = null;
	public String eventTimezone = null;
	public String availability = null;	
	public String accessLevel = null;
	public String organizer = null;
	public String reminders = null;
	public String attendees = null;
	public String eventColor = null;
	public String lastDate = null;
	public String event_hash = null;
	public String outlook_tag = null;
	
	public int flag = -2;
	
	public EventModel() {
		
	}
	
	/**
	 * Copies each field one by one; the strings are immutable, so sharing them is enough, and the
	 * copy keeps the source's flag instead of the default -2.
	 */
	public EventModel(EventModel obj) {
		outlook_id = obj.outlook_id;
		android_id = obj.android_id;
		calendar_id = obj.calendar_id;
		title = obj.title;
		dtstart = obj.dtstart;
		dtend = obj.dtend;
		description = obj.description;
		eventLocation = obj.eventLocation;
		allDay = obj.allDay;
		rrule = obj.rrule;
		duration = obj.duration;
		eventTimezone = obj.eventTimezone;
		availability = obj.availability;
		accessLevel = obj.accessLevel;
		organizer = obj.organizer;
		reminders = obj.reminders;
		attendees = obj.attendees;
		eventColor = obj.eventColor;
		lastDate = obj.lastDate;
		event_hash = obj.event_hash;
		outlook_tag = obj.outlook_tag;
		flag = obj.flag;
	}
}
