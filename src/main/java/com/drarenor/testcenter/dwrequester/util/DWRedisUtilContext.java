/*
 * Validates the parameter map sent by the caller and holds the Redis address and query options
 * that DWRedisUtil reads. All checks run in the constructor and throw IllegalArgumentException on
 * missing values, so a built context has a non-empty host and a parsed port.
 */
package com.drarenor.testcenter.dwrequester.util;

import java.util.Map;

public class DWRedisUtilContext {

  // key for frontend call
  public final static String KEY_QUERY_MODE = "queryMode"; // 查询模式, 0: 第1页(dbt), 1: 查看schedule心跳
  // 查询模式 = 0
  public final static String KEY_QUERY_BY_DBT_ID = "queryByDbtId"; // 是否根据dbtId查询
  public final static String KEY_QUERY_DBT_IDS = "queryDbtIds"; // 根据dbtId查询
  public final static String KEY_REDIS_IP = "redisIp"; // redis ip
  public final static String KEY_REDIS_PORT = "redisPort"; // redis port

  private String host;
  private int port;
  /**
   * Defaults to 0 when the map has no queryMode; DWRedisUtil also accepts mode 2, which lists
   * clients.
   */
  private int queryMode = 0;
  private boolean queryByDbtId;
  private String[] queryDbtIds;

  public int getQueryMode() {
    return queryMode;
  }

  public boolean isQueryByDbtId() {
    return queryByDbtId;
  }

  public int getPort() {
    return port;
  }

  public String getHost() {
    return host;
  }

  public String[] getQueryDbtIds() {
    return queryDbtIds;
  }

  public DWRedisUtilContext(Map<String, Object> params) {
    this.checkParam(params);
  }

  private void checkParam(Map<String, Object> params) {
    // IP and port are cast to String, so both must arrive as text, even though getIntValue would
    // accept a number for the port; a non-numeric port fails in Integer.parseInt.
    String ip = (String) params.get(KEY_REDIS_IP);
    if (ip == null || ip.length() == 0) {
      throw new IllegalArgumentException("IP is null or empty!");
    }

    String port = (String) params.get(KEY_REDIS_PORT);
    if (port == null || port.length() == 0) {
      throw new IllegalArgumentException("Port is null or empty!");
    }

    if (params.get(KEY_QUERY_MODE) != null) {
      this.queryMode = DWParamMapUtil.getIntValue(params, KEY_QUERY_MODE);
    }
    // A missing queryByDbtId reads as false.
    this.queryByDbtId = DWParamMapUtil.getBooleanValue(params, KEY_QUERY_BY_DBT_ID);
    this.port = DWParamMapUtil.getIntValue(params, KEY_REDIS_PORT);
    this.host = ip;

    // check query mode param condition
    this.checkModeParam(params);
  }

  /**
   * Ids are required only in mode 0 with queryByDbtId set. "a,b" splits into ["a","b"] without
   * trimming, so "a, b" keeps " b"; in every other case queryDbtIds stays null.
   */
  private void checkModeParam(Map<String, Object> params) {
    if (this.queryMode == 0) {
      // check query by dbtId
      if (this.isQueryByDbtId()) {
        String stringValue = (String) params.get(KEY_QUERY_DBT_IDS);
        if (stringValue == null || stringValue.length() == 0) {
          throw new IllegalArgumentException("queryDbtIds is null or empty!");
        }

        this.queryDbtIds = stringValue.split(",");
      }
    }
  }
}
