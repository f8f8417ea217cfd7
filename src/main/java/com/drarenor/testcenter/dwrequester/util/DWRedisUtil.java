/*
 * Runs read-only diagnostic queries against a Redis server named in each request, through one
 * shared static Jedis connection. query builds a DWRedisUtilContext from the parameters and picks
 * a query by mode. Each query first calls setHostPort, so a changed host or port drops the old
 * connection and getJedis opens a new one lazily. Mode 0 lists db-thread keys with their parsed
 * values and TTLs, mode 1 lists schedule heartbeat keys with TTLs, and mode 2 splits the server's
 * client list. The key constants are shared with DWDbtSourceInvInfo, which parses the same key
 * layout.
 */
package com.drarenor.testcenter.dwrequester.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

public class DWRedisUtil {

  /**
   * jedis, host and port form shared state; jedis stays null until getJedis runs after an address
   * change.
   */
  private static Jedis jedis = null;
  private static String host = null;
  private static int port = 0;
  /**
   * Upper bound on the number of keys whose values are fetched in one db-thread query.
   */
  private static int REDIS_MAX_QUERY_COUNT = 20;

  protected static final String SEPERATOR_NODE_DBTHREAD = "#";
  protected static final String REDIS_KEY_PREFIX_DB_THREAD = "dao:dbthread:";
  protected static final String REDIS_KEY_PREFIX_SCHEDULE_HEARTBEAT = "schedule:heartbeat:*";
  private static final String PATTERN_DBT_ALL = REDIS_KEY_PREFIX_DB_THREAD + "*";
  /**
   * Formats to dao:dbthread:<node>#<id>; passing "*" as the node matches one id on every node.
   */
  private static final String PATTERN_DBT_SINGLE = REDIS_KEY_PREFIX_DB_THREAD + "%s"
      + SEPERATOR_NODE_DBTHREAD + "%s";

  /**
   * Keeps the current connection only when host, port and a live connection all match; otherwise
   * it disconnects and clears it, so the next getJedis connects to the new address. This method
   * only records the address and never connects itself.
   */
  public static void setHostPort(String host, int port) {
    if (jedis != null) {
      if (DWRedisUtil.port == port && DWRedisUtil.host != null
          && DWRedisUtil.host.equals(host) && jedis.isConnected()) {
        return;
      }

      if (jedis.isConnected()) {
        jedis.disconnect();
      }

      jedis = null;
    }

    DWRedisUtil.host = host;
    DWRedisUtil.port = port;
  }

  /**
   * ping makes an unreachable address fail here, on first use, and not in a later command.
   */
  public synchronized static Jedis getJedis() {
    if (jedis == null) {
      jedis = new Jedis(host, port);
      jedis.ping(); // fire a test connection to redis server
    }
    return jedis;
  }

  // synchronized: the queries share the one connection, which setHostPort may swap for another host
  public synchronized static Object query(Map<String, Object> parameters) throws Exception {
    // The mode is echoed next to the result so the caller knows how to render it; an unknown mode
    // returns a message string as the result instead of throwing.
    Map<String, Object> result = new HashMap<>();
    DWRedisUtilContext context = new DWRedisUtilContext(parameters);

    // update query mode for front logic
    result.put(DWRedisUtilContext.KEY_QUERY_MODE, context.getQueryMode());

    Object queryResult = null;
    int queryMode = context.getQueryMode();
    if (queryMode == 0) {
      queryResult = DWRedisUtil.queryDbtSourceInvInfo(context);
    } else if (queryMode == 1) {
      queryResult = DWRedisUtil.queryScheduleHeartbeatInfo(context);
    } else if (queryMode == 2) {
      queryResult = DWRedisUtil.queryClientList(context);
    } else {
      queryResult = "unknow search mode = " + context.getQueryMode();
    }

    result.put("result", queryResult);
    return result;
  }

  private static Object queryClientList(DWRedisUtilContext context) {
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    DWRedisUtil.setHostPort(context.getHost(), context.getPort());
    Jedis jedis = DWRedisUtil.getJedis();

    // CLIENT LIST returns one line per connection, so count is the number of connections, this one
    // included.
    String clientList = jedis.clientList();
    String[] clientArray = clientList.split("\n"); // just use char\n split the list
    result.put("count", clientArray.length);
    result.put("list", clientArray);
    return result;
  }

