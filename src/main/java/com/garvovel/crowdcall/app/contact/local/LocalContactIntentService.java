/*
 * Adds one app-owned contact to the device address book on the IntentService worker thread: a
 * reserved name, number and custom label. onHandleIntent switches on an int command extra. The
 * insert command first reads the stored raw contact id from the application's state manager and
 * runs the batch insert only when no id is stored. It then saves the new id and the reserved
 * number.
 */
package com.garvovel.crowdcall.app.contact.local;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.garvovel.crowdcall.app.MainApplication;
import com.garvovel.crowdcall.app.R;
import com.garvovel.crowdcall.app.core.Constant;

import java.util.ArrayList;

public class LocalContactIntentService extends IntentService {

  public static final String SERVICE_RECEIVER = "receiver";
  /**
   * Key of the int extra that onHandleIntent switches on; a missing extra yields ACTION_UNKNOWN,
   * which falls to the default branch and does nothing.
   */
  public static final String SERVICE_COMMAND = "command";
  private static final String TAG = "CrowdCall";
  private MainApplication application;

  public LocalContactIntentService() {
    super("LocalContactIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    application = (MainApplication) this.getApplication();

    int command = intent.getIntExtra(SERVICE_COMMAND, Constant.IntentService.ACTION_UNKNOWN);
    switch (command) {
      // add the reserved local contact
      case Constant.IntentService.CONTACT_INSERT_CROWDCALL_RESERVED_CONTACT:
        try {
          // The reserved number is saved only on true, which covers both a new insert and an
          // already stored id; any exception is only logged.
          boolean succeed = insertCrowdCallReservedPhoneNumber(getString(R.string.reserved_contact_name),
                  Constant.Settings.Contact.CrowdCallReserved.CONTACT_NUMBER);
          if (succeed) {
            application.getStateManager().setCrowdCallReservedPhoneNumber(Constant.Settings.Contact.CrowdCallReserved.CONTACT_NUMBER);
          }
        } catch (Exception e) {
          Log.e(TAG, getClass().getSimpleName() + " Insert reserved CrowdCall contact to local address book failed. Exception is thrown. " + e.getMessage());
        }
        break;
      default:
        break;
    }
  }

  private boolean insertCrowdCallReservedPhoneNumber(String full_name, String phone_number) {
    boolean result = true;
    // A positive stored id means the contact was added before, so no insert runs and the method
    // still returns true; zero or a negative id leads to an insert.
    long rawContactID = application.getStateManager().getCrowdCallReservedPhoneNumberContactId();
    if (rawContactID > 0) {
      // Contact already exists; nothing to update.
    } else {
      try {
        Log.d(TAG, "CrowdCall reserved phone number contact does not exist yet, create one first");
        // since this is CrowdCall's "transient" reserved phone number, we never bother to check for existing contacts
        // Add contact to the user's address book
        rawContactID = addCrowdCallTransientContact(full_name, phone_number);
        // The id is saved only when positive, so after a failed insert a later intent tries again.
        if (rawContactID > 0) {
          application.getStateManager().setCrowdCallReservedPhoneNumberContactId(rawContactID);
        } else {
          result = false;
        }
      } catch (Exception e) {
        Log.e(TAG, "Insert socialDialreserved phone number contact in native contact book failed.");
        result = false;
      }
    }
    return result;
  }

  /**
   * This method populates an ops list and applies it to the given resolver.
   */
  private long addCrowdCallTransientContact(String full_name, String phone_number) {
    // The batch holds three inserts: the raw contact under the app's account type and name, then a
    // name row and a phone row.
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    // This is index 0, the position of the raw contact insert; the data rows back-reference it so
    // the provider fills in the id created by that first insert.
    int rawContactInsertIndex = ops.size();
    ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, getString(R.string.ACCOUNT_TYPE))
            .withValue(RawContacts.ACCOUNT_NAME, getString(R.string.ACCOUNT_NAME))
            .build());
    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
            .withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            .withValue(StructuredName.DISPLAY_NAME, full_name)
            .build());
    // TYPE_CUSTOM together with LABEL shows the number under the reserved_contact_label string
    // instead of a built-in phone type.
    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone_number)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, getString(R.string.reserved_contact_label))
            .build());

    Uri newContactUri = null;
    try {
      // applyBatch returns results in operation order, so res[0] is the URI of the new raw contact
      // row, not of a data row.
      ContentProviderResult[] res = getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
      if (res != null && res[0] != null) {
        newContactUri = res[0].uri;
        Log.d(TAG, "URI added for CrowdCall special contact:" + newContactUri);
      } else {
        Log.e(TAG, "CrowdCall special contact not added.");
      }
    } catch (RemoteException e) {
      Log.e(TAG, "Error (1) adding contact. " + e.getMessage());
      newContactUri = null;
    } catch (OperationApplicationException e) {
      Log.e(TAG, "Error (2) adding contact. " + e.getMessage());
      newContactUri = null;
    } catch (SQLiteException e) {
      Log.e(TAG, "Error (3) adding contact. " + e.getMessage());
      newContactUri = null;
    }
    Log.d(TAG, "CrowdCall special contact added to system contacts. Uri: " + newContactUri);

    if (newContactUri == null) {
      Log.e(TAG, "Error creating CrowdCall special contact");
    }

    // parseId reads the last path segment of the raw contact URI, so .../raw_contacts/42 gives 42;
    // a null URI throws here, and the caller catches that and returns false.
    long rawContactID = ContentUris.parseId(newContactUri);
    Log.d(TAG, "CrowdCall special contact raw contact id saved. id: " + rawContactID);
    return rawContactID;
  }
}
