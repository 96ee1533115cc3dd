/*
 * Reads the device's contacts from the Android contacts provider into ContactModel objects and
 * reports progress through a GetContactsCallback, either synchronously or on an AsyncTask started
 * from the main looper. The singleton holds one shared result list and one current callback, and
 * both are reused across runs: every pass clears the list first, and the callback field holds
 * whatever the last caller set. pimRequestedContactsAsync builds on the async path. It compares
 * each phone contact with the history table by concatenated name to decide what goes into the sync
 * table and the history table, and it sends progress messages to the caller's Handler. init must
 * be called with a Context before any read, since every pass gets its ContentResolver from it.
 */
package com.gp.syncroid.lite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsHelper {
	
	/**
	 * Created on the first getInstance call and returned to every later caller, so all callers
	 * share the list and callback fields below.
	 */
	private static ContactsHelper instance_ = null;
	
	/**
	 * Filled in place by both populate methods and returned directly, so a list a caller got
	 * earlier is cleared and refilled by the next pass.
	 */
	private ArrayList<ContactModel> phoneContactsArray_ = new ArrayList<ContactModel>();
	private Context context_;
	/**
	 * Read at each callback point during a pass, so replacing it mid-pass redirects the remaining
	 * events; when it is null a pass fires no callbacks.
	 */
	private GetContactsCallback delegate_ = null;
	/**
	 * Set by pimRequestedContactsAsync to the caller's Handler and read only by the progress
	 * callbacks that method installs.
	 */
	private Handler handler_;	
	
	public static ContactsHelper getInstance() {
		if(instance_ == null) {
			instance_ = new ContactsHelper();
		}
		return instance_;
	}
	
	/**
	 * Must run before any pass; the Context supplies the ContentResolver, the progress string
	 * resource, the preference lookups and the sync database handler.
	 */
	public void init(Context context) {
		context_ = context;
	}
	
	/**
	 * Sets the callback for the next pass; getAllPhoneContacts and getAllPhoneContactsForHistory
	 * clear it again, and the async methods overwrite it.
	 */
	public void setGetContactsDelegate(GetContactsCallback delegate) {
		delegate_ = delegate;
	}
	
	/**
	 * Clears the callback first so the pass fires no events, then blocks the calling thread
	 * through all the provider queries and returns the shared list.
	 */
	public ArrayList<ContactModel> getAllPhoneContacts() {
		delegate_ = null;	
		
		populatePhoneContactsArray();
		
		return phoneContactsArray_;
	}
	
	/**
	 * Like getAllPhoneContacts but fills only name parts, raw contact id and version, which is all
	 * the history comparison reads.
	 */
	public ArrayList<ContactModel> getAllPhoneContactsForHistory() {
		delegate_ = null;
		
		populateHistoryPhoneContactsArray();
		
		return phoneContactsArray_;
	}	
	
	/**
	 * Returns at once; the task is created and executed inside a Runnable posted to the main
	 * looper, so callers on any thread start it the same way, and the pass with its callbacks then
	 * runs on the AsyncTask background thread.
	 */
	public void getAllPhoneContactsAsync(GetContactsCallback delegate) {
		delegate_ = delegate;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {			
			@Override
			public void run() {
				new GetPhoneContactsAsyncTask().execute((String) null);
			}
		});
	}
	
	/**
	 * Async counterpart of getAllPhoneContactsForHistory, started the same way through the main
	 * looper.
	 */
	public void getAllPhoneContactsForHistoryAsync(GetContactsCallback delegate) {
		delegate_ = delegate;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {			
			@Override
			public void run() {
				new GetPhoneContactsForHistoryAsyncTask().execute((String) null);
			}
		});
	}	
	
	/**
	 * Notifies start, snapshots the history table, then starts an async phone pass whose callback
	 * classifies each contact; the table writes and onProcessEnded happen only in
	 * onGetContactsEnd, after this method has returned. Inside the callback, delegate_ is the
	 * WorkerCallback parameter, which hides the field of the same name.
	 */
	public void pimRequestedContactsAsync(final String actionType_, final int priority_,final BlueSync1Activity activity, final Handler mHandle, final ArrayList<ContactModel> requestedContacts_, final ArrayList<ContactModel> toDeleteContactsFromHistory, final WorkerCallback delegate_) {
		
		if(delegate_ != null) {
			delegate_.onProcessStarted();
		}
		
		// historyContacts keeps every history name in order, duplicates included, while
		// historyContactsHash keeps only the last model for each name; leftover names are later
		// looked up in the hash.
		final ArrayList<ContactModel> historyArray = HistoryDatabaseHandler.getInstance().getAllHistoryContactsN();
		final ArrayList<String> historyContacts =  new ArrayList<String>();
		final ArrayList<String> requestedContactsArray = new ArrayList<String>();
		final ArrayList<ContactModel> contactToAddInHistory = new ArrayList<ContactModel>();
		final ArrayList<ContactModel> contactToAddInSync = new ArrayList<ContactModel>();
		final HashMap<String, ContactModel> historyContactsHash = new HashMap<String, ContactModel>();
		
		for (ContactModel currentHistoryContact : historyArray) {
			String completeName = currentHistoryContact.completeName;
			historyContacts.add(completeName);
			historyContactsHash.put(completeName, currentHistoryContact);
		}
		
		// When all contacts are requested this list stays empty and the requested-name test below
		// is short-circuited, so every phone contact goes to sync.
		if(!ApplicationSession.isAllContactsRequestedByOutlook) {
			for (ContactModel requestedContact : requestedContacts_) {				
				String completeName = requestedContact.completeName;
				requestedContactsArray.add(completeName);
			}			
		}
		// Kept in the field because the anonymous callback reads handler_, so a later call
		// replaces it for any pass still running.
		handler_ = mHandle;
		// This replaces the singleton's delegate_ field with the callback below, so the background
		// pass reports to it.
		ContactsHelper.getInstance().getAllPhoneContactsAsync(new GetContactsCallback() {
			
			// Reset to null for each contact, so a match from the previous contact never carries
			// over.
			ContactModel currentHistoryContact = null;
			
			// Each phone contact that matches a history name is removed from historyContacts.
			// After the last contact, only history entries with no phone contact are left, and
			// onGetContactsEnd treats those as removed. A contact not in history is queued for it,
			// also when the history is empty.
			@Override
			public void onGettingContact(int index, ContactModel phoneContact) {

				// Counts every phone contact seen, in a static session field this method does not
				// reset.
				ApplicationSession.pimContacts++;
				boolean skipItration = false;
				currentHistoryContact = null;
				if (!historyContacts.contains(phoneContact.completeName)) {
					phoneContact.outlookTag = "";
					phoneContact.flag = 1;
					contactToAddInHistory.add(phoneContact);
				}
				// With an empty history no contact can match, so currentHistoryContact stays null
				// and the skip test below does not fire.
				if(historyArray.size() > 0) {
					if (historyContacts.contains(phoneContact.completeName)) {
						currentHistoryContact = historyContactsHash.get(phoneContact.completeName);
						historyContacts.remove(phoneContact.completeName);
					}
				}
				// A matched contact that was not requested is skipped when its history entry has a
				// non-empty outlookTag, unless the phone version is newer: history version 3 with
				// phone version 5 gives flag 0 and the contact is synced, while equal versions
				// leave it out. Unmatched and requested contacts are always added, keeping flag 1.
				if(!ApplicationSession.isAllContactsRequestedByOutlook
						&& !requestedContactsArray.contains(phoneContact.completeName) && currentHistoryContact != null) {
					skipItration = (currentHistoryContact.outlookTag != null && !currentHistoryContact.outlookTag.equals(""));						
					if(skipItration) {
						if(currentHistoryContact.version < phoneContact.version) {
							phoneContact.flag = 0;
							skipItration = false;
						}
					}
				}
				
				if(!skipItration) {
					Log.d("SR","Pim contacts added: "+ phoneContact.completeName); 
					contactToAddInSync.add(phoneContact);
				}
	    		
				// The index is 1-based, so with no failures the last contact sets the progress
				// equal to the count sent at start.
				BlueSync1Activity.currentProgress = index;
			
				// Values travel as strings in the Bundle. The label joins the non-null name parts,
				// each followed by a space, so given Ann and family Lee with no middle name gives
				// "Ann Lee " with a trailing space.
				Message msg = handler_.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_HORIZONTAL);
			    Bundle dataMsg = new Bundle();
			    dataMsg.putCharSequence("horProgMax", (new StringBuilder()).append(BlueSync1Activity.Maxprogress).toString());
			    dataMsg.putCharSequence("horProg", (new StringBuilder()).append(BlueSync1Activity.currentProgress).toString());
			    String name = (phoneContact.givenName != null ? (new StringBuilder()).append(phoneContact.givenName).append(" ").toString() : "") + 
			    		""+(phoneContact.middleName != null ? (new StringBuilder()).append(phoneContact.middleName).append(" ").toString() : "") +
			    		""+(phoneContact.familyName != null ? (new StringBuilder()).append(phoneContact.familyName).append(" ").toString() : "");				    		
			    dataMsg.putCharSequence("horProgFile",  name);	
			    msg.setData(dataMsg);
			    handler_.sendMessage(msg);	    				    		
				
			}
			
			@Override
			public void onGetContactsStart(int count) {
				
				// SHOW_PROGRESS_BAR_HORIZONTAL carries the status text. Progress is reset here, so later
				// CHANGE_PROGRESS_HORIZONTAL updates run from 0 up to count.
				Message msg = handler_.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
			    Bundle dataMsg = new Bundle();
			    
			    dataMsg.putCharSequence("horProgMsg", context_.getString(R.string.getting_phone_contacts));
			    msg.setData(dataMsg);
			    handler_.sendMessage(msg);    
			    
			    BlueSync1Activity.Maxprogress = count;				   
				BlueSync1Activity.currentProgress = 0;				    
			    
			}
			
			@Override
			public void onGetContactsEnd(ArrayList<ContactModel> contactsArray) {
				// History names matched by no phone contact in this pass are queued with flag -1
				// when Outlook has priority or deleteRemainingContacts is on; they go to
				// toDeleteContactsFromHistory only when that preference is on.
				if( priority_ == Constants.PRIORITY_OUTLOOK || preferences.getBol(context_, "deleteRemainingContacts", false)) {
					
					if (historyContacts.size() > 0) {
						int _len = historyContacts.size();
						for (int i = 0; i < _len; i++) {
							ContactModel contactToDel = historyContactsHash.get(historyContacts.get(i));
							contactToDel.flag = -1;
							
							Log.d("SR","Pim contacts added From history: "+ contactToDel.completeName); 
							contactToAddInSync.add(contactToDel);
							if(preferences.getBol(context_, "deleteRemainingContacts", false)) {
								toDeleteContactsFromHistory.add(historyContactsHash.get(historyContacts.get(i)));
							}
						}
					}
					
				}
				
				// Both tables are written in bulk from this callback, so on the async path the
				// writes run on the AsyncTask thread.
				SyncContactsDatabaseHandler _synchandler = new SyncContactsDatabaseHandler(context_, "syncroidSyncContacts");
				_synchandler.bulkAddInSyncContactsTable(contactToAddInSync);

				HistoryDatabaseHandler.getInstance().bulkAddInHistoryContactsTable(contactToAddInHistory);
				
				// The working lists are cleared once written; contactsArray is the helper's shared
				// list and is not cleared here.
				historyArray.clear();
				historyContacts.clear();
				requestedContactsArray.clear();
				contactToAddInHistory.clear();
				contactToAddInSync.clear();
				historyContactsHash.clear();
				
				// contactsArray holds every phone contact of the pass, not only the ones queued
				// for sync.
				if(delegate_ != null) {
					delegate_.onProcessEnded(contactsArray);
				}
			}
		});
		 
	}	
	
	public ArrayList<ContactModel> getAllHistoryContactsN() {
		return HistoryDatabaseHandler.getInstance().getAllHistoryContactsN();
	}
	
	/**
	 * Returns the shared list as last filled, without running a new pass.
	 */
	public ArrayList<ContactModel> getPhoneContactsArray() {
		return phoneContactsArray_;
	}
	
	/**
	 * Queries contact ids with a non-null display name, sorted by display name; the LIMIT 30
	 * appended to the sort order caps a pass at 30 contacts. For each id, seven more queries read
	 * name, phone, email, postal, organization, note and website rows into one ContactModel, which
	 * is appended to the shared list and reported.
	 */
	private void populatePhoneContactsArray() {
		
		phoneContactsArray_.clear();		
		
		ContentResolver cr = context_.getContentResolver();
		final String[] PROJECTION = new String[] { ContactsContract.Contacts._ID };
		final String SELECTION = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL";
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, null,ContactsContract.Contacts.DISPLAY_NAME + " asc LIMIT 30");

		// With a null or empty cursor start and end still fire, with no contacts between them.
		if (cur != null && cur.moveToFirst()) {
			
			// count is the number of rows in the cursor; index counts only contacts built without
			// an exception, so it can end below count.
			int count = cur.getCount();
			int index = 0;
			if(delegate_ != null) {
				delegate_.onGetContactsStart(count);
			}
			
			do {
				// An exception while building one contact is printed, and that contact is neither
				// added nor reported; the loop moves on to the next id.
				try {
					ContactModel currentPhoneContact = new ContactModel();
					
					String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));					
					currentPhoneContact.contactId = contactId;
					
					// Sorted by given name; if a contact has several name rows, the loop below
					// keeps the values of the last one.
					final Cursor pCur1 = cr.query(
							ContactsContract.Data.CONTENT_URI,
							new String[] {
									ContactsContract.CommonDataKinds.StructuredName.PREFIX,
									ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
									ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
									ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
									ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
									ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
									ContactsContract.Data.RAW_CONTACT_ID,
									ContactsContract.RawContacts.VERSION }, 
									ContactsContract.Data.MIMETYPE + " = ?"
											+ " AND " + ContactsContract.Data.CONTACT_ID + " = ?",
									new String[] {
											ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
											contactId }, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
					final Cursor pCur = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
							new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE }, 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
							new String[] { contactId }, 
							null);
					final Cursor eCur = cr.query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
							new String[] { ContactsContract.CommonDataKinds.Email.DATA }, 
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
							new String[] { contactId }, 
							null);
					final Cursor aCur = cr.query(
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, 
							new String[] { ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.STREET,
									ContactsContract.CommonDataKinds.StructuredPostal.CITY, ContactsContract.CommonDataKinds.StructuredPostal.REGION, 
									ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, 
									ContactsContract.CommonDataKinds.StructuredPostal.POBOX }, 
							ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", 
							new String[] { contactId }, 
							null);
					
					final Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI,
                            new String[]{ ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.CommonDataKinds.Organization.TITLE },
                            ContactsContract.Data.CONTACT_ID + " = ?" + " AND "
                                    + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{ contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE },null);
					
					final Cursor ntCur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
							ContactsContract.CommonDataKinds.Note.NOTE },
                            ContactsContract.Data.CONTACT_ID + " = ?" + " AND "+ ContactsContract.Data.MIMETYPE + " = ?",
                            new String[] { contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE },null);
					
					final Cursor wCur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
							ContactsContract.CommonDataKinds.Website.URL },ContactsContract.Data.CONTACT_ID + " = ?" + " AND "+ ContactsContract.Data.MIMETYPE + " = ?",
                            new String[] { contactId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE },null);
					
					while (pCur1.moveToNext()) {
						
						String prefix = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
						String givenname = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
						String midname = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
						String lastname = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
						String suffix = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
						String rawContactId = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID));
						int version = pCur1.getInt(pCur1.getColumnIndex(ContactsContract.RawContacts.VERSION));
						
						currentPhoneContact.prefix = prefix;
						currentPhoneContact.givenName = givenname;
						currentPhoneContact.middleName = midname;
						currentPhoneContact.familyName = lastname;
						currentPhoneContact.suffix = suffix;
						
						
						// Parts are joined with no separator and nulls become empty, so prefix Dr,
						// given Ann and family Lee give "DrAnnLee"; this string is the key matched
						// against history names.
						currentPhoneContact.completeName = ((prefix == null) ? "" : prefix) + ((givenname == null) ? "" : givenname)+ ((midname == null) ? "" : midname)+ ((lastname == null) ? "" : lastname)+ ((suffix == null) ? "" : suffix) ;
						currentPhoneContact.rawContactId = rawContactId;
						currentPhoneContact.version = version;

					}
					
					if(pCur1 != null) {
						pCur1.close();
					}
					
					
					// Numbers are routed by type, and a second number of the same type overwrites
					// the first.
					while (pCur.moveToNext()) {
						String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						
						populatePhoneNumber(type, number, currentPhoneContact);
					}
					
					if(pCur != null) {
						pCur.close();
					}					

					// Emails are numbered from 1 in cursor order, and only the first three are
					// stored.
					if (eCur.moveToFirst()) {
						int n = 1;
						do {
							String email = eCur.getString(eCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							populateEmail(n, email, currentPhoneContact);
							n++;
						} while (eCur.moveToNext());
					}
					
					if(eCur != null) {
						eCur.close();
					}

					while (aCur.moveToNext()) {
						int type = aCur.getInt(aCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));						
						
						String street = aCur.getString(aCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
						String city = aCur.getString(aCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
						String state = aCur.getString(aCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
						String zip = aCur.getString(aCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
						String country = aCur.getString(aCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
						String pobox = aCur.getString(aCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
						
						// Empty address template used when no part is filled in
						String address = "sr=::ci=::st=::z=::co=::p=";
						
						street = (street == null) ? "" : street;
						city = (city == null) ? "" : city;
						state = (state == null) ? "" : state;
						zip = (zip == null) ? "" : zip;
						country = (country == null) ? "" : country;
						pobox = (pobox == null) ? "" : pobox;						
						
						address = address == null ? "" : address;
						
						if (!street.equals("") || !city.equals("") || !state.equals("") || !zip.equals("")
		                        || !country.equals("") || !pobox.equals(""))
						{
							// Parts are joined with "::" separators, so street S1 and city C1 with
							// the rest empty give "sr=S1::ci=C1::st=::z=::co=::p=".
							address = "sr="+street+"::ci="+city+"::st="+state+"::z="+zip+"::co="+country+"::p="+pobox;
						}
						
						// A later address of the same type overwrites an earlier one.
						populateAddress(type, address, currentPhoneContact);
					}
					
					if(aCur != null) {
						aCur.close();
					}					
					
					
					// If there are several organization rows, the company and title of the last
					// one are kept.
					while (orgCur.moveToNext())
                    {

                            String company = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                            String jobtitle = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                            
                            currentPhoneContact.company = company;
                            currentPhoneContact.jobtitle = jobtitle;

                    }
                                            
                    if(orgCur != null){
                            orgCur.close();
                    }
                   
                    // Only the first note row is read, and likewise only the first website row
                    // below.
                    if (ntCur.moveToFirst())
                    {
                            String notes = ntCur.getString(ntCur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                                            currentPhoneContact.notes = notes;
                    }                                
                                            
                    if(ntCur != null){
                            ntCur.close();
                    }
                   
                    if (wCur.moveToFirst())
                    {

                            String website = wCur
                                            .getString(wCur
                                                            .getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                            currentPhoneContact.website = website ;
                    }                                

                    if(wCur != null){
                            wCur.close();
                    }
							
					// Flag 1 marks a freshly read contact; pimRequestedContactsAsync keeps it
					// unless the newer-version case sets 0.
					currentPhoneContact.flag = 1;
					phoneContactsArray_.add(currentPhoneContact);
					
					// Incremented before the callback, so the first contact is reported with index
					// 1.
					index++;
					if(delegate_ != null) {
						delegate_.onGettingContact(index, currentPhoneContact);
					}
				}
				
				catch (Exception e) {
					e.printStackTrace();
				}
			} while (cur.moveToNext());
			
			cur.close();	
			
			// Fires after the cursor is closed, with the shared list holding every contact built
			// in this pass.
			if(delegate_ != null) {
				delegate_.onGetContactsEnd(phoneContactsArray_);
			}
			
		} else {
			if (cur != null) cur.close();
			if(delegate_ != null) {
				delegate_.onGetContactsStart(0);
				delegate_.onGetContactsEnd(phoneContactsArray_);
			}
		}
	}
	
	/**
	 * Same contact query and 30-row cap as populatePhoneContactsArray, but it makes one extra
	 * query per contact instead of seven, reads only name parts, raw contact id and version, and
	 * does not set flag.
	 */
	private void populateHistoryPhoneContactsArray() {
		
		phoneContactsArray_.clear();		
		
		ContentResolver cr = context_.getContentResolver();
		final String[] PROJECTION = new String[] { ContactsContract.Contacts._ID };
		final String SELECTION = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL";
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, null,ContactsContract.Contacts.DISPLAY_NAME + " asc LIMIT 30");

		if (cur != null && cur.moveToFirst()) {
			
			int count = cur.getCount();
			int index = 0;
			if(delegate_ != null) {
				delegate_.onGetContactsStart(count);
			}
			
			do {
				try {
					ContactModel currentPhoneContact = new ContactModel();
					
					String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));					
					currentPhoneContact.contactId = contactId;
					
					final Cursor pCur1 = cr.query(
							ContactsContract.Data.CONTENT_URI,
							new String[] {
									ContactsContract.CommonDataKinds.StructuredName.PREFIX,
									ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
									ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
									ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
									ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
									ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
									ContactsContract.RawContacts.VERSION }, 
									ContactsContract.Data.MIMETYPE + " = ?"
											+ " AND " + ContactsContract.Data.CONTACT_ID + " = ?",
									new String[] {
											ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
											contactId }, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
					
					while (pCur1.moveToNext()) {
						
						String prefix = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
						String givenname = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
						String midname = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
						String lastname = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
						String suffix = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
						
						String rawContactId = pCur1.getString(pCur1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID));
						int version = pCur1.getInt(pCur1.getColumnIndex(ContactsContract.RawContacts.VERSION));
						
						currentPhoneContact.prefix = prefix;
						currentPhoneContact.givenName = givenname;
						currentPhoneContact.middleName = midname;
						currentPhoneContact.familyName = lastname;
						currentPhoneContact.suffix = suffix;
						
						
						// Built the same way as in the full pass, so the same contact gets the
						// same name key from either pass.
						currentPhoneContact.completeName = ((prefix == null) ? "" : prefix) + ((givenname == null) ? "" : givenname)+ ((midname == null) ? "" : midname)+ ((lastname == null) ? "" : lastname)+ ((suffix == null) ? "" : suffix) ;
						currentPhoneContact.rawContactId = rawContactId;
						currentPhoneContact.version = version;

					}
					
					if(pCur1 != null) {
						pCur1.close();
					}					
					phoneContactsArray_.add(currentPhoneContact);
					
					index++;
					if(delegate_ != null) {
						delegate_.onGettingContact(index, currentPhoneContact);
					}
				}
				
				catch (Exception e) {
					e.printStackTrace();
				}
			} while (cur.moveToNext());
			
			cur.close();	
			
			if(delegate_ != null) {
				delegate_.onGetContactsEnd(phoneContactsArray_);
			}
			
		} else {
			if (cur != null) cur.close();
			if(delegate_ != null) {
				delegate_.onGetContactsStart(0);
				delegate_.onGetContactsEnd(phoneContactsArray_);
			}
		}
	}
	
	/**
	 * Maps a provider phone type to one ContactModel field. Custom-typed numbers are dropped, and
	 * any type not listed, such as TYPE_CAR, lands in otherphone along with TYPE_OTHER.
	 */
	private void populatePhoneNumber(int type, String number, ContactModel contact) {
	    switch (type) {
        case Phone.TYPE_CUSTOM:
            break;
        case Phone.TYPE_HOME:
            contact.homephone = number;
            break;
        case Phone.TYPE_MOBILE:
            contact.mobile = number;
            break;
        case Phone.TYPE_WORK:
            contact.workphone = number;
            break;
        case Phone.TYPE_FAX_WORK:
            contact.workfax = number;
            break;
        case Phone.TYPE_FAX_HOME:
            contact.homefax = number;
            break;
        case Phone.TYPE_PAGER:
            contact.pager = number;
            break;
        case Phone.TYPE_OTHER:
            contact.otherphone = number;
            break;
        case Phone.TYPE_COMPANY_MAIN:
            contact.companyphone= number;
            break;
        case Phone.TYPE_ISDN:
        	contact.isdn = number;
            break;
        case Phone.TYPE_MAIN:
        	contact.primaryno = number;
            break;
        case Phone.TYPE_WORK_MOBILE:
            contact.workmobile = number;
            break;
        case Phone.TYPE_ASSISTANT:
            contact.assistant = number;
            break;
        default:
        	contact.otherphone = number;
            break;
	    }
	}
	
	/**
	 * n is the 1-based position from the email loop; positions above 3 match no case and change
	 * nothing.
	 */
	private void populateEmail(int n, String email, ContactModel contact) {
	    switch(n) {
	        case 1:
	        	contact.email1 = email;
	                break;          
	        case 2:
	        	contact.email2 = email;
	                break;  
	        case 3:
	        	contact.email3 = email;
	        	break;
	    }
	}

	/**
	 * Home, work and other addresses each fill one field; any other type, custom included, is
	 * dropped.
	 */
	private void populateAddress (int type, String address, ContactModel contact) {
	    switch (type) {
	        case StructuredPostal.TYPE_HOME:
	        	contact.homeaddress = address;
	                break;
	        case StructuredPostal.TYPE_WORK:
	        	contact.officeaddress = address;
	                break;
	        case StructuredPostal.TYPE_OTHER:
	        	contact.otheraddress = address;
	                break;
	    }
	}	
	
	/**
	 * Events arrive in order: start with the row count, one onGettingContact per built contact,
	 * then end with the shared list. Start and end fire even when no contact is found, and all
	 * events run on the thread doing the pass.
	 */
	public interface GetContactsCallback {
		void onGetContactsStart(int count);
		void onGettingContact(int index, ContactModel contact);
		void onGetContactsEnd(ArrayList<ContactModel> contactsArray);
	}
	
	/**
	 * Inner rather than static so it can call the enclosing helper's populate method; it returns
	 * nothing, and results arrive only through the callback.
	 */
	class GetPhoneContactsAsyncTask extends AsyncTask<String, String, String> {	
		@Override
		protected String doInBackground(String... params) {
			populatePhoneContactsArray();
			return null;
		}		
	}
	
	/**
	 * Runs the names-only pass in the same way.
	 */
	class GetPhoneContactsForHistoryAsyncTask extends AsyncTask<String, String, String> {	
		@Override
		protected String doInBackground(String... params) {
			populateHistoryPhoneContactsArray();
			return null;
		}		
	}	


}
