/*
 * Groups the app's fixed values into nested classes by area: preference key names, integer codes
 * for states, event types and errors, broadcast action strings, product IDs and web addresses.
 * Every member is a public static final compile-time constant, so other classes read it as
 * Constant.X.Y without creating any instance. StateManager reads and writes many of the Settings,
 * State, Preference and Call keys, and CrowdCallException uses ErrorCode.UNKNOWN as its fallback
 * code. Within each nested class the integer codes are distinct, so a stored or passed int maps
 * back to exactly one name; a new value must not reuse an existing number in its class.
 */
package com.garvovel.crowdcall.app.core;

/**
 * Some finder constants used for commonly. 
 */
public class Constant {

	/**
	 * Prefix for log tags; AndroidContext appends ":AndroidContext" to it, so its log lines carry
	 * the tag "CrowdCall:AndroidContext".
	 */
	static public final String TAG = "CrowdCall";
	
	static public final String EMAIL_ADDRESS_SUPPORT = "help@voiceapp.example";
	
	static public final String EMAIL_ADDRESS_SUPPORT_MASS_ERROR_REPORT = "support@voiceapp.example";
	
	/**
	 * StateManager.getReportedPhoneCountryIsoRegionCode returns this when no country code is
	 * stored or it cannot be parsed. It equals the unknown-region code that the phone number
	 * library itself returns for a calling code it does not know, so every failure path yields the
	 * same value.
	 */
	static public final String COUNTRY_ISO_REGION_CODE_UNKNOWN = "ZZ";
		
	static public final String CROWDCALL_BASE_URL = "https://api.voiceapp.example";
	
	static public final String AnalyticsAPIKey = "YOUR_ANALYTICS_API_KEY";
	
	/**
	 * Preference key names for app settings, along with default values where a getter needs one.
	 */
	public class Settings {
		public static final String KEY_APP_BUILD_NUMBER = "CrowdCallAppBuildNumber";
		public static final String KEY_APP_VERSION_BUILD_INFO = "CrowdCallVersionBuildInfo";
		
		public class DevicePhoneNumber {
			public static final String KEY_NUMBER = "MyOwnPhoneNumber";
			public static final String KEY_COUNTRY_CODE = "MyOwnCountryCode";
			public static final String KEY_LAST_REPORTED_TIME = "LastPhoneNumberReportedTime"; 

			
			public class Registration {
				public static final String KEY_STAGE = "PhoneNumberRegister_Key";
				/**
				 * Integer codes for the registration stage, numbered 0 to 3 in the order the names
				 * are listed.
				 */
				public class Stage {
					public static final int NONE = 0;
					public static final int NUMBER_SUBMITTED = 1;
					public static final int ACCESS_CODE_SUBMITTED = 2;
					public static final int VERIFIED = 3;
				}
			}
		}
		
		public class Purchase {
			public static final String KEY_PURCHASE_KEY = "PurchaseKey";	
		}
		
		public class Notification {
			public static final String KEY_C2DM_REGISTRATION_ID = "NotifyC2DMRegistrationId";
			public static final String KEY_URBAN_AIRSHIP_APID = "NotifyUrbanAirshipAppId";
			public static final String KEY_STATUS_ON = "PushNotificationStaus";
		}
		
		public class Callee {
			public static final String KEY_MAX_NUMBER_ALLOWED = "Setting_Callee_MaxNumberAllowed";
			/**
			 * StateManager.getSettingMaxCalleeAllowed returns 20 until a different limit has been
			 * stored.
			 */
			public static final int DEFAULT_MAX_NUMBER_ALLOWED = 20;
		}
		
		public class Contact {
			
			/**
			 * StateManager keeps the reserved contact's number under KEY_PHONE_NUMBER and its raw
			 * contact id under KEY_RAW_CONTACT_ID, returning null and -1 respectively when nothing
			 * has been stored.
			 */
			public class CrowdCallReserved {
				public static final String CONTACT_NUMBER = "15555550123";
				
				public static final String KEY_PHONE_NUMBER = "CrowdCallReservedPhoneNUmber";
				public static final String KEY_RAW_CONTACT_ID = "CrowdCallReservedPhoneNUmberRawContactId";
			}
		}
	}
	
	public class Language {
		/**
		 * Short language codes used to select the voice language.
		 */
		public class Voice {
			public static final String CHINESE_MANDARIN = "cn";
			public static final String ENGLISH_US = "en";
		}
	}
	
	public class State {
		public static final String KEY_INTRO_DISPLAYED = "StateIntroDisplayed";
		
		/**
		 * These keys are plain words and live in the same default preferences file as every other
		 * key here, so a new key must not reuse any of these names.
		 */
		public class Location {
			public class LastReport {
				public static final String KEY_LATITUDE = "latitude";
				public static final String KEY_LONGITUDE = "longitude";
				public static final String KEY_TIME  = "timestamp";
			}
		}		
	}
	
