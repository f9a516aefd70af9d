/*
 * Parses, validates and formats phone numbers with libphonenumber, and reads device facts: app
 * version, network country, own number and whether the device looks like an emulator. The
 * region-based methods read the user's region code through a new StateManager on every call. A
 * number without '+' is therefore judged against that region, while one with '+' carries its own
 * country. Parse failures never escape; they become false, the input itself or a fallback value.
 */
package com.garvovel.crowdcall.app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.StateManager;

/**
 * Phone numbers are read in the region of the user's own country code (StateManager), so a national
 * number is taken as one of the user's country.
 */
public class DeviceUtil {

	/**
	 * RAW gives the number as stored, DISPLAY the national format for the own region and the
	 * international one otherwise, E164 "+" with country code. A number that cannot be parsed comes
	 * back as it is; null gives "".
	 */
	public static String getFullPhoneNumberWithCountryCode(Context context, String number, int format) {
		if (number == null) {
			return "";
		}
		if (format == Constant.PhoneNumber.Format.RAW) {
			return number;
		}
		// Any format other than RAW and E164 takes the display branch below.
		String region = new StateManager(context).getReportedPhoneCountryIsoRegionCode();
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, region);
			if (format == Constant.PhoneNumber.Format.E164) {
				return phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
			}
			// A number valid in the user's region is shown in national form without its country
			// code; any other number, including one of another country, keeps '+' and its code.
			return phoneUtil.format(numberProto, phoneUtil.isValidNumberForRegion(numberProto, region)
					? PhoneNumberUtil.PhoneNumberFormat.NATIONAL
					: PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			return number;
		}
	}

	public static boolean isValidPhoneNumber(Context context, String number) {
		return isValidNumberInRegion(number, new StateManager(context).getReportedPhoneCountryIsoRegionCode());
	}

	/**
	 * countryCode is numeric, "1" or "86"; the number may carry it or not.
	 */
	public static boolean isValidPhoneNumber(String countryCode, String number) {
		try {
			// Integer.parseInt throws for null or non-numeric text, giving false; a numeric code
			// that no region owns maps to the unknown region "ZZ", so only numbers written with
			// '+' can pass then.
			return isValidNumberInRegion(number,
					PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(countryCode)));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Whether the number is a valid international one once a '+' is put before its digits.
	 */
	public static boolean isValidInternationalNumberFormatAfterAddPlus(Context context, String number) {
		return number != null
				&& isValidNumberInRegion("+" + number.replaceAll("\\D", ""), Constant.COUNTRY_ISO_REGION_CODE_UNKNOWN);
	}

	private static boolean isValidNumberInRegion(String number, String region) {
		// Null and empty input are rejected before parsing.
		if (number == null || number.length() == 0) {
			return false;
		}
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			return phoneUtil.isValidNumber(phoneUtil.parse(number, region));
		} catch (NumberParseException e) {
			return false;
		}
	}

	/**
	 * Mandarin greetings for China and Taiwan, English elsewhere.
	 */
	public static String getVoiceLanguageFromCountryIsoCode(String countryIsoCode) {
		// equalsIgnoreCase accepts the lower-case codes that getNetworkCountryIso returns; null
		// gives English.
		if ("CN".equalsIgnoreCase(countryIsoCode) || "TW".equalsIgnoreCase(countryIsoCode)) {
			return Constant.Language.Voice.CHINESE_MANDARIN;
		}
		return Constant.Language.Voice.ENGLISH_US;
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The ISO country code of the mobile network, in lower case as the system gives it; "" when unknown.
	 */
	public static String getNetworkCountryIso(Context context) {
		String iso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
		return iso == null ? "" : iso;
	}

	/**
	 * The SIM's own number, or null where the system does not give it.
	 */
	public static String getMyPhoneNumber(Context context) {
		try {
			// The SecurityException covers a missing phone-state permission; getLine1Number can
			// also give null or "" by itself.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The calling code of the mobile network's country, "0" when unknown.
	 */
	public static String getPhoneNumberCountryCode(Context context) {
		// getCountryCodeForRegion gives 0 for an unknown region, including the "" of an unknown
		// network; "us" becomes "US" and gives "1".
		return Integer.toString(
				PhoneNumberUtil.getInstance().getCountryCodeForRegion(getNetworkCountryIso(context).toUpperCase()));
	}

	public static boolean isEmulator() {
		// Checks fingerprint, model and product against strings common in emulator builds; a
		// single match is enough.
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT);
	}
}
