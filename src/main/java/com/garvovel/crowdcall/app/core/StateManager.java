/*
 * Wraps the app's default SharedPreferences with typed getters and setters for location reports,
 * settings, contact, purchase and call data. The constructor loads the preferences once from the
 * given Context. Each setter opens an editor, writes one key and calls commit(), which writes
 * synchronously before returning. Each getter supplies its own default when the key is absent, for
 * example -1 for coordinates, 0 for times and counts, and CALL_BACK for connect modes. Most key
 * names come from Constant, but the phone number, country code and name display format keys are
 * read from string resources through the stored Context, so that Context must still be usable when
 * those methods are called.
 */
package com.garvovel.crowdcall.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.garvovel.crowdcall.app.R;

public class StateManager {
	/**
	 * Used only to look up preference key names from string resources each time one of those
	 * methods runs.
	 */
	Context context;
	
	/**
	 * A single preferences object shared by every getter and setter. getDefaultSharedPreferences
	 * hands out this same instance, so outside readers see exactly the values written here.
	 */
	SharedPreferences pref;
	
	public StateManager(Context context) {
		this.context = context;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public SharedPreferences getDefaultSharedPreferences() {
		return pref;
	}
	
	public float getLastLocationLatitude() {
		
		// Returns -1 when no latitude has been stored yet; the longitude getter below uses the
		// same default.
		return pref.getFloat(Constant.State.Location.LastReport.KEY_LATITUDE, -1);
	}
	
	public void setLastLocationLatitude(float latitude)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putFloat(Constant.State.Location.LastReport.KEY_LATITUDE, latitude);
		prefEditor.commit();
	}
	
	
	public float getLastLocationLongitude() {
		
		return pref.getFloat(Constant.State.Location.LastReport.KEY_LONGITUDE, -1);
	}
	
