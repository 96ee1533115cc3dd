/*
 * Writes a ContactModel into the Android contacts provider and records the result for a sync
 * history store. processContact copies the model into this object's public fields, then looks for
 * a stored name row matching every name part. If it finds none it creates a raw contact; otherwise
 * it compares each field with the stored data rows. The add helpers queue insert, update or delete
 * operations into the shared ops batch, which createContact or updateContact start and then apply
 * with one applyBatch call. After a write, the contact is found again by name to read its ids and
 * version, and a model for it is queued until updateHistoryDatabase flushes it.
 */
package com.gp.syncroid.lite;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The public fields hold one contact at a time and stay set between calls until
 * populateContactParser or reset overwrites them.
 */
public class ContactParser {
	
	/**
	 * Values of the contact being written; each add helper treats null and the empty string alike
	 * as "no value".
	 */
	public String title, fname, mname, lname, company, jobtitle, email1, email2, email3, 
					homephone, mobile, workphone, workfax, homefax, pager, assistant, companyphone, isdn, primaryno, workmobile, otherphone,
					homeaddress, officeaddress, otheraddress, website, notes, suffix;
	/**
	 * Keys of the encoded address string that parseAddress splits: segments joined by "::", each
	 * written "key=value", for example "ci=A::sr=B::st=::co=::z=::p=".
	 */
	public final  String SR_CITY ="ci";
	public final  String SR_STREET ="sr";
	public final  String SR_STATE ="st";
	public final  String SR_COUNTRY ="co";
	public final  String SR_ZIPCODE ="z";
	public final  String SR_POBOX ="p";														
	public int updated, created;
	/**
	 * Resolver used by the add helpers' lookups and by the post-write queries; processContact and
	 * processDeletedContacts set it, and reset clears it.
	 */
	public ContentResolver cr;
	/**
	 * Pending batch for the current contact; it stays null until createContact or updateContact
	 * allocates it, so the add helpers may only run inside those two calls.
	 */
	private ArrayList<ContentProviderOperation> ops;
	/**
	 * Models waiting to be added to or removed from the history store; they accumulate across
	 * contacts until updateHistoryDatabase flushes and clears them.
	 */
	private ArrayList<ContactModel> toAddInHistoryArray, toDeleteFromHistoryArray;
	
	public ContactParser(){
		title = "";
		fname = "";
		mname = "";
		lname = "";
		company = "";
		jobtitle = "";
		email1 = "";
		email2 = "";
		email3 = "";
		homephone = "";
		mobile = "";
		workphone = "";
		workfax = "";
		homefax = "";
		pager = "";
		assistant = "";
		companyphone = "";
		isdn = "";
		primaryno = "";
		workmobile = "";
		otherphone = "";
		// Every address key is present with an empty value, so parseAddress returns all six keys
		// and addAddress sees an empty address rather than missing keys.
		homeaddress = SR_CITY+"=::"+SR_STREET+"=::"+SR_STATE+"=::"+SR_COUNTRY+"=::"+SR_ZIPCODE+"=::"+SR_POBOX+"=";
		officeaddress = SR_CITY+"=::"+SR_STREET+"=::"+SR_STATE+"=::"+SR_COUNTRY+"=::"+SR_ZIPCODE+"=::"+SR_POBOX+"=";
		otheraddress = SR_CITY+"=::"+SR_STREET+"=::"+SR_STATE+"=::"+SR_COUNTRY+"=::"+SR_ZIPCODE+"=::"+SR_POBOX+"=";
		website = "";
		notes = "";
		suffix = "";
		updated=0;
		created=0;
		toAddInHistoryArray = new ArrayList<ContactModel>();
		toDeleteFromHistoryArray = new ArrayList<ContactModel>();
	}
	/**
	 * Sets the name, company, email, most phone, address, website and note fields to null, and
	 * drops the resolver and the pending batch.
	 */
	void reset() {
		title = null;
		fname = null;
		mname = null;
		lname = null;
		suffix = null;
		
		company = null;
		jobtitle = null;
		
		email1 = null;
		email2 = null;
		email3 = null;
		
		homephone = null;
		mobile = null;
		workphone = null;
		workfax = null;
		homefax = null;
		pager = null;
		otherphone = null;

		homeaddress = null;
		officeaddress = null;
		otheraddress = null;
		
		website = null;
		
		notes = null;
		
		cr = null;
		
		// ops is still null if no create or update ran since construction.
		if( ops != null ) {
			ops.clear();
			ops = null;
		}
	}
	/**
	 * A positive id is an existing raw contact, and its stored row of this type decides the
	 * action. An id of 0 means the new raw contact at batch index 0 in createContact. For a stored
	 * "a@x": passing "a@x" queues nothing, "" queues a delete and "b@x" queues an update.
	 */
	public void addEmail(int id, String emailAddress, int type) {
		// A new contact has no stored row to delete, so an empty address needs no operation.
		if( id == 0 && (emailAddress==null || emailAddress.equals("")))
			return;
		// Starts as an insert; the lookup below may change it to an update or a delete, or return
		// early.
		int svMod = 1; //1=Insert 2=Update 3=Delete		
		String[] selection =new String[]{ContactsContract.CommonDataKinds.Email.DATA};

		//SELECT DATA FROM DATA WHERE RAW_CONTACT_ID=<ID> AND MIMETYPE="vnd.android.cursor.item/email_v2" AND DATA_TYPE=<TYPE>
		String orgWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
						ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Email.TYPE + " = ?";
		// The type is bound as text, so each slot (home, work, other) is matched and changed on
		// its own.
		String[] orgWhereParams = new String[]{""+id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ""+type};

		// Only an existing contact has rows to compare; with id 0 the default insert stands.
		if( id > 0) {
			Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, selection, orgWhere, orgWhereParams, null);
			// Any stored row of this type turns the default into an update; only the first row's
			// value is compared.
			if( cur != null && cur.getCount() > 0 ) {
				svMod = 2;
				if( cur.moveToFirst()) {
					if( emailAddress !=null && !emailAddress.equals("")) {
						int indexDATA 	= cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
						
						String curEmail 	= cur.getString(indexDATA);
						// A stored null compares as empty, so any nonempty address replaces it.
						if( curEmail == null ) curEmail = "";
						// Identical value: nothing is queued, which lets updateContact skip
						// applyBatch when no field changed.
						if( curEmail.equals(emailAddress)) {
							cur.close();
							return;
						}
					} else {
						// An empty incoming value on an existing row removes that row.
						svMod = 3;
					}
				}
			} else if( cur == null || cur.getCount()== 0) {
				// Nothing stored and nothing to write, so no operation is needed.
				if( emailAddress == null || emailAddress.equals("") ) {
					if( cur != null ) cur.close();
					return;
				} else {
					svMod=1;
				}
			}
			// Closes the cursor on every path that reaches the queuing step.
			if( cur != null ) cur.close();
		}
		
