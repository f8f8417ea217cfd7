/*
 * Queries a live Redis through the service endpoint in three modes: 0 parses the dao:dbthread keys
 * into records, 1 lists the schedule:heartbeat keys with their time to live, and 2 lists the
 * connected clients. Each test first deletes every key under both prefixes and sets its own keys
 * with set. It reads the answer through query, which also checks that the mode is echoed back.
 */
package com.drarenor.testcenter.dwrequester.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.testcenter.dwrequester.TestServer;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Needs Redis on 127.0.0.1:6379 (see .ci/run).
 */
@SuppressWarnings("unchecked")
class RedisQueryTest {
	private static final String QUERY = "/testcenter/rs/dwredis/query";

	/**
	 * Runs before every test, because each test counts the keys under these prefixes and must see
	 * only the ones it set.
	 */
	@BeforeEach
	void ownKeysOnly() throws Exception {
		TestServer.start();
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			for (String key : jedis.keys("dao:dbthread:*")) {
				jedis.del(key);
			}
			for (String key : jedis.keys("schedule:heartbeat:*")) {
				jedis.del(key);
			}
		}
	}

	private static void set(String key, String value, int ttl) {
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// setex stores the value with a time to live in seconds, so these keys expire on their
			// own.
			jedis.setex(key, ttl, value);
		}
	}

	private static Object query(int mode, String dbtIds) throws Exception {
		return query("127.0.0.1", mode, dbtIds);
	}

	private static Object query(String host, int mode, String dbtIds) throws Exception {
		// The port is sent as a string and the mode as a number; the HashMap copy is needed
		// because Map.of is immutable and the dbtId filter may be added.
		Map<String, Object> body = new HashMap<>(Map.of("redisIp", host, "redisPort", "6379", "queryMode", mode));
		if (dbtIds != null) {
			body.put("queryByDbtId", true);
			body.put("queryDbtIds", dbtIds);
		}
		Map<String, Object> response = (Map<String, Object>) TestServer.postJson(QUERY, body).get("response");
		assertEquals((double) mode, response.get("queryMode"));
		return response.get("result");
	}

	@Test
	void dbThreadsComeBackParsedNewestFirst() throws Exception {
		set("dao:dbthread:node1#101", "usr=tom,pcode=P1,mod=erp,srv=ProductService,mth=getAll,time=1000", 3700);
		set("dao:dbthread:node2#102", "usr=ann,pcode=P2,mod=erp,srv=OrderService,mth=list,time=2000", 3700);
		set("dao:dbthread:node1#103", "not parsable", 3700);

		// Records come back newest first by their time field, 2000 before 1000; the value that
		// does not parse comes last here, flagged with invalidRawString.
		List<Map<String, Object>> infos = (List<Map<String, Object>>) query(0, null);
		assertEquals(List.of("102", "101", "103"), List.of(infos.get(0).get("dbtId"), infos.get(1).get("dbtId"), infos.get(2).get("dbtId")));
		Map<String, Object> newest = infos.get(0);
		assertEquals("node2", newest.get("node"));
		assertEquals(false, newest.get("invalidRawString"));
		// time=2000 is read as milliseconds, so recTime falls on second 02.
		assertTrue(newest.get("recTime").toString().endsWith(":02.000"), newest.toString());
		// A time to live of 3700 s reads as 01:01:40; the pattern also allows 01:00 in case time
		// passes before the query.
		assertTrue(newest.get("remainingTime").toString().matches("01:0[01]:\\d\\d"), newest.toString());
		assertEquals(true, infos.get(2).get("invalidRawString"));

		// Ids can be given bare or as node#dbtId; only the two named records come back, still
		// newest first.
		infos = (List<Map<String, Object>>) query(0, "102,node1#101");
		assertEquals(2, infos.size());
		assertEquals("101", infos.get(1).get("dbtId"));
	}

	@Test
	void pastTwentyKeysTheAnswerSplits() throws Exception {
		for (int i = 0; i < 21; i++) {
			set("dao:dbthread:node#" + i, "usr=u,pcode=p,mod=m,srv=s,mth=x,time=" + i, 60);
		}
		Map<String, Object> result = (Map<String, Object>) query(0, null);
		// 21 keys is more than 20, so the answer becomes a map: the first 20 records in queryList
		// and the key left over, without its prefix, as noQueryKeys.
		assertEquals(20, ((List<?>) result.get("queryList")).size());
		assertTrue(result.get("noQueryKeys").toString().matches("node#\\d+"), result.toString());
	}

	@Test
	void heartbeatsAndClientsAreListed() throws Exception {
		set("schedule:heartbeat:node1", "alive", 30);
		List<Map<String, Object>> beats = (List<Map<String, Object>>) query(1, null);
		assertEquals(1, beats.size());
		assertEquals("schedule:heartbeat:node1", beats.get(0).get("key"));
		assertTrue(((Double) beats.get(0).get("ttl")) > 0);

		Map<String, Object> clients = (Map<String, Object>) query(2, null);
		// count matches the length of the client list, and the list includes the connection that
		// is itself running CLIENT LIST.
		assertEquals(((List<?>) clients.get("list")).size(), ((Double) clients.get("count")).intValue());
		assertTrue(clients.get("list").toString().contains("cmd=client"), clients.toString());
	}

	@Test
	void queriesAtTheSameTimeOnTwoHostNamesEachGetTheirAnswer() throws Exception {
		set("dao:dbthread:node1#101", "usr=tom,pcode=P1,mod=erp,srv=ProductService,mth=getAll,time=1000", 60);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Object>> answers = new ArrayList<>();
		// 40 queries on 4 threads alternate between two host names for the same Redis, so answers
		// for different hosts overlap in time; each must still hold key 101.
		for (int i = 0; i < 40; i++) {
			String host = i % 2 == 0 ? "127.0.0.1" : "localhost";
			answers.add(pool.submit(() -> query(host, 0, null)));
		}
		try {
			for (Future<Object> answer : answers) {
				assertEquals("101", ((List<Map<String, Object>>) answer.get()).get(0).get("dbtId"));
			}
		} finally {
			pool.shutdown();
		}
	}

	@Test
	void anEmptyIpAnswersTheError() throws Exception {
		// Sent as raw JSON so the empty redisIp reaches the service, which answers 500 with its
		// message.
		HttpResponse<String> response = TestServer.send("POST", QUERY, "{\"redisIp\":\"\",\"redisPort\":\"6379\",\"queryMode\":0}");
		assertEquals(500, response.statusCode());
		assertTrue(response.body().contains("IP is null or empty!"), response.body());
	}
}
