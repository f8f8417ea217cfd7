/*
 * Reads typed values out of a request parameter map, accepting either values that already have the
 * type or their string forms.
 */
package com.drarenor.testcenter.dwrequester.util;

import java.util.Map;

public final class DWParamMapUtil {

  public static int getIntValue(Map<String, Object> parameters, String key) {
    return parseInt(parameters.get(key));
  }

  public static boolean getBooleanValue(Map<String, Object> parameters, String key) {
    return parseBool(parameters.get(key));
  }

  /**
   * A missing key gives false; any value that is not a Boolean is read through toString, so only
   * text equal to "true", ignoring case, gives true.
   */
  private static boolean parseBool(Object paramValue) {
    if (paramValue == null) {
      return false;
    }

    boolean boolValue = false;
    if (paramValue instanceof Boolean) {
      boolValue = (boolean) paramValue;
    } else {
      boolValue = Boolean.parseBoolean(paramValue.toString());
    }

    return boolValue;
  }

  /**
   * Numbers are truncated by intValue, so 3.9 gives 3; anything else is cast to String and parsed,
   * so "8080" gives 8080.
   */
  private static int parseInt(Object paramValue) {
    int intValue = -1;

    if (paramValue instanceof Number) {
      intValue = ((Number) paramValue).intValue();
    } else {
      intValue = Integer.parseInt((String) paramValue);
    }

    return intValue;
  }

  /**
   * The cast is unchecked here, so a wrong T surfaces as ClassCastException where the caller
   * assigns the result.
   */
  @SuppressWarnings("unchecked")
  public static <T> T get(Map<String, Object> parameters, String key) {
    Object value = parameters.get(key);
    if (value == null) {
      return null;
    }

    return (T) value;
  }

}
