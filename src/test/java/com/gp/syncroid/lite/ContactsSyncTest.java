/*
 * End-to-end contact sync scenarios between the phone's contacts provider, filled through
 * PhoneData, and the desktop's contacts.db, seeded and read through Desktop. Each test connects,
 * runs one sync in a chosen direction with the contacts box ticked, then checks both stores. At
 * most thirty contacts cross in either direction, every field lands in the expected column or data
 * row, and the link and Bluetooth are off afterwards. The last test covers the history database,
 * which records the names of synced contacts.
 */
package com.gp.syncroid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.gp.syncroid.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    /**
     * The exact desktop row expected for the second full contact. Fields are joined by |, absent
     * phone kinds are written as null, and addresses are sr, ci, st, z, co and p parts joined by
     * ::. The ID column is removed before comparing.
     */
    private static final String FULL = "title=Dr|fname=Ann2|mname=M|lname=Lee|suffix=Jr|completeName=DrAnn2MLeeJr|company=Acme"
            + "|jobtitle=Engineer|email1=home2@example.com|email2=work2@example.com|email3=other2@example.com|homephone=555-0102"
            + "|mobile=555-0202|workphone=555-0302|otherphone=null|homefax=null|workfax=555-0402|pager=null|assistant=null"
            + "|companyphone=null|isdn=null|primaryno=null|workmobile=null"
            + "|homeaddress=sr=2 Home St::ci=Oslo::st=Oslo::z=0151::co=Norway::p=PB 1"
            + "|officeaddress=sr=2 Work St::ci=Oslo::st=Oslo::z=0152::co=Norway::p=PB 2"
            + "|otheraddress=sr=2 Other St::ci=Oslo::st=Oslo::z=0153::co=Norway::p=PB 3"
            + "|website=http://ann2.example.com|notes=note 2|lastModified=|flag=1|";

    @Test
    public void phoneContactsGoToTheDesktopWithEveryFieldThirtyAtMost() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            for (int n = 1; n <= 3; n++) PhoneData.fullContact(n);
            // Three full contacts plus twenty-eight plain ones make thirty-one, one over the
            // limit, so the count of 30 shows the cap.
            for (int n = 0; n < 28; n++) PhoneData.contact("Given" + (100 + n), "Family");
            User.open(device);
            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(User.connected(device));
            assertTrue(User.sync(device, R.id.main_RadioBtn_P2O, R.id.checkBox_contacts));
            // A null selection reads every row in ContactSyncTable.
            assertEquals(30, desktop.rows("contacts.db", "ContactSyncTable", null).size());
            // The ID is stripped with a regex because its value depends on insert order.
            assertEquals(FULL, desktop.rows("contacts.db", "ContactSyncTable", "fname = ?", "Ann2").get(0).replaceFirst("ID=\\d+\\|", ""));
            assertFalse(BlueSync1Activity.connected);
        }
    }

    @Test
    public void desktopContactsComeToThePhoneWithEveryFieldThirtyAtMost() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            // A phone contact whose name matches a desktop row, holding mobile 111, shows how an
            // existing contact is handled.
            long bob = PhoneData.contact("Bob", "Lee");
            PhoneData.data(bob, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "111", "data2", CommonDataKinds.Phone.TYPE_MOBILE);
            desktop.seed("contacts.db", "ContactSyncTable", "fname", "Ann", "lname", "Lee", "completeName", "AnnLee",
                    "company", "Acme", "jobtitle", "Engineer", "email1", "a@home", "email2", "a@work", "email3", "a@other",
                    "homephone", "201", "mobile", "202", "workphone", "203", "homeaddress", "sr=1 Home St::ci=Oslo::st=::z=0151::co=Norway::p=",
                    "officeaddress", "sr=1 Work St::ci=Bergen::st=::z=5003::co=Norway::p=", "otheraddress", "sr=::ci=Molde::st=::z=::co=::p=",
                    "website", "http://ann.example.com", "notes", "met at work", "flag", 1);
            desktop.seed("contacts.db", "ContactSyncTable", "fname", "Bob", "lname", "Lee", "completeName", "BobLee", "mobile", "999", "flag", 1);
            desktop.seed("contacts.db", "ContactSyncTable", "fname", "Cat", "lname", "Lee", "completeName", "CatLee", "flag", 1);
            // The three named rows plus Zed10 to Zed38 make 32 desktop rows, more than the thirty
            // the phone ends with.
            for (int n = 10; n < 39; n++) {
                desktop.seed("contacts.db", "ContactSyncTable", "fname", "Zed" + n, "lname", "Lee", "completeName", "Zed" + n + "Lee", "flag", 1);
            }
            User.open(device);
            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(User.connected(device));
            assertTrue(User.sync(device, R.id.main_RadioBtn_O2P, R.id.checkBox_contacts));

            assertEquals(30, PhoneData.count(ContactsContract.RawContacts.CONTENT_URI, null));
            assertEquals("a@home;a@work;a@other;", PhoneData.contactData("Ann", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1"));
            // Data rows are joined by ; in row order; email types 1, 2 and 3 are home, work and
            // other in ContactsContract.
            assertEquals("1;2;3;", PhoneData.contactData("Ann", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data2"));
            assertEquals("201;202;203;", PhoneData.contactData("Ann", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1"));
            // data4 is the street; the other address has an empty sr part and arrives with no
            // street, read as null.
            assertEquals("1 Home St;1 Work St;null;", PhoneData.contactData("Ann", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data4"));
            // data7 is the city, which is present for all three addresses.
            assertEquals("Oslo;Bergen;Molde;", PhoneData.contactData("Ann", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data7"));
            assertEquals("Acme;", PhoneData.contactData("Ann", CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1"));
            assertEquals("Engineer;", PhoneData.contactData("Ann", CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data4"));
            assertEquals("met at work;", PhoneData.contactData("Ann", CommonDataKinds.Note.CONTENT_ITEM_TYPE, "data1"));
            assertEquals("http://ann.example.com;", PhoneData.contactData("Ann", CommonDataKinds.Website.CONTENT_ITEM_TYPE, "data1"));
            // The desktop's 999 replaces the phone's 111 rather than sitting beside it.
            assertEquals("999;", PhoneData.contactData("Bob", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1"));
            // Exactly one data row has Bob as data2, the given name, so the matching contact was
            // updated rather than duplicated.
            assertEquals(1, PhoneData.count(ContactsContract.Data.CONTENT_URI, "data2 = ?", "Bob"));
        }
    }

    @Test
    public void theSummaryShowsBothSidesCountsThenTheLinkEnds() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            PhoneData.contact("Ann", "Lee");
            User.open(device);
            User.connectBluetooth(device);
            assertTrue(User.connected(device));
            assertTrue(User.sync(device, R.id.main_RadioBtn_P2O, R.id.checkBox_contacts));
            // The summary shows 0 / 1 for the single contact, and the desktop logs a sync_summary
            // message with nine zero counters.
            assertTrue(device.texts().contains("0 / 1"));
            assertTrue(device.texts().contains(User.context().getString(R.string.sync_with) + " " + Device.DESKTOP_NAME));
            assertTrue(desktop.output().contains("got sync_summary_0_0_0_0_0_0_0_0_0"));
            // After a Bluetooth sync the adapter is switched off again.
            assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
            User.click(device, R.id.okBtn);
            assertTrue(device.top() instanceof BlueSync1Activity);
            assertTrue(device.texts().contains(User.context().getString(R.string.full_version_sync_cycle_msg)));
            // Declining the full-version prompt leaves the main screen showing today's date in d
            // MMM yyyy form as the last sync, and None as the pairing.
            FirstRunTest.press(device, DialogInterface.BUTTON_NEGATIVE);
            String today = new SimpleDateFormat("d MMM yyyy").format(new Date());
            assertTrue(device.texts().contains(User.context().getString(R.string.last_sync) + " " + today));
            assertTrue(device.texts().contains(User.context().getString(R.string.paired_with) + " None"));
        }
    }

    @Test
    public void aContactAddedAfterTheHistoryIsWrittenToItOnTheNextSync() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            User.open(device);
            PhoneData.contact("Ann", "Lee");
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_contacts);
            // After the first sync the history holds the contact's complete name, the given and
            // family names joined with no space.
            assertEquals("AnnLee;", historyNames());
            PhoneData.contact("Zed", "Lee");
            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(User.connected(device));
            assertTrue(User.sync(device, R.id.main_RadioBtn_P2O, R.id.checkBox_contacts));
            // A contact added later is appended to the history by the next sync, after the earlier
            // one.
            assertEquals("AnnLee;ZedLee;", historyNames());
        }
    }

    private static String historyNames() {
        StringBuilder names = new StringBuilder();
        // Joins each history contact's completeName with ; so the whole history compares as one
        // string.
        for (ContactModel contact : HistoryDatabaseHandler.getInstance().getAllHistoryContactsN()) names.append(contact.completeName).append(';');
        return names.toString();
    }
}
