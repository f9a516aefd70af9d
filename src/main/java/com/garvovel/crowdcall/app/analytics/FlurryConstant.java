/*
 * String constants for Flurry analytics: a parameter key and event names grouped by category.
 * FlurryClient uses KEY_DEVICE_TOKEN as the key for the device UUID, and callers pass a constant
 * such as EventId.Action.PLACE_CALL as the eventId of logViewVisit.
 */
package com.garvovel.crowdcall.app.analytics;

public class FlurryConstant {
  public static final String KEY_DEVICE_TOKEN = "DeviceToken";

  public class EventId {
    public class Action {
      public static final String CREATE_FAVORITE = "Action.CreateFavorite";
      public static final String PLACE_CALL = "Action.PlaceCall";
      public static final String SCHEDULE_CALL = "Action.ScheduleCall";
      public static final String RECORD_GREETING = "Action.RecordGreeting";
      public static final String SELECT_FAVORITE = "Action.SelectFavorite";
      public static final String SELECT_RECENT = "Action.SelectRecent";
      public static final String PurchaseProduct = "Action.PurchaseProduct";

      /**
       * The nested class only groups the constants; the string value is what Flurry records, so
       * REGISTER is logged as Action.Register without a Registration segment.
       */
      public class Registration {
        public static final String REGISTER = "Action.Register";
        public static final String SUBMIT_PHONE_NUMBER = "Action.Registration.SubmitPhoneNumber";
      }
    }

  }
}
