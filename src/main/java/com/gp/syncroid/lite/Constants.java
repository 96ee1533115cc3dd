/*
 * Collects shared constant values: preference keys, sync mode and direction names, priority and
 * start-date type codes, per-kind item limits, request and sync file names, time spans in
 * milliseconds, and the short field keys used when contact and event fields are written as
 * key=value text. Keeping them in one place gives every reader and writer of a key the same
 * spelling.
 */
package com.gp.syncroid.lite;

public class Constants {

    /**
     * Website address and link, plus external profile links.
     */
    public static final String WEBSITE = "www.vendor.example";
    public static final String WEBSITE_LINK = "http://www.vendor.example";

    public static final String FACEBOOK_LINK = "https://www.facebook.com/ExamplePage";

    public static final String GP_LINK = "https://plus.google.com/u/0/000000000000000000000/posts";

    public static final String TWITTER_LINK = "https://twitter.com/ExamplePage";

    /**
     * Preference key parts; VERIFIED ends in an underscore so that another string can be appended
     * to it.
     */
    public static final String VERSION = "version_2.0";
    public static final String VERIFIED = "verified_";

    public static final String RESET_HISTORY = "reset_history";
    public static final String RESET_DONE = "reset_done";

    // ------------------------->>For Sync Modes
    public static final String MODE_TO_PHONE = "ToPhone";
    public static final String MODE_TO_OUTLOOK = "ToOutlook";
    public static final String MODE_TWO_WAY = "TwoWay";


    /**
     * Names for each transfer direction of contacts, events and tasks, plus the mobile name key.
     */
    public static final String MOBILE_NAME = "mobilename";
    public static final String SEND_CONTACT_TO_OUTLOOK = "phoneToOutlook";
    public static final String GET_CONTACT_FROM_OUTLOOK = "outlookToPhone";
    public static final String GET_EVENT_FROM_OUTLOOK = "getEventFromOutlook";
    public static final String SEND_EVENT_TO_OUTLOOK = "sendEventToOutlook";
    public static final String GET_TASK_FROM_OUTLOOK = "getTaskFromOutlook";
    public static final String SEND_TASK_TO_OUTLOOK = "sendTaskToOutlook";


    /**
     * Priority codes stored under the KEY_PRIORITY_* keys; PRIORITY_NONE is -1, apart from the two
     * side codes 0 and 1.
     */
    public static final int PRIORITY_NONE = -1;
    public static final int PRIORITY_OUTLOOK = 0;
    public static final int PRIORITY_ANDROID = 1;


    public static final String TWO_WAY_SYNC_CONTACTS = "twoWayContacts";
    public static final String TWO_WAY_SYNC_EVENTS = "twoWaySyncEvents";
    public static final String TWO_WAY_SYNC_TASKS = "twoWaySyncTasks";


    public static final String KEY_PRIORITY_CONTACTS = "priorityContacts";
    public static final String KEY_PRIORITY_EVENTS = "priorityEvents";
    public static final String KEY_PRIORITY_TASKS = "priorityTasks";

    public static final String KEY_DELETE_CHECKED_CONTACTS = "deleteChecked";
    public static final String KEY_DELETE_CHECKED_EVENTS = "deleteChecked";
    public static final String KEY_DELETE_CHECKED_TASKS = "deleteChecked";

    public static final String KEY_DELETE_REMAINING_CONTACTS = "deleteRemainingContacts";
    public static final String KEY_DELETE_REMAINING_EVENTS = "deleteRemainingEvents";
    public static final String KEY_DELETE_REMAINING_TASKS = "deleteRemainingTasks";

    /**
     * Task start-date settings; the type key holds one of the START_DATE_CHECKED_TASKS_TYPE_*
     * codes: 0 none, 1 absolute, 2 relative.
     */
    public static final String KEY_START_DATE_CHECKED_TASKS_TYPE = "startDateCheckedTasksType";
    public static final String KEY_START_DATE_ABSOLUTE_TASKS = "startDateAbsoluteTasks";
    public static final String KEY_START_DATE_RELATIVE_TASKS = "startDateRelativeTasks";

    public static final int START_DATE_CHECKED_TASKS_TYPE_NONE = 0;
    public static final int START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE = 1;
    public static final int START_DATE_CHECKED_TASKS_TYPE_RELATIVE = 2;

