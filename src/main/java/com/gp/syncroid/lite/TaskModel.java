/*
 * Mutable holder for one task's fields, filled from and written to the sync table by the database
 * handler. Its calendar_id, task_hash and outlook_tag have no column in that table.
 */
package com.gp.syncroid.lite;

public class TaskModel {
    
    // Sync data
	public String outlook_id = "";
    public String android_id = null;
    public String calendar_id = null;
	public String title = null;
	public String dtstart = null;
	public String dtend = null;
	public String description = null;
	public String rrule = null;
	public String duration = null;
	public String eventTimezone = null;
	public String accessLevel = null;	
	public String organizer = null;
	public String reminders = null;
	public String task_hash = null;
	public String outlook_tag = null;
	
	// sync flag of the task
	public int flag = -2;
	
	// copy constructor to support pass by value semantics
	public TaskModel(TaskModel eSrc) {
	    
	    // Copies field references. Strings are immutable, so a later assignment to either object's
	    // fields leaves the other unchanged.
	    outlook_id = eSrc.outlook_id;
        android_id = eSrc.android_id;
        calendar_id = eSrc.calendar_id;
        title = eSrc.title;
        dtstart = eSrc.dtstart;
        dtend = eSrc.dtend;
        description = eSrc.description;
        rrule = eSrc.rrule;
        duration = eSrc.duration;
        eventTimezone = eSrc.eventTimezone;
        accessLevel = eSrc.accessLevel;
        organizer = eSrc.organizer;
        reminders = eSrc.reminders;	
        task_hash = eSrc.task_hash;
        outlook_tag = eSrc.outlook_tag;	        
        flag = eSrc.flag;
        
	}
	
	// default constructor.
	public TaskModel() {
	}
}