	public void setLastLocationLongitude(float longitude)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putFloat(Constant.State.Location.LastReport.KEY_LONGITUDE, longitude);
		prefEditor.commit();
	}
	
	public long getLastLocationReportTime() {
		
		// 0 means no location report time has been stored.
		return pref.getLong(Constant.State.Location.LastReport.KEY_TIME, 0);
	}
	
	public void setLastLocationReportTime(long eporchTime)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putLong(Constant.State.Location.LastReport.KEY_TIME, eporchTime);
		prefEditor.commit();
	}
	
	public int getSettingMaxCalleeAllowed() {
		
		// Falls back to Constant's default of 20 when no limit has been saved.
		return pref.getInt(Constant.Settings.Callee.KEY_MAX_NUMBER_ALLOWED, Constant.Settings.Callee.DEFAULT_MAX_NUMBER_ALLOWED);
	}
	
	public void setSettingMaxCalleeAllowed(int max)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putInt(Constant.Settings.Callee.KEY_MAX_NUMBER_ALLOWED, max);
		prefEditor.commit();
	}
	
	
	public boolean isIntroDisplayed() {
		
		return pref.getBoolean(Constant.State.KEY_INTRO_DISPLAYED, false);
	}
	
	public void setIntroDisplayed(boolean displayed)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putBoolean(Constant.State.KEY_INTRO_DISPLAYED, displayed);
		prefEditor.commit();
	}
	
	public int getContactNameDisplayFormat() {
		
		// it is possible the format key has not been set!!
		String formatStr = pref.getString(
				context.getResources().getString(R.string.pref_key_name_display_format), 
				null);
		
		// The value is kept as a decimal string. A missing key yields NAME_START_FIRSTNAME (1),
		// and "2" parses to NAME_START_LASTNAME. A non-numeric string makes Integer.parseInt throw
		// NumberFormatException, which this method does not catch.
		int format = Constant.Preference.Contact.DisplayFormat.NAME_START_FIRSTNAME;
		if (formatStr == null)
		{
			format = Constant.Preference.Contact.DisplayFormat.NAME_START_FIRSTNAME;
		}
		else
		{
			format = Integer.parseInt(formatStr);
		}
		
		return format;
	}
	
	public void setContactNameDisplayFormat(int format)
	{
		Editor prefEditor = pref.edit();
		// Written as a string so that the getter's parse path reads it back; for example, 2 is
		// stored as "2".
		prefEditor.putString(
				context.getResources().getString(R.string.pref_key_name_display_format),
				Integer.toString(format));
		prefEditor.commit();
	}
	
	public long getLastPhoneNumberReportTime() {
		
		// 0 means no phone number report time has been stored.
		return pref.getLong(Constant.Settings.DevicePhoneNumber.KEY_LAST_REPORTED_TIME, 0);
	}
	
	public void setLastPhoneNumberReportTime(long eporchTime)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putLong(Constant.Settings.DevicePhoneNumber.KEY_LAST_REPORTED_TIME, eporchTime);
		prefEditor.commit();
	}
	
	public String getLastReportedPhoneNumber() {
		
		// Returns null when no number has been stored under the resource-defined key.
		return pref.getString(
				context.getResources().getString(R.string.pref_key_my_phone_number), null);
	}
	
	public void setLastReportedPhoneNumber(String phoneNumber)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putString(
				context.getResources().getString(R.string.pref_key_my_phone_number), 
				phoneNumber);
		prefEditor.commit();
	}
	
	public String getLastReportedPhoneCountryCode() {
		
		return pref.getString(
				context.getResources().getString(R.string.pref_key_my_country_code), 
				null);
	}
	
	public void setLastReportedPhoneCountryCode(String countryCode)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putString(
				context.getResources().getString(R.string.pref_key_my_country_code),
				countryCode);
		prefEditor.commit();
	}
	
	// Looks up the ISO region code for the last reported numeric country code,
	// falling back to ZZ when no code is stored or it cannot be parsed.
	public String getReportedPhoneCountryIsoRegionCode() {
		// format: country code in numeric format, e.g. 1 for US, and 86 for China.
		// it is possible the format key has not been set!!
		String countryCode = pref.getString(
				context.getResources().getString(R.string.pref_key_my_country_code), 
				null);
		
		String isoRegionCode = Constant.COUNTRY_ISO_REGION_CODE_UNKNOWN;
		if (countryCode == null)
		{
			isoRegionCode = Constant.COUNTRY_ISO_REGION_CODE_UNKNOWN;
		}
		else
		{
			try
			{
				// For example, "86" parses to 86 and the library maps it to "CN", while "1" maps
				// to "US", the main region for that calling code. A numeric code the library does
				// not know comes back as "ZZ", the same value as the fallback.
				int countryCodeInt = Integer.parseInt(countryCode);
				com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil 
					= com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
				
				isoRegionCode = phoneUtil.getRegionCodeForCountryCode(countryCodeInt);
			}
			catch (NumberFormatException e)
			{
				// drop this one, it just cannot be parsed so leave it to be default ZZ
			}
		}
		
		return isoRegionCode;
	}
	
	public int getGroupCallCallerConnectMode(boolean debug)
	{
		// Picks the debug or the live key; both return CALL_BACK (2) until a mode is saved.
		return debug ? getGroupCallCallerConnectModeDebug() : getGroupCallCallerConnectModeLive() ;
	}
	
	public int getGroupCallCallerConnectModeLive() {
		return pref.getInt(
				Constant.Preference.GroupCall.KEY_CALLER_CONNECT_MODE_LIVE, Constant.Preference.GroupCall.CALLER_CONNECT_MODE_CALL_BACK);
	}
	
	public void setGroupCallCallerConnectModeLive(int mode)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putInt(
				Constant.Preference.GroupCall.KEY_CALLER_CONNECT_MODE_LIVE,
				mode);
		prefEditor.commit();
	}
	
	public int getGroupCallCallerConnectModeDebug() {
		return pref.getInt(
				Constant.Preference.GroupCall.KEY_CALLER_CONNECT_MODE_DEBUG, Constant.Preference.GroupCall.CALLER_CONNECT_MODE_CALL_BACK);
	}
	
	public void setGroupCallCallerConnectModeDebug(int mode)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putInt(
				Constant.Preference.GroupCall.KEY_CALLER_CONNECT_MODE_DEBUG,
				mode);
		prefEditor.commit();
	}
	
	public String getCrowdCallReservedPhoneNumber() {
		return pref.getString(Constant.Settings.Contact.CrowdCallReserved.KEY_PHONE_NUMBER, null);
	}
	
	public void setCrowdCallReservedPhoneNumber(String phoneNumber)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putString(
				Constant.Settings.Contact.CrowdCallReserved.KEY_PHONE_NUMBER, 
				phoneNumber);
		prefEditor.commit();
	}
	
	public long getCrowdCallReservedPhoneNumberContactId() {
		// -1 means no raw contact id has been recorded for the reserved contact.
		return pref.getLong(Constant.Settings.Contact.CrowdCallReserved.KEY_RAW_CONTACT_ID, -1);
	}
	
	public void setCrowdCallReservedPhoneNumberContactId(long rawContactId)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putLong(
				Constant.Settings.Contact.CrowdCallReserved.KEY_RAW_CONTACT_ID, 
				rawContactId);
		prefEditor.commit();
	}
	
	
	
	public int getAppBuildNumber() {
		// Returns 0 until a build number has been saved.
		return pref.getInt(Constant.Settings.KEY_APP_BUILD_NUMBER, 0);
	}
	
	public void setAppBuildNumber(int number)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putInt(Constant.Settings.KEY_APP_BUILD_NUMBER,  number);
		prefEditor.commit();
	}
	
	
	public String getPurchaseKey() {
		// Returns null when no purchase key has been stored.
		return pref.getString(Constant.Settings.Purchase.KEY_PURCHASE_KEY, null);
	}
	
	public void setPurchaseKey(String key)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putString(
				Constant.Settings.Purchase.KEY_PURCHASE_KEY, 
				key);
		prefEditor.commit();
	}
	
	public String getAppVersionBuildInfo() {
		return pref.getString(Constant.Settings.KEY_APP_VERSION_BUILD_INFO, null);
	}
	
	public void setAppVersionBuildInfo(String info)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putString(
				Constant.Settings.KEY_APP_VERSION_BUILD_INFO, 
				info);
		prefEditor.commit();
	}
	
	public int getCallCreateTimeoutCount() {
		// Starts at 0. Incrementing and resetting the count happen through
		// setCallCreateTimeoutCount; this class does not compare it with
		// CALL_CREATE_MAX_TIMEOUT_BEFORE_REPORT.
		return pref.getInt(Constant.Call.KEY_CALL_CREATE_TIMEOUT_COUNT, 0);
	}
	
	public void setCallCreateTimeoutCount(int count)
	{
		Editor prefEditor = pref.edit();
		prefEditor.putInt(
				Constant.Call.KEY_CALL_CREATE_TIMEOUT_COUNT, 
				count);
		prefEditor.commit();
	}
}