    public static final String KEY_START_DATE_CHECKED_EVENTS_TYPE = "startDateCheckedEventsType";
    public static final String KEY_START_DATE_ABSOLUTE_EVENTS = "startDateAbsoluteEvents";
    public static final String KEY_START_DATE_RELATIVE_EVENTS = "startDateRelativeEvents";

    public static final int START_DATE_CHECKED_EVENTS_TYPE_NONE = 0;
    public static final int START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE = 1;
    public static final int START_DATE_CHECKED_EVENTS_TYPE_RELATIVE = 2;


    /**
     * Item caps per kind: 10 events, 10 tasks, 30 contacts.
     */
    public static final int EVENTS_MAX_LIMIT = 10;
    public static final int TASKS_MAX_LIMIT = 10;
    public static final int CONTACTS_MAX_LIMIT = 30;
    /**
     * Base names of the request and sync files for each item kind.
     */
    public static final String EVENTS_REQUEST_FILE_NAME = "requestSyncEvents";
    public static final String TASKS_REQUEST_FILE_NAME = "requestSyncTasks";
    public static final String CONTACTS_REQUEST_FILE_NAME = "requestSyncContacts";

    public static final String EVENTS_SYNC_FILE_NAME = "syncroidSyncEvents";
    public static final String TASKS_SYNC_FILE_NAME = "syncroidSyncTasks";
    public static final String CONTACTS_SYNC_FILE_NAME = "syncroidSyncContacts";

    /**
     * A day is 24 × 60 × 60 × 1000 = 86400000 ms, and a week is 7 × 86400000 = 604800000 ms.
     */
    public static final long DAY_IN_MILLIS = 86400000;
    public static final long WEEK_IN_MILLIS = 604800000;

    /**
     * Short keys for event fields; ContactModel's address defaults show the key=value form, with
     * the pairs joined by "::".
     */
    public static final String SR_DTSTART = "ds";//dtstart
    public static final String SR_DTEND = "de";
    public static final String SR_DURATION = "du";
    public static final String SR_ALLDAY = "a";
    public static final String SR_EVENT_LOCATION = "e";
    public static final String SR_DESCRIPTION = "d";
    public static final String SR_RRULE = "r";
    public static final String SR_REMINDERS = "rm";
    public static final String SR_EVENT_COLOR = "ec";//event_color
    public static final String SR_ACCESS_LEVEL = "al";
    public static final String SR_AVAILABILITY = "av";
    public static final String SR_EVENT_TIME_ZONE = "et";//event_timezone


    /**
     * Short keys for contact name, company, job, e-mail and phone fields.
     */
    public static final String SR_FNAME = "f";
    public static final String SR_MNAME = "m";
    public static final String SR_LNAME = "l";
    public static final String SR_SUFFIX = "s";
    public static final String SR_ORGANIZER = "o";
    public static final String SR_ATTENDEES = "at";
    public static final String SR_COMPANY = "c";
    public static final String SR_TITLE = "t";
    public static final String SR_JOBTITLE = "j";
    public static final String SR_EMAIL1 = "e1";
    public static final String SR_EMAIL2 = "e2";
    public static final String SR_EMAIL3 = "e3";
    public static final String SR_HOMEPHONE = "hp";
    public static final String SR_HOMEFAX = "hf";
    public static final String SR_WORKPHONE = "wp";
    public static final String SR_WORKFAX = "wf";
    public static final String SR_OTHERPHONE = "op";
    public static final String SR_MOBILE = "mp";//mobile_phone
    public static final String SR_PAGER = "p";


    /**
     * Keys for the parts inside one address value, as in ContactModel's default
     * "sr=::ci=::st=::z=::co=::p=".
     */
    public static final String SR_STREET = "sr";//street
    public static final String SR_CITY = "ci";
    public static final String SR_STATE = "st";
    public static final String SR_ZIPCODE = "z";
    public static final String SR_COUNTRY = "co";
    public static final String SR_POBOX = "p";


    /**
     * Keys for notes, website, the three whole addresses and a last date.
     */
    public static final String SR_NOTES = "n";
    public static final String SR_WEBSITE = "w";
    public static final String SR_HOMEADDRESS = "ha";//homeaddress
    public static final String SR_OFFICEADDRESS = "ofa";//officeaddress
    public static final String SR_OTHERADDRESS = "oa";//otheraddress
    public static final String SR_LAST_DATE = "ld";
}
