package com.garvovel.crowdcall.app.contact.local;

/*Holds a contact's display name and phone number*/
public class ContactInfo {
  /**
   * Both fields stay null until their setters are called. The setters do not validate or normalize
   * the values.
   */
  private String mDisplayName;
  private String mPhoneNumber;

  public ContactInfo() {
    // Nothing to do here
  }

  public void setDisplayName(String displayName) {
    mDisplayName = displayName;
  }

  public String getDisplayName() {
    return mDisplayName;
  }

  public void setPhoneNumber(String phoneNumber) {
    mPhoneNumber = phoneNumber;
  }

  public String getPhoneNumber() {
    return mPhoneNumber;
  }
}