		if( svMod == 1 )  {
			if( id > 0 ) {
				// With a real id the raw contact id is written directly.
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailAddress)
					     .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
					     .build());
			} else {
				// Here id is used as a batch index: with 0 the raw contact id is taken from the
				// result of the RawContacts insert at position 0.
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailAddress)
					     .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
					     .build());
			}
		} else if( svMod == 2 ) {
			//UPDATE DATA SET <email> WHERE RAW_CONTACT_ID=<ID> AND MIMETYPE="vnd.android.cursor.item/email_v2" AND DATA_TYPE=<TYPE>
			ops.add( ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					 .withSelection(orgWhere, orgWhereParams)
					 .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				     .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailAddress)
				     .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
				     .build());
			
		} else if( svMod == 3) {
			//DELETE FROM DATA WHERE RAW_CONTACT_ID=<ID> AND MIMETYPE="vnd.android.cursor.item/email_v2" AND DATA_TYPE=<TYPE>
			ops.add( ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)		
					   .withSelection(orgWhere, orgWhereParams)
					   .build());
		}
	}
	
	/**
	 * Same decision rules as addEmail, applied to phone rows of one Phone type. Numbers are
	 * compared as exact text, so "12 34" against a stored "1234" queues an update.
	 */
	public void addPhone(int id, String phone, int type) {
		// A new contact with no number of this type gets no row.
		if( id == 0 && ( phone== null || phone.equals("")))
			return;
		int svMod = 1; //1=Insert 2=Update 3=Delete		
		String[] selection =new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};

		String orgWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
				ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ? ";
		// Each phone type is its own slot, so home and mobile numbers never overwrite each other.
		String[] orgWhereParams = new String[]{id+"", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ""+type};
		
		if( id > 0) {
			Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, selection, orgWhere, orgWhereParams, null);
			// A stored row of this type makes the default an update, decided from its first row.
			if( cur != null && cur.getCount() > 0 ) {
				svMod = 2;
				if( cur.moveToFirst()) {
					if( phone != null && !phone.equals("")) {
						String curNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						if( curNumber == null ) curNumber = "";
						// Same number as stored: return with nothing queued.
						if( curNumber.equals(phone)) {
							cur.close();
							return;
						}
					} else {
						// An emptied number deletes the stored row.
						svMod = 3;
					}
				}
			} else if( cur == null || cur.getCount() == 0 ) {
				// No stored row and no new number: nothing to do.
				if( phone == null || phone.equals("") ) {
					if( cur != null ) cur.close();
					return;
				} else {
					svMod=1;
				}
			}
			if( cur != null ) cur.close();
		}
		if( svMod == 1 ) { 
			if( id > 0 ) {
				// Existing contact: the real raw contact id is written.
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
					     .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
					     .build());
			} else {
				// New contact: the raw contact id comes from the result at batch index id, which
				// is 0 from createContact.
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
					     .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
					     .build());
			}
		} else if( svMod == 2 ) {
			
			// The update's selection matches by raw contact, mimetype and type, so every row of
			// that type receives the new number.
			ops.add( ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					 .withSelection(orgWhere, orgWhereParams)
					 .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				     .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
				     .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
				     .build());
			
		} else if( svMod == 3) {
			
			// Deletes all phone rows of this type for the raw contact.
			ops.add( ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)		
					   .withSelection(orgWhere, orgWhereParams)
					   .build());
		}
	}
	
	/**
	 * Compares all six postal parts with the first stored row of this type. Any difference queues
	 * an update that rewrites every part. An all-empty incoming address on an existing row queues
	 * a delete.
	 */
	public void addAddress(int id, String address, int type, int op) {
		// An empty encoded string or a non-positive type returns at once; address must not be null
		// because equals is called on it.
		if( address.equals("") || type <=0)
			return;
		int svMod = 1; //1=Insert 2=Update 3=Delete		
		String[] selection =new String[]{	ContactsContract.CommonDataKinds.StructuredPostal.STREET,
											ContactsContract.CommonDataKinds.StructuredPostal.REGION,
											ContactsContract.CommonDataKinds.StructuredPostal.CITY, 
											ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, 
											ContactsContract.CommonDataKinds.StructuredPostal.POBOX, 
											ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE 
										};

		// Phone.TYPE and StructuredPostal.TYPE both name the data2 column, so this filters postal
		// rows by their postal type.
		String orgWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
		ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ? ";
		String[] orgWhereParams = new String[]{""+id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, ""+type};
		
		// Every SR_ key must appear in address, as in the constructor's template; Hashtable.get
		// returns null for a missing key, and the equals calls below need a value.
		Hashtable<String, String> addr = parseAddress(address);
		String eventStreet	= addr.get(SR_STREET);
		String eventRegion 	= addr.get(SR_STATE);
		String eventCity	= addr.get(SR_CITY);
		String eventCountry = addr.get(SR_COUNTRY);
		String eventPobox	= addr.get(SR_POBOX);
		String eventPostCode= addr.get(SR_ZIPCODE);
		
		// A new contact with every part empty gets no postal row.
		if( id == 0 && ( eventStreet.equals("") && eventRegion.equals("") && eventCity.equals("") && eventCountry.equals("") && eventPobox.equals("") && eventPostCode.equals("")))
			return;
		
		if( id > 0) {
			Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, selection, orgWhere, orgWhereParams, null);
			if( cur != null && cur.getCount() > 0 ) {
				svMod = 2;
				if( cur.moveToFirst()) {
					// All parts empty against an existing row: delete it.
					if(eventStreet.equals("") && eventRegion.equals("") && eventCity.equals("") && eventCountry.equals("") && eventPobox.equals("") && eventPostCode.equals("") ) {
						svMod = 3;
					} else {
						
						int indexStreet 	= cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
						int indexRegion 	= cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
						int indexCity 		= cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
						int indexCountry 	= cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
						int indexPobox 		= cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
						int indexPostCode 	= cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
						
						String curStreet 	= cur.getString(indexStreet);
						String curRegion 	= cur.getString(indexRegion);
						String curCity 		= cur.getString(indexCity);
						String curCountry 	= cur.getString(indexCountry);
						String curPobox 	= cur.getString(indexPobox);
						String curPostCode 	= cur.getString(indexPostCode);
						// Stored nulls become empty strings so they compare equal to empty
						// incoming parts.
						if( curStreet 	== null ) curStreet = "";
						if( curRegion 	== null ) curRegion = "";
						if( curCity 	== null ) curCity = "";
						if( curCountry 	== null ) curCountry = "";
						if( curPobox 	== null ) curPobox = "";
						if( curPostCode == null ) curPostCode = "";
						
						// All six parts equal the stored row: nothing is queued.
						if (eventStreet.equals(curStreet)&&
							eventRegion.equals(curRegion)&&
							eventCity.equals(curCity)&&
							eventCountry.equals(curCountry)&&
							eventPobox.equals(curPobox)&&
							eventPostCode.equals(curPostCode)	)
						{
							cur.close();
							return;
						}
					}
				}
			} else if( cur == null || cur.getCount() == 0 ) {
				// No stored row and nothing to write: return.
				if( eventStreet.equals("") && eventRegion.equals("") && eventCity.equals("") && eventCountry.equals("") && eventPobox.equals("") && eventPostCode.equals("") ) {
					if( cur != null ) cur.close();
					return;
				} else {
					svMod=1;
				}
			}
			if( cur != null ) cur.close();
		}
		
		// Empty parts become null so the provider stores NULL instead of empty text; this runs
		// only after the comparisons above, which rely on empty strings.
		if (eventStreet 	== null || eventStreet.equals("")) eventStreet=null;
		if (eventRegion 	== null || eventRegion.equals("")) eventRegion=null;
		if (eventCity 		== null || eventCity.equals("")) eventCity=null;
		if (eventCountry 	== null || eventCountry.equals("")) eventCountry=null;
		if (eventPobox 		== null || eventPobox.equals("")) eventPobox=null;
		if (eventPostCode 	== null || eventPostCode.equals("")) eventPostCode=null;

		if( svMod == 1 ) { 
			if( id > 0 ) {
				// Existing contact: writes all parts plus the postal type under the real raw
				// contact id.
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, eventStreet)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, eventRegion)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, eventCity)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, eventCountry)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, eventPobox)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, eventPostCode)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)
					     .build());
			} else {
				// New contact: the raw contact id is resolved from the result at batch index id.
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, eventStreet)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, eventRegion)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, eventCity)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, eventCountry)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, eventPobox)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, eventPostCode)
					     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)
					     .build());
			}
		} else if( svMod == 2 ) {
			
			// Every part is written, so a part cleared in the model becomes NULL in the stored
			// row.
			ops.add( ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					 .withSelection(orgWhere, orgWhereParams)
					 .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
				     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, eventStreet)
				     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, eventRegion)
				     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, eventCity)
				     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, eventCountry)
				     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, eventPobox)
				     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, eventPostCode)
				     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)
				     .build());
			
		} else if( svMod == 3) {
			
			// Removes all postal rows of this type for the raw contact.
			ops.add( ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)		
					   .withSelection(orgWhere, orgWhereParams)
					   .build());
		}
	}
	
	/**
	 * Note rows are matched only by raw contact and mimetype, with no type, so a contact has a
	 * single note slot.
	 */
	public void addNote(int id, String notes) {
		// A new contact with no note gets no row.
		if( id == 0 && ( notes == null || notes.equals("")))
			return;
		int svMod = 1; //1=Insert 2=Update 3=Delete		
		String[] selection =new String[]{ContactsContract.CommonDataKinds.Note.NOTE};

		String orgWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
				ContactsContract.Data.MIMETYPE + " = ?";
		String[] orgWhereParams = new String[]{id+"", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
		
		if( id > 0) {
			Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, selection, orgWhere, orgWhereParams, null);
			if( cur != null && cur.getCount() > 0 ) {
				svMod = 2;
				if( cur.moveToFirst()) {
					if( notes != null && !notes.equals("")) {
						int indexNOTE = cur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);
						String curNotes = cur.getString(indexNOTE);
						// A stored null never equals a nonempty note, so it is replaced.
						if(curNotes != null && curNotes.equals(notes)) {
							cur.close();
							return;
						}
					} else {
						// An emptied note deletes the stored note rows.
						svMod = 3;
					}
				}
			}else if( cur == null || cur.getCount() == 0 ) {
				// No stored note and none to write: return.
				if( notes == null || notes.equals("") ) {
					if( cur != null ) cur.close();
					return;
				} else {
					svMod=1;
				}
			}
			if( cur != null) cur.close();
		}
		if( svMod == 1 ) { 
			if( id > 0 ) {
				// Existing contact: inserts with the real raw contact id.
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.Note.NOTE, notes)
					     .build());
			} else {
				// New contact: the raw contact id comes from the result at batch index id.
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.Note.NOTE, notes)
					     .build());
			}
		} else if( svMod == 2 ) {
			
			// Replaces the text of every note row for this raw contact.
			ops.add( ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					 .withSelection(orgWhere, orgWhereParams)
					 .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				     .withValue(ContactsContract.CommonDataKinds.Note.NOTE, notes)
				     .build());
			
		} else if( svMod == 3) {
			
			ops.add( ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)		
					   .withSelection(orgWhere, orgWhereParams)
					   .build());
		}
	}
	
	/**
	 * Company and job title share one Organization row, so the row is kept while either is
	 * nonempty. Example: stored "Co"/"" and incoming "Co"/null compare equal after null becomes
	 * "", and nothing is queued. Only updateContact calls this; createContact inserts the row
	 * itself.
	 */
	public void addCompanyInfo(int id, String company, String jobtitle) {
		// A new contact with neither value needs no row.
		if( id == 0 && (( company == null || company.equals("")) && (      jobtitle == null || jobtitle.equals(""))))
			return;
		int svMod = 1; //1=Insert 2=Update 3=Delete		
		String[] selection =new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY,ContactsContract.CommonDataKinds.Organization.TITLE};

		String orgWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
		ContactsContract.Data.MIMETYPE + " = ?";
		String[] orgWhereParams = new String[]{""+id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
		
		if( id > 0) {
			
			Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, selection, orgWhere, orgWhereParams, null);
			if( cur != null && cur.getCount() > 0 ) {
				svMod=2;
				if( cur.moveToFirst()) {
					// At least one incoming value is set, so compare both against the first stored
					// row.
					if(( company != null && !company.equals("")) || (  jobtitle != null && !jobtitle.equals("") )) {
						int indexCompany 	= cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
						int indexTitle 		= cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
						String curCompany = cur.getString(indexCompany);
						String curJobTitle = cur.getString(indexTitle);
						
						// Nulls are compared as empty here only; the operations below write the
						// original values, including null.
						String entryCompany = company == null ? "" : company;
						String entryJobTitle = jobtitle == null ? "" : jobtitle;
						if( curCompany == null ) curCompany = "";
						if( curJobTitle == null ) curJobTitle = "";
						if( entryCompany.equals(curCompany) && entryJobTitle.equals(curJobTitle)){
							cur.close();
							return;
						}
					} else {
						// Both values empty: delete the Organization row.
						svMod = 3;
					}
				}
			} else if( cur == null || cur.getCount() == 0 ) {
				// No stored row and nothing to write: return.
				if(( company == null || company.equals("")) && (  jobtitle == null || jobtitle.equals("") )) {
					if( cur != null ) cur.close();
					return;
				} else {
					svMod=1;
				}
			}
			if( cur != null) cur.close();
		}
		
		if( svMod == 1 ) { 
			if( id > 0 ) {
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
					     .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobtitle)
					     .build());
			} else {
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
					     .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobtitle)
					     .build());
			}
		} else if( svMod == 2 ) {
			
			// Updates every Organization row of this raw contact with the incoming pair.
			ops.add( ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					 .withSelection(orgWhere, orgWhereParams)
					 .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				     .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
				     .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobtitle)
				     .build());
			
		} else if( svMod == 3) {
			
			ops.add( ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)		
					   .withSelection(orgWhere, orgWhereParams)
					   .build());
		}
	}
	
	/**
	 * Website rows are matched by mimetype only, so the first stored URL is compared and an update
	 * rewrites every website row of the contact.
	 */
	public void addWebsite(int id, String website) {
		if( id == 0 && (website == null || website.equals("")))
			return;
		int svMod = 1; //1=Insert 2=Update 3=Delete		
		String[] selection =new String[]{ContactsContract.CommonDataKinds.Website.URL};

		String orgWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
		ContactsContract.Data.MIMETYPE + " = ?";
		String[] orgWhereParams = new String[]{""+id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
		if( id > 0) {
			Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, selection, orgWhere, orgWhereParams, null);
			if( cur != null && cur.getCount() > 0 ) {
				svMod = 2;
				if( cur.moveToFirst()) {
					if ( website != null && !website.equals("")) {
						int indexWebsite 	= cur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL);
						String curWebsite = cur.getString(indexWebsite);
						// A stored null never matches a nonempty URL, so it is replaced.
						if(curWebsite != null && curWebsite.equals(website)) {
							if( cur != null) cur.close();
							return;
						}
					} else {
						// An empty URL removes the stored website rows.
						svMod = 3;
					}
				}
			} else if( cur == null || cur.getCount() == 0 ) {
				// No stored URL and none to write: return.
				if(website == null || website.equals("")) {
					if( cur != null ) cur.close();
					return;
				} else {
					svMod=1;
				}
			}
			if( cur != null ) cur.close();
		}
		
		if( svMod == 1 ) { 
			if( id > 0 ) {
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.Website.URL, website)
					     .build());
			} else {
				ops.add( ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					     .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, id)
					     .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					     .withValue(ContactsContract.CommonDataKinds.Website.URL, website)
					     .build());
			}
		} else if( svMod == 2 ) {
			
			ops.add( ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					 .withSelection(orgWhere, orgWhereParams)
					 .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
				     .withValue(ContactsContract.CommonDataKinds.Website.URL, website)
				     .build());
			
		} else if( svMod == 3) {
			
			ops.add( ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)		
					   .withSelection(orgWhere, orgWhereParams)
					   .build());
		}
	}
	/**
	 * Builds and applies a batch for a raw contact that does not exist yet, then reads back its
	 * ids and version by name. Returns false when any step throws.
	 */
	public boolean createContact(Context cnt) {
		// A new batch replaces any earlier one.
		ops = new ArrayList<ContentProviderOperation>();
		// Operation 0 creates the raw contact with null account type and name; every later insert
		// refers back to its result.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		// 0 serves both as the back-reference index and as the "new contact" id the add helpers
		// recognise.
		int rawContactInsertIndex = 0;
		// Example: fname "Ann", mname null, lname "Lee" gives "Ann Lee"; an empty mname instead of
		// null gives "Ann  Lee" with two spaces.
		String displayName = (fname==null?"":fname+" ")+(mname==null?"":mname+" ")+(lname==null?"":lname);
		// Name row; its prefix, given, middle, family and suffix columns are what the lookups by
		// name match against later.
		ops.add(ContentProviderOperation.newInsert(
				  ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
				  .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				  .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, title)
				  .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,displayName)
				  .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,lname)
				  .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,fname)
				  .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,mname)
				  .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix)
				  .build());
		// The Organization row is inserted even when company and job title are both empty, unlike
		// the rows the add helpers guard.
		ops.add(ContentProviderOperation.newInsert(
				  ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
				  .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				  .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
				  .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
				  .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobtitle)
				  .build());
		
		// email1 fills the home slot, email2 the work slot and email3 the other slot; empty ones
		// add nothing.
		addEmail(rawContactInsertIndex, email1, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
		addEmail(rawContactInsertIndex, email2, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
		addEmail(rawContactInsertIndex, email3, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
		
		//phone number in addPhone matches its type value in android Phone class
		addPhone(rawContactInsertIndex, homephone, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);	
		// Each phone field maps to one Phone type; the same mapping is used in updateContact so
		// both paths compare the same slots.
		addPhone(rawContactInsertIndex, mobile, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		addPhone(rawContactInsertIndex, workphone, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		addPhone(rawContactInsertIndex, otherphone, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
		addPhone(rawContactInsertIndex, workfax, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
		addPhone(rawContactInsertIndex, homefax, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
		addPhone(rawContactInsertIndex, pager, ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
		addPhone(rawContactInsertIndex, assistant, ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT);
		addPhone(rawContactInsertIndex, companyphone, ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN);
		addPhone(rawContactInsertIndex, isdn, ContactsContract.CommonDataKinds.Phone.TYPE_ISDN);
		addPhone(rawContactInsertIndex, primaryno, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
		addPhone(rawContactInsertIndex, workmobile, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
		// The address strings must be in the encoded key=value form; all-empty addresses are
		// skipped.
		addAddress( rawContactInsertIndex, homeaddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,1);
		addAddress( rawContactInsertIndex, officeaddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,1);
		addAddress( rawContactInsertIndex, otheraddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER,1);
		// Website and note are single-slot kinds, matched without a type.
		addWebsite(rawContactInsertIndex, website);	
		addNote(rawContactInsertIndex, notes);
		
		
		try	{
			long initialtime = System.currentTimeMillis();		
			// At this point ops holds at least the three inserts above.
			if( ops.size() > 0 ) {
				// Applies the whole batch; a failure ends in the catch below with a false result.
				ContentProviderResult[] res = cnt.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				if( res != null && res.length > 0 ) {
					int version=0;
					// VERSION is a RawContacts column read through the Data view, alongside the
					// two ids.
					String[] selection =new String[]{ContactsContract.Data.CONTACT_ID ,ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.RawContacts.VERSION};
					// Each name part is matched exactly when set, or as NULL-or-empty when not.
					// Example: title "" and fname "O'Neil" give "(prefix is NULL OR prefix='')"
					// and "given = 'O''Neil'", since sqlEscapeString quotes the value and doubles
					// inner quotes.
					String whereStr=ContactsContract.Data.MIMETYPE + " = '"+ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE+"'" +
									" AND ("+ContactsContract.CommonDataKinds.StructuredName.PREFIX				+(title 	!= null&&!title		.equals("")?" = "+DatabaseUtils.sqlEscapeString(title)		+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.PREFIX				+"='')")+
									" AND ("+ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME			+(fname 	!= null&&!fname		.equals("")?" = "+DatabaseUtils.sqlEscapeString(fname)		+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME			+"='')")+
									" AND ("+ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME		+(mname 	!= null&&!mname		.equals("")?" = "+DatabaseUtils.sqlEscapeString(mname)		+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME			+"='')")+
									" AND ("+ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME		+(lname 	!= null&&!lname		.equals("")?" = "+DatabaseUtils.sqlEscapeString(lname)		+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME			+"='')")+
		   							   	" AND ("+ContactsContract.CommonDataKinds.StructuredName.SUFFIX				+(suffix 	!= null&&!suffix	.equals("")?" = "+DatabaseUtils.sqlEscapeString(suffix)		+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.SUFFIX				+"='')");

					Log.v("Query: processContact", whereStr);
					// Uses the cr field rather than cnt's resolver, so cr must already be set, as
					// processContact does.
					Cursor updatedCur = cr.query(ContactsContract.Data.CONTENT_URI, selection, whereStr, null, null);
					
					// Only the first matching row is read; the version stays 0 if nothing matched.
					if( updatedCur != null && updatedCur.moveToFirst() && updatedCur.getCount() > 0 ) {
					
						version = updatedCur.getInt(updatedCur.getColumnIndex(ContactsContract.RawContacts.VERSION));
					}
					
					ContactModel contactM = new ContactModel();
					// Ids are read as strings from the row that was current for the version.
					contactM.contactId    		= updatedCur.getString(updatedCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					contactM.rawContactId 		= updatedCur.getString(updatedCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
					updatedCur.close();
					contactM.prefix 			= title;
					contactM.givenName 			= fname;
					contactM.middleName 		= mname;
					contactM.familyName 		= lname;
					contactM.suffix 			= suffix;
					// Parts are joined without separators, e.g. "Dr", "Ann", "Lee" give
					// "DrAnnLee".
					contactM.completeName		= (title==null?"":title)+(fname==null?"":fname)+(mname==null?"":mname)+(lname==null?"":lname)+(suffix==null?"":suffix);
					contactM.version			= version;
					contactM.outlookTag			= "o";
					// Removes any history entry for this model before the new one is queued, so
					// the history holds one entry per contact after the flush.
					HistoryDatabaseHandler.getInstance().deleteContactFromHistoryIfPresent(contactM);
					// Stored only when updateHistoryDatabase runs.
					toAddInHistoryArray.add(contactM);
				}
				// Elapsed time is measured in milliseconds.
				Log.v("time taken", "add contact in :"+((System.currentTimeMillis()-initialtime))+" sec");
			}
								
		} catch (Exception ex) {
			ex.printStackTrace();;
		
			// Any failure after the batch starts is reported only as false; operations already
			// applied stay applied.
			return false;
		}
		return true;
	}

	/**
	 * Brings the stored raw contact in line with the fields: each helper compares one kind of data
	 * and queues only what differs, then the contact is read back by name for the history. cur
	 * must hold a RAW_CONTACT_ID column and at least one row.
	 */
	public boolean updateContact(Context cnt, Cursor cur) {
		
		// Positions the cursor on its first row before the id is read from it.
		cur.moveToFirst();
		
		// A new batch, so no operations from an earlier contact carry over.
		ops = new ArrayList<ContentProviderOperation>();
	
		// If several raw contacts share the name, only the first row's raw contact is updated.
		int rawContactInsertIndex=cur.getInt(cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
		
		// Company and job title are diffed here, while createContact inserts them directly.
		addCompanyInfo(rawContactInsertIndex, company, jobtitle);
		
		// Same email slots as createContact; unchanged values queue nothing.
		addEmail(rawContactInsertIndex, email1, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
		addEmail(rawContactInsertIndex, email2, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
		addEmail(rawContactInsertIndex, email3, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
		
		addPhone(rawContactInsertIndex, homephone, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);	
		addPhone(rawContactInsertIndex, mobile, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		addPhone(rawContactInsertIndex, workphone, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		addPhone(rawContactInsertIndex, otherphone, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
		addPhone(rawContactInsertIndex, workfax, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
		addPhone(rawContactInsertIndex, homefax, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
		addPhone(rawContactInsertIndex, pager, ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
		addPhone(rawContactInsertIndex, assistant, ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT);
		addPhone(rawContactInsertIndex, companyphone, ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN);
		addPhone(rawContactInsertIndex, isdn, ContactsContract.CommonDataKinds.Phone.TYPE_ISDN);
		addPhone(rawContactInsertIndex, primaryno, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
		addPhone(rawContactInsertIndex, workmobile, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
		
		// Same address slots as createContact, diffed against the stored postal rows.
		addAddress( rawContactInsertIndex, homeaddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,2);
		addAddress( rawContactInsertIndex, officeaddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,2);
		addAddress( rawContactInsertIndex, otheraddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER,2);
		
		addWebsite(rawContactInsertIndex, website);	
		
		// The note is the last kind compared before the batch is applied.
		addNote(rawContactInsertIndex, notes);
		
		long initialtime = System.currentTimeMillis();
		try	{
			// When nothing differed, applyBatch is skipped but the history entry below is still
			// refreshed.
			if( ops.size() > 0 )
				cnt.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			Log.v("time taken", "update contact in :"+((System.currentTimeMillis()-initialtime))+" sec");
			// The version stays 0 unless the lookup below finds a row.
			int version=0;
			String[] selection =new String[]{ContactsContract.Data.CONTACT_ID ,ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.RawContacts.VERSION};
			// Same name-matching clause as createContact, built from the same fields, so it finds
			// the contact processContact matched.
			String whereStr=ContactsContract.Data.MIMETYPE + " = '"+ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE+"'" +
							" AND ("+ContactsContract.CommonDataKinds.StructuredName.PREFIX				+(title 	!= null&&!title		.equals("")?" = "+DatabaseUtils.sqlEscapeString(title)		+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.PREFIX				+"='')")+
							" AND ("+ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME			+(fname 	!= null&&!fname		.equals("")?" = "+DatabaseUtils.sqlEscapeString(fname)+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME+"='')")+
							" AND ("+ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME		+(mname 	!= null&&!mname		.equals("")?" = "+DatabaseUtils.sqlEscapeString(mname)+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME+"='')")+
								   	" AND ("+ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME	+(lname 	!= null&&!lname		.equals("")?" = "+DatabaseUtils.sqlEscapeString(lname)+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME+"='')")+
	   							   	" AND ("+ContactsContract.CommonDataKinds.StructuredName.SUFFIX			+(suffix 	!= null&&!suffix	.equals("")?" = "+DatabaseUtils.sqlEscapeString(suffix)+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.SUFFIX+"='')");

			Log.v("Query: processContact", whereStr);
			
			// The result decides the ids and version recorded for the history.
			Cursor updatedCur = cr.query(ContactsContract.Data.CONTENT_URI, selection, whereStr, null, null);
		
			if( updatedCur != null && updatedCur.moveToFirst() && updatedCur.getCount() > 0 ) {
			
				version = updatedCur.getInt(updatedCur.getColumnIndex(ContactsContract.RawContacts.VERSION));
			}
			
			ContactModel contactM = new ContactModel();
			// Ids come from the first matching row.
			contactM.rawContactId 		= updatedCur.getString(updatedCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
			contactM.contactId    		= updatedCur.getString(updatedCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
			updatedCur.close();
			
			
			contactM.prefix 		= title;
			contactM.givenName 		= fname;
			contactM.middleName 	= mname;
			contactM.familyName 	= lname;
			contactM.suffix 		= suffix;
			// Parts are joined without separators, as in createContact.
			contactM.completeName	= (title==null?"":title)+(fname==null?"":fname)+(mname==null?"":mname)+(lname==null?"":lname)+(suffix==null?"":suffix);
			contactM.version		= version;
			contactM.outlookTag		= "o";
			try
			{
				// The old history entry is removed by raw contact id before the refreshed model is
				// queued.
				HistoryDatabaseHandler.getInstance().deleteContactFromHistoryWithRawId(contactM.rawContactId);
				toAddInHistoryArray.add(contactM);
				Log.v("time taken", "update contact in :"+((System.currentTimeMillis()-initialtime))+" sec");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failing history call makes the whole update report false, even though the
				// batch was applied.
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();;
			return false;
		}
		return true;
	}
	
	/**
	 * Splits the encoded address into key/value pairs. Example: "ci=A::sr=::z=7" gives ci to "A",
	 * sr to "" and z to "7". "sr=" splits to just "sr" because String.split drops trailing empty
	 * strings, and "k=a=b" keeps only "a".
	 */
	public Hashtable<String, String>  parseAddress(String address) {
		Hashtable<String, String> addr = new Hashtable<String, String>();
		String[] parts = address.split("::");
		for(int i=0;i<parts.length;i++) {
			String[] tmp = parts[i].split("=");
			// A segment without a value maps its key to the empty string, so keys written like
			// "p=" still appear in the table.
			if (tmp.length > 1)
				addr.put(tmp[0], ""+tmp[1]);	
			else
				addr.put(tmp[0], "");	
		}
		return addr;
	}
	
	/**
	 * Writes all queued additions before the deletions, then empties both queues so the next run
	 * starts fresh.
	 */
	public void updateHistoryDatabase()
	{
		HistoryDatabaseHandler.getInstance().bulkAddInHistoryContactsTable(toAddInHistoryArray);
		HistoryDatabaseHandler.getInstance().bulkDeleteFromHistoryContactsTable(toDeleteFromHistoryArray);
		toAddInHistoryArray.clear();
		toDeleteFromHistoryArray.clear();
		
	}
	
	/**
	 * For each model, finds every stored name row matching all name parts and deletes those raw
	 * contacts in one call. Example: matches with raw ids 12 and 15 build "_id=? OR _id=?" with
	 * arguments "12" and "15".
	 */
	public void processDeletedContacts(Context cnt, ArrayList<ContactModel> contacts) {
		cr = cnt.getContentResolver();
		String where 		= "";
		int i				= 0;
		String whereArgus	= "";
		String[] selection 	= {ContactsContract.Data._ID,ContactsContract.Data.RAW_CONTACT_ID};
		
		for( ContactModel contact : contacts ) {
			// Overwrites the contact fields with this model's values, which the name clause below
			// reads.
			populateContactParser(contact);
			// Same NULL-or-empty rule per name part as processContact, so a model deletes exactly
			// the contacts it would have matched.
			String whereStr=""+ContactsContract.Data.MIMETYPE + " = '"+ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE+"'" +
			  " AND ("+ContactsContract.CommonDataKinds.StructuredName.PREFIX+(title != null	&&!title	.equals("")?" = "+DatabaseUtils.sqlEscapeString(title)	+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.PREFIX		+"='')")+
			  " AND ("+ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME+(fname != null	&&!fname	.equals("")?" = "+DatabaseUtils.sqlEscapeString(fname)	+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME	+"='')")+
			  " AND ("+ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME+(mname != null	&&!mname	.equals("")?" = "+DatabaseUtils.sqlEscapeString(mname)	+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME	+"='')")+
			  " AND ("+ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME+(lname != null	&&!lname	.equals("")?" = "+DatabaseUtils.sqlEscapeString(lname)	+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME	+"='')")+
		      " AND ("+ContactsContract.CommonDataKinds.StructuredName.SUFFIX+(suffix != null	&&!suffix	.equals("")?" = "+DatabaseUtils.sqlEscapeString(suffix)	+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.SUFFIX		+"='')");
			
			Log.v("Query: processDeletedContact", whereStr);
			
			Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, selection, whereStr, null, null);
			
			if(cur != null) {
				// Models with no stored match add nothing to the delete.
				if(cur.getCount() > 0) {
					cur.moveToFirst();
					do {
						// i counts rows across all models, so " OR " goes only between terms.
						if( i != 0 ) 
							where 		+= " OR ";
							
						where 		+= ContactsContract.RawContacts._ID+"=?";
						String rawId 	= cur.getString(cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
						// The trailing comma is dropped when the list is split below.
						whereArgus 	+= rawId+",";		
						i++;
						// The model is queued once per matching row, so a name with two raw
						// contacts is queued twice.
						toDeleteFromHistoryArray.add(contact);
			
					} while( cur.moveToNext());
				}
				cur.close();
			}
		}
		
		try {
			// An empty where means no contact matched, and no delete is issued.
			if( !where.equals("")) {
				
				// Placeholders and arguments line up because each matched row added one of each.
				String[] whereArguments = whereArgus.split(",");
				// The counter grows by the number of raw ids before the delete runs.
				ApplicationSession.ContactsDeleted += whereArguments.length;
				// One delete on RawContacts removes all matched raw contacts.
				cr.delete(ContactsContract.RawContacts.CONTENT_URI, where, whereArguments);
			}
		}
		catch( Exception ex) {
			// Errors are printed and not rethrown; the models stay in the history delete queue.
			ex.printStackTrace();
		}
	}
	/**
	 * Chooses between creating and updating by matching the model's name parts against stored name
	 * rows, and counts successes in ApplicationSession.
	 */
	public void processContact(Context cnt, ContactModel contact) {

			// Fields must be set before the where clause is built from them.
			populateContactParser(contact);
			
			// Sets cr for the add helpers and the post-write lookups.
			cr = cnt.getContentResolver();
			
			String[] selection 	= {ContactsContract.Data._ID,ContactsContract.Data.RAW_CONTACT_ID,ContactsContract.Data.CONTACT_ID,ContactsContract.RawContacts.VERSION};
			// Each set name part must match exactly; an unset part matches NULL or empty, so "Ann
			// Lee" and "Dr Ann Lee" are different contacts.
			String whereStr		=ContactsContract.Data.MIMETYPE + " = '"+ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE+"'" +
								" AND ("+ContactsContract.CommonDataKinds.StructuredName.PREFIX				+(title 	!= null&&!title		.equals("")?" = "+DatabaseUtils.sqlEscapeString(title)		+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.PREFIX				+"='')")+
								" AND ("+ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME			+(fname 	!= null&&!fname		.equals("")?" = "+DatabaseUtils.sqlEscapeString(fname)		+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME			+"='')")+
								" AND ("+ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME		+(mname 	!= null&&!mname		.equals("")?" = "+DatabaseUtils.sqlEscapeString(mname)		+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME			+"='')")+
								" AND ("+ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME		+(lname 	!= null&&!lname		.equals("")?" = "+DatabaseUtils.sqlEscapeString(lname)		+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME			+"='')")+
		   							   	" AND ("+ContactsContract.CommonDataKinds.StructuredName.SUFFIX				+(suffix 	!= null&&!suffix	.equals("")?" = "+DatabaseUtils.sqlEscapeString(suffix)		+")":" is NULL OR "+ContactsContract.CommonDataKinds.StructuredName.SUFFIX				+"='')");

			Log.v("Query: processContact", whereStr);
			
			// The projection includes VERSION and both ids; updateContact reads only
			// RAW_CONTACT_ID from this cursor.
			Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, selection, whereStr, null, null);
			if( cur != null ) {
				if(cur.getCount() > 0 ) {
					// Under PRIORITY_ANDROID an existing contact is left as stored; new contacts
					// are still created.
					if (BlueSync1Activity.priority != Constants.PRIORITY_ANDROID) {
						cur.moveToFirst();
						if( updateContact(cnt, cur) ) {
							ApplicationSession.ContactsUpdated++;
						}
					}
				} else {
					// No stored row matched the name, so the contact is created.
					if( createContact(cnt)) {
						ApplicationSession.ContactsAdded++;
					}
				}
			}
			cur.close();
	}
	
	/**
	 * Copies every contact field except the counters from the model, replacing what the previous
	 * contact left.
	 */
	private void populateContactParser(ContactModel contact)
	{
		title 		= contact.prefix;
		fname 		= contact.givenName;
		mname 		= contact.middleName;
		lname 		= contact.familyName;
		suffix 		= contact.suffix;
		company 	= contact.company;
		jobtitle 	= contact.jobtitle;
		email1 		= contact.email1;
		email2 		= contact.email2;
		email3 		= contact.email3;
		homephone 	= contact.homephone;
		mobile 		= contact.mobile;
		workphone 	= contact.workphone;
		workfax 	= contact.workfax;
		homefax 	= contact.homefax;
		pager 		= contact.pager;
		assistant 	= contact.assistant;
		companyphone= contact.companyphone;
		isdn 		= contact.isdn;
		primaryno 	= contact.primaryno;
		workmobile 	= contact.workmobile;
		otherphone 	= contact.otherphone;
		homeaddress = contact.homeaddress;
		officeaddress= contact.officeaddress;
		otheraddress= contact.otheraddress;
		website 	= contact.website;
		notes 		= contact.notes;
	}
}
