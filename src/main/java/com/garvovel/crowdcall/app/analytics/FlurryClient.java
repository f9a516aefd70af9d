package com.garvovel.crowdcall.app.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.garvovel.crowdcall.app.util.IdFactory;

import java.util.HashMap;

public class FlurryClient {

  /**
   * Every event logged by this client carries this same map, which holds only the device token set
   * in the constructor.
   */
  private HashMap<String, String> parameters = new HashMap<String, String>();

  public FlurryClient(Context context) {
    parameters.put(FlurryConstant.KEY_DEVICE_TOKEN, IdFactory.getDeviceUuid(context));
  }

  /**
   * Log Flurry visit event.
   *
   * @param eventId eventId in Flurry. Refer to FlurryConstant.EventId
   */
  public void logViewVisit(String eventId) {
    FlurryAgent.logEvent(eventId, parameters);
  }
}
