/*
 * Wraps one db-thread Redis entry for display. The key is split into node and dbt id, the value is
 * parsed by DWSourceInvInfo.create, and the TTL is formatted by DWRedisUtil.formatTTL. When
 * parsing fails, invalidRawString is set and each getter returns a fixed message, 0 or true rather
 * than touching the null sourceInvInfo. recTime is computed once in the constructor from the
 * parsed time.
 */
package com.drarenor.testcenter.dwrequester.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DWDbtSourceInvInfo {

  private String node;
  private String dbtId;
  private String recTime;
  private String rawString;
  private boolean invalidRawString;
  private String remainingTime;
  /**
   * Marked transient, so serializers that honor the modifier, Gson among them by default, leave
   * the parsed object out and show only the flat fields.
   */
  private transient DWSourceInvInfo sourceInvInfo;

  /**
   * Order matters: buildRecTime reads invalidRawString and sourceInvInfo, so it must run after the
   * parse attempt. Any exception from create, including one for a missing key or a null value,
   * marks the raw string invalid.
   */
  public DWDbtSourceInvInfo(String dbtRedisKey, String rawString, long ttl) {
    this.rawString = rawString;
    this.remainingTime = DWRedisUtil.formatTTL(ttl);
    this.parseNodeAndDbtId(dbtRedisKey);

    try {
      this.sourceInvInfo = DWSourceInvInfo.create(this.rawString);
    } catch (Exception e) {
      this.invalidRawString = true;
    }

    this.buildRecTime();
  }

  public String getRawStringErrorInfo() {
    return String.format("can not be parsed!");
  }

  public String getUserId() {
    return this.invalidRawString ? this.getRawStringErrorInfo()
        : this.sourceInvInfo.getUserId();
  }

  public String getProgramCode() {
    return this.invalidRawString ? this.getRawStringErrorInfo()
        : this.sourceInvInfo.getProgramCode();
  }

  public String getSourceInvModule() {
    return this.invalidRawString ? this.getRawStringErrorInfo()
        : this.sourceInvInfo.getSourceInvModule();
  }

  public String getSourceInvService() {
    return this.invalidRawString ? this.getRawStringErrorInfo()
        : this.sourceInvInfo.getSourceInvService();
  }

  public String getSourceInvMethod() {
    return this.invalidRawString ? this.getRawStringErrorInfo()
        : this.sourceInvInfo.getSourceInvMethod();
  }

  /**
   * An unparsable value reports time 0, which puts it among the oldest entries when DWRedisUtil
   * sorts newest first.
   */
  public long getTime() {
    return this.invalidRawString ? 0L : this.sourceInvInfo.getTime();
  }

  public boolean isTimeError() {
    return this.invalidRawString ? true : this.sourceInvInfo.isTimeError();
  }

  public String getErrorTimeValue() {
    return this.invalidRawString ? this.getRawStringErrorInfo()
        : this.sourceInvInfo.getErrorTimeValue();
  }

  @Override
  public String toString() {
    return this.invalidRawString ? this.getRawStringErrorInfo() : this.sourceInvInfo.toString();
  }

  /**
   * A key such as "dao:dbthread:node1#42" gives node "node1" and dbtId "42"; a key without the
   * prefix is kept whole as node, with a message in place of the id.
   */
  private void parseNodeAndDbtId(String dbtRedisKey) {
    if (!dbtRedisKey.startsWith(DWRedisUtil.REDIS_KEY_PREFIX_DB_THREAD)) {
      this.node = dbtRedisKey;
      this.dbtId = "can not be parsed, the format is not valid!";
      return;
    }

    dbtRedisKey = dbtRedisKey.substring(DWRedisUtil.REDIS_KEY_PREFIX_DB_THREAD.length());
    String[] parts = dbtRedisKey.split(DWRedisUtil.SEPERATOR_NODE_DBTHREAD);
    this.node = parts[0];
    this.dbtId = parts[1];
  }

  /**
   * Unparsable values and bad time fields both fall back to epoch 0, which is shown in the default
   * zone, for example 1970/01/01 00:00:00.000 in UTC.
   */
  private void buildRecTime() {
    long recordingTime = 0L;
    if (!this.invalidRawString && !this.sourceInvInfo.isTimeError()) {
      recordingTime = this.sourceInvInfo.getTime();
    }

    Date date = new Date(recordingTime);
    DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    formatter.setTimeZone(TimeZone.getDefault());
    this.recTime = formatter.format(date);
  }

}