	public class Notification {
		public class Event {
			public class AndroidBroadcast {
				/**
				 * Intent action strings for broadcasts. They do not all share one package prefix,
				 * so a receiver has to match each full string.
				 */
				public class Action {	
					public static final String URBANAIRSHIP_REGISTRATION_FINISHED = "com.garvovel.crowdcall.app.notification.urbanairship.ACTION_REGISTRATION_FINISHED";
					
					public static final String NOTIFY_ACTION_C2DM_CALL_INCOMING = "com.bababoo.garvovel.c2dm.ACTION_CALL_INCOMING";
					public static final String NOTIFY_ACTION_C2DM_VOICEMAIL = "com.bababoo.garvovel.c2dm.ACTION_VOICEMAIL";
					public static final String NOTIFY_ACTION_C2DM_INSTANTMESSAGE = "com.bababoo.garvovel.c2dm.ACTION_INSTANTMESSAGE";
					public static final String NOTIFY_ACTION_C2DM_CONTACT_REFRESH = "com.bababoo.garvovel.c2dm.ACTION_CONTACT_REFRESH";
					
					public static final String SERVER_COMMAND = "com.garvovel.crowdcall.app.notification.urbanairship.ACTION_SERVER_COMMAND";
					public static final String SERVER_INFO_DIALOG = "com.garvovel.crowdcall.app.notification.urbanairship.ACTION_SERVER_INFO_DIALOG"; 
					public static final String SERVER_INFO_OPEN_URL = "com.garvovel.crowdcall.app.notification.urbanairship.ACTION_SERVER_INFO_OPEN_URL";
					
					public static final String NOT_IMPLEMENTED = "com.garvovel.crowdcall.app.notification.urbanairship.NOT_IMPLEMENTED";
				}
				
				public class Category {
					public static final String CROWDCALL = "com.garvovel.crowdcall.app";
				}

				/** The signature permission the sender of these broadcasts must hold. */
				public static final String PERMISSION = "com.garvovel.crowdcall.app.permission.C2D_MESSAGE";
			}
			
			/**
			 * Event type codes; NOT_IMPLEMENTED (-1) is kept separate from UNDEFINED (0), and the
			 * server message types use 10 to 12.
			 */
			public class Type {
				public static final int UNDEFINED = 0;
				public static final int NOT_IMPLEMENTED = -1;
				public static final int SERVER_MESSAGE_INFO_DIALOG = 10;
				public static final int SERVER_MESSAGE_INFO_OPEN_URL = 11;
				public static final int SERVER_COMMAND = 12;
	
				/**
				 * Subtypes that refine a SERVER_COMMAND event. They are numbered from 1
				 * independently of the Type values.
				 */
				public class SubTypeServerCommand {
					public static final int RATE_APP = 1;
				}
			}
		}
		
	}
	
	/**
	 * Action codes for the intent service: 0 means unknown, and the numbering continues at 1 and
	 * 21.
	 */
	public class IntentService {
		public static final int ACTION_UNKNOWN = 0;
		public static final int DB_CLEAR_CALL_HISTORY = 1;
		
		public static final int CONTACT_INSERT_CROWDCALL_RESERVED_CONTACT = 21;
	}
	
	public class PhoneNumber {
		
		public class Format {
			public static final int RAW = 0;
			public static final int DISPLAY = 1;
			/**
			 * E164 is the international format defined by that standard: a leading plus sign, then
			 * the country code and the national number with no separators.
			 */
			public static final int E164 = 2;
		}
	}
	
	/**
	 * The hundreds digit identifies the area: 40xx callee, 41xx call history, 42xx scheduled call,
	 * 43xx call, 44xx purchase. UNKNOWN (4000) is the code CrowdCallException sets when no code is
	 * given.
	 */
	public class ErrorCode {
		public static final int UNKNOWN = 4000;
		public class Callee {
			public static final int EXCCEED_MAX_CALLEE_ALLOWED = 4001;
			public static final int NO_PHONE_NUMBER = 4002;
			public static final int INVALID_PHONE_NUMBER = 4003;
			public static final int ADD_CALLEE_FAIL_ALREADY_EXISIT = 4004;
			public static final int PHONE_NUMBER_ALREADY_EXIST = 4005;
		}
		public class CallHistory {
			public static final int NO_GROUP_IN_CALL_RECORD = 4101;
		}
		
		public class Purchase {
			public static final int UPDATE_BALANCE_AFTER_PURCHASE = 4401;
		}
		
		public class ScheduledCall {
			public static final int GET_SCHEDULED_CALL_FAILED = 4201;
			public static final int SCHEDULE_CALL_TIMEOUT = 4202;
		}
		