  private static Object queryScheduleHeartbeatInfo(DWRedisUtilContext context) throws Exception {
    DWRedisUtil.setHostPort(context.getHost(), context.getPort());
    Jedis jedis = DWRedisUtil.getJedis();

    String searchPattern = DWRedisUtil.REDIS_KEY_PREFIX_SCHEDULE_HEARTBEAT;
    // KEYS scans the whole keyspace for the heartbeat pattern; per Redis, ttl is -1 for a key
    // without expiry and -2 for a key that vanished before the call.
    Set<String> existedKeys = jedis.keys(searchPattern);
    List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
    for (String key : existedKeys) {
      Map<String, Object> singleInfo = new HashMap<String, Object>();
      singleInfo.put("key", key);
      long ttl = jedis.ttl(key);
      singleInfo.put("ttl", ttl);
      infos.add(singleInfo);
    }

    return infos;
  }

  private static Object queryDbtSourceInvInfo(DWRedisUtilContext context) throws Exception {
    Object result;

    DWRedisUtil.setHostPort(context.getHost(), context.getPort());
    Jedis jedis = DWRedisUtil.getJedis();

    Set<String> keys;
    // Ids containing "#" are read as node#id and searched directly, and a bare id is searched on
    // every node, so "n1#5,7" searches dao:dbthread:n1#5 and dao:dbthread:*#7. Matches from all
    // ids go into one set, so a key found twice counts once.
    if (context.isQueryByDbtId()) {
      keys = new HashSet<>();
      String[] idList = context.getQueryDbtIds();
      for (String id : idList) {
        String searchPattern;
        if (id.contains(DWRedisUtil.SEPERATOR_NODE_DBTHREAD)) {
          searchPattern = DWRedisUtil.REDIS_KEY_PREFIX_DB_THREAD + id;
        } else {
          searchPattern = String
              .format(DWRedisUtil.PATTERN_DBT_SINGLE, "*", id);
        }
        Set<String> existedKeys = jedis.keys(searchPattern);
        keys.addAll(existedKeys);
      }
    } else {
      String searchPattern = DWRedisUtil.PATTERN_DBT_ALL;
      keys = jedis.keys(searchPattern);
    }

    List<DWDbtSourceInvInfo> invList = new ArrayList<>();
    List<String> noQueryList = new ArrayList<>();
    int queryCount = 0;
    // Only the first REDIS_MAX_QUERY_COUNT keys in set iteration order have their values fetched;
    // the rest are reported by name without the prefix. With 25 keys, 20 are fetched and 5
    // reported.
    for (String key : keys) {
      queryCount++;
      if (queryCount > REDIS_MAX_QUERY_COUNT) {
        // update key format
        if (key.startsWith(REDIS_KEY_PREFIX_DB_THREAD)) {
          noQueryList.add(key.substring(REDIS_KEY_PREFIX_DB_THREAD.length()));
        } else {
          noQueryList.add(key);
        }
        continue;
      }
      String value = jedis.get(key);
      long ttl = jedis.ttl(key);

      invList.add(new DWDbtSourceInvInfo(key, value, ttl));
    }

    // order by time
    invList.sort(DWRedisUtil::compareTime);
    // The result type depends on truncation: a plain list when every key was fetched, otherwise a
    // map holding that list and a comma-joined string of the skipped keys.
    if (noQueryList.size() > 0) {
      Map<String, Object> resultMap = new LinkedHashMap<>();
      resultMap.put("queryList", invList);
      resultMap.put("noQueryKeys", String.join(",", noQueryList));
      result = resultMap;
    } else {
      result = invList;
    }

    return result;
  }

  /**
   * The arguments are compared in reverse, so the newest time sorts first.
   */
  private static int compareTime(DWDbtSourceInvInfo current, DWDbtSourceInvInfo target) {
    long targetTime = target.getTime();
    long currentTime = current.getTime();
    return Long.compare(targetTime, currentTime);
  }

  /**
   * Negative Redis TTLs such as -1 and -2 are returned as they are; otherwise the seconds are
   * split into hours, minutes and seconds, so 3725 gives 01:02:05. Hours are not wrapped, so 90000
   * gives 25:00:00.
   */
  static String formatTTL(long ttl) {
    if (ttl < 0) {
      return String.valueOf(ttl);
    }

    long millsecond = ttl * 1000;
    return String.format("%02d:%02d:%02d",
        TimeUnit.MILLISECONDS.toHours(millsecond),
        TimeUnit.MILLISECONDS.toMinutes(millsecond) % TimeUnit.HOURS.toMinutes(1),
        TimeUnit.MILLISECONDS.toSeconds(millsecond) % TimeUnit.MINUTES.toSeconds(1));
  }
}
