/*
 * Holds the caller details stored as a Redis value in comma-separated key=value form, such as
 * usr=u1,pcode=p,mod=m,srv=s,mth=x,time=123. create parses that text and toString writes the same
 * layout back, so the KEY_ constants serve both directions. A time of -1 marks a value whose time
 * field could not be read.
 */
package com.drarenor.testcenter.dwrequester.util;

import java.io.Serializable;

public class DWSourceInvInfo implements Serializable {

  private String userId;
  private String programCode;
  private String module;
  private String service;
  private String method;
  /**
   * -1 is the sentinel read by isTimeError, so a stored time of exactly -1 also counts as an
   * error.
   */
  private long time = -1;
  private String errorTimeValue = null;

  private static String KEY_USER_ID = "usr";
  private static String KEY_PROGRAM_CODE = "pcode";
  private static String KEY_MODULE = "mod";
  private static String KEY_SERVICE = "srv";
  private static String KEY_METHOD = "mth";
  private static String KEY_TIME = "time";

  public DWSourceInvInfo(String userId, String programCode, String sourceInvModule,
      String sourceInvService, String sourceInvMethod) {
    this.userId = userId;
    this.programCode = programCode;
    this.module = sourceInvModule;
    this.service = sourceInvService;
    this.method = sourceInvMethod;
  }

  public String getUserId() {
    return userId;
  }

  public String getProgramCode() {
    return programCode;
  }

  public String getSourceInvModule() {
    return this.module;
  }

  public String getSourceInvService() {
    return this.service;
  }

  public String getSourceInvMethod() {
    return this.method;
  }

  public long getTime() {
    return this.time;
  }

  public boolean isTimeError() {
    return this.time == -1;
  }

  public String getErrorTimeValue() {
    return this.errorTimeValue;
  }

  @Override
  public String toString() {
    return this.toString(false);
  }

  /**
   * With true, the current clock replaces the stored time, giving a fresh value in the same
   * layout; with false, a failed time prints as -1. Null fields are written as the text "null",
   * which getValue reads back as null.
   */
  public String toString(boolean attachCurrentTimeMillis) {
    StringBuilder s = new StringBuilder();
    s.append(DWSourceInvInfo.KEY_USER_ID).append("=").append(this.userId).append(",")
        .append(DWSourceInvInfo.KEY_PROGRAM_CODE).append("=").append(this.programCode).append(",")
        .append(DWSourceInvInfo.KEY_MODULE).append("=").append(this.module).append(",")
        .append(DWSourceInvInfo.KEY_SERVICE).append("=").append(this.service).append(",")
        .append(DWSourceInvInfo.KEY_METHOD).append("=").append(this.method);

    long timestamp = attachCurrentTimeMillis ? System.currentTimeMillis() : this.time;
    s.append(",").append(DWSourceInvInfo.KEY_TIME).append("=").append(timestamp);
    return s.toString();
  }

  /**
   * All five text keys must be present, or getValue throws and the whole parse fails. Only time is
   * optional: a missing or non-numeric time keeps -1 and stores the raw text in errorTimeValue, so
   * time=abc leaves "abc" and a missing time key leaves null.
   */
  public static DWSourceInvInfo create(String rawString) throws Exception {
    String[] parts = rawString.split(",");

    String userId = getValue(parts, KEY_USER_ID);
    String programCode = getValue(parts, KEY_PROGRAM_CODE);
    String module = getValue(parts, KEY_MODULE);
    String service = getValue(parts, KEY_SERVICE);
    String method = getValue(parts, KEY_METHOD);
    DWSourceInvInfo dwSrcInvInfo = new DWSourceInvInfo(userId, programCode, module, service,
        method);

    String time = null;
    try {
      time = getValue(parts, KEY_TIME);
      dwSrcInvInfo.time = Long.parseLong(time);
    } catch (Exception e) {
      dwSrcInvInfo.errorTimeValue = time;
    }

    return dwSrcInvInfo;
  }

  /**
   * Takes the first part that starts with the key plus "=", and the "=" keeps "mod" from matching
   * a part such as "mode=1". Text after that first "=" is kept whole, and the literal "null"
   * becomes null.
   */
  private static String getValue(String[] parts, String key) {
    String targetPart = null;
    String searchKey = key + "=";
    for (String part : parts) {
      if (part != null && part.startsWith(searchKey)) {
        targetPart = part;
        break;
      }
    }

    String value = targetPart.substring(searchKey.length());
    if ("null".equals(value)) {
      value = null;
    }

    return value;
  }
}