		public class Call {
			public static final int CREATE_CALL_TIMEOUT = 4302;
		}
	}
	
	public class ScheduleCall {
		/**
		 * Default offset, in minutes from now, for a scheduled call.
		 */
		public static final int DEFAULT_MINUTES_FROM_NOW = 10;
	}
	
	public class CallContactRecordSource {
		public static final int PHONE_NUMBER_MANUAL = 1;
		public static final int NATIVE_ADDRESS_BOOK = 2;
	}
	
	public class Group {
		/**
		 * At most two names appear in a group's summary text.
		 */
		public static final int MAX_NAMES_IN_GROUP_SUMMARY_TEXT = 2;
	}
	
	/**
	 * These values are the labels themselves, so a change to any string changes what is matched or
	 * shown.
	 */
	public class MoreFeatureEnum {
		public final static String DEVELOPMENT = "Development";
		public final static String ABOUT = "About";
		public final static String TERMS_OF_SERVICE = "Terms of Service";
		public final static String PRIVACY_POLICY = "Privacy Policy";
		public final static String FAQ = "FAQ";
	}
	
	public class Url {
		public class ShareTool {
			public final static String USE_FACEBOOK = "http://voiceapp.example/cc/facebook.php";
			public final static String USE_LINKEDIN =   "http://voiceapp.example/cc/linkedin.php";
			public final static String USE_TWITTER =   "http://voiceapp.example/cc/twitter.php";
		}
	}
	
	public class ServiceUrl {
		public final static String URL_TERMS_OF_SERVICE = "http://voiceapp.example/cc/tos.php";
		public final static String URL_PRIVACY_POLICY = "http://voiceapp.example/cc/privacy.php";
		public final static String URL_ABOUT = "http://voiceapp.example/cc/about.php";
		public final static String URL_FAQ = "http://voiceapp.example/cc/faq.php";	
		
		public final static String URL_BALANCE_LOG = "https://api.voiceapp.example/sd/call/getCallLog.php";
	}
	
	public class Preference {
		public class Device {
			/**
			 * Two distinct sentinel strings for the value stored under
			 * KEY_DEFAULT_PHONE_NUMBER_COUNTRY_CODE, one for no code chosen and one for an
			 * unsupported code.
			 */
			public static final String DEFAULT_PHONE_NUMBER_COUNTRY_CODE_NOT_SUPPORTED = "00";
			public static final String DEFAULT_PHONE_NUMBER_COUNTRY_CODE_NONE = "-1";
			public static final String KEY_DEFAULT_PHONE_NUMBER_COUNTRY_CODE = "DefaultPhoneNumberCountryCode";
		}
		
		public class GroupCall {
			/**
			 * Live and debug modes are stored under separate keys.
			 * StateManager.getGroupCallCallerConnectMode picks one by its debug flag, and both
			 * default to CALL_BACK (2).
			 */
			public static final String KEY_CALLER_CONNECT_MODE_LIVE = "GroupCallCallerConnectModeLive";
			public static final String KEY_CALLER_CONNECT_MODE_DEBUG = "GroupCallCallerConnectModeDebug";
			
			public static final int CALLER_CONNECT_MODE_CALL_IN = 1;
			public static final int CALLER_CONNECT_MODE_CALL_BACK = 2;
		}
		
		public class Contact {
			/**
			 * StateManager stores these codes as decimal strings and treats a missing value as
			 * NAME_START_FIRSTNAME.
			 */
			public class DisplayFormat {
				public static final int NAME_START_FIRSTNAME = 1;
				public static final int NAME_START_LASTNAME = 2;
			}
		}
		
	}
	
	public class Purchase {
		public class Catalog {
			public class SKU
			{
				// Google provided test product ID(SKU)
			    public static final String ANDROID_TEST_PURCHASED = "android.test.purchased";
			    public static final String ANDROID_TEST_CANCELED = "android.test.canceled";
			    public static final String ANDROID_TEST_REFUNDED = "android.test.refunded";
			    public static final String ANDROID_TEST_UNAVAILABLE = "android.test.item_unavailable";
			    
			    // production products
			    public static final String CREDIT_10_DOLLOR = "credit_10";
			    public static final String CREDIT_20_DOLLOR = "credit_20";
			    public static final String CREDIT_50_DOLLOR = "credit_50";
			}
		}
	}

	public class Call 
	{
		public static final String KEY_CALL_CREATE_TIMEOUT_COUNT = "CallCreateTimeoutCount";
		
		/**
		 * Limit for the count stored under KEY_CALL_CREATE_TIMEOUT_COUNT. StateManager only reads
		 * and writes that count and never compares it with this limit.
		 */
		public static final int CALL_CREATE_MAX_TIMEOUT_BEFORE_REPORT = 2;
	}
}
