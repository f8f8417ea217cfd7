/*
 * Tests the metadata endpoints against a live MariaDB schema: connecting, listing a table's
 * columns, generating metadata rows for a table, turning them into SQL, and executing that SQL.
 * Before each test the schema is rebuilt, so each test starts with empty metadata tables and one
 * product table. Results are checked both through the service and with plain JDBC through update
 * and query, which open their own connections.
 */
package com.drarenor.testcenter.dwrequester.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.testcenter.dwrequester.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Needs MariaDB on 127.0.0.1:3306 with the database dwtest owned by dwtest/dwtest (see .ci/run).
 */
@SuppressWarnings("unchecked")
class MetadataServiceTest {
	private static final String SERVICE = "/testcenter/dwrequester/service/metadata/";
	private static final String JDBC_URL = "jdbc:mysql://127.0.0.1:3306/dwtest";

	@BeforeEach
	void freshSchemaAndConnection() throws Exception {
		TestServer.start();
		String schema = new String(Files.readAllBytes(Paths.get("sql/dw_rdbms_metadata.sql")), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection(JDBC_URL, "dwtest", "dwtest");
				Statement statement = connection.createStatement()) {
			// Drops the product table and the three metadata tables, so the script and the product
			// table can be created again.
			statement.execute("drop table if exists product, dw_rdbms_relations, dw_rdbms_tables, dw_rdbms_fields");
			// The script is split at each ';', and only the chunks that contain CREATE are run.
			for (String sql : schema.split(";")) {
				if (sql.contains("CREATE")) {
					statement.execute(sql);
				}
			}
			// The Java text holds two backslashes, which the database's string escaping turns into
			// one, so the table comment ends in a single backslash.
			statement.execute("create table product (id int auto_increment primary key comment 'ID',"
					+ " name varchar(50) not null default 'n/a' comment '名稱', price decimal(10,2)) comment = '產品\\\\'");
		}
		// Later calls such as getColumnNames send no connection details, so they depend on this
		// connection being made through the service first.
		assertEquals(true, connect("dwtest").get("success"));
	}

	private static Map<String, Object> connect(String password) throws Exception {
		return TestServer.postJson(SERVICE + "connectDatabase",
				Map.of("url", "127.0.0.1:3306", "schema", "dwtest", "id", "dwtest", "password", password));
	}

	@Test
	void connectDatabaseAnswersTheSchemaTablesOrTheError() throws Exception {
		// Table names come back in alphabetical order.
		assertEquals(List.of("dw_rdbms_fields", "dw_rdbms_relations", "dw_rdbms_tables", "product"),
				connect("dwtest").get("tableNames"));

		// A wrong password still answers 200, with success false and the database's message, since
		// postJson would throw on any other status.
		Map<String, Object> failed = connect("wrong");
		assertEquals(false, failed.get("success"));
		assertTrue(failed.get("message").toString().contains("Access denied"));
	}

	@Test
	void getColumnNamesStartsWithAnEmptyName() throws Exception {
		// The body is the JSON string "product"; the list starts with an empty name, followed by
		// the columns in table order.
		Map<String, Object> result = TestServer.postJson(SERVICE + "getColumnNames", "product");
		assertEquals(List.of("", "id", "name", "price"), result.get("column_names"));
	}

	@Test
	void metadataIsGeneratedTurnedIntoSqlsAndWritten() throws Exception {
		// No metadata is stored yet, so the table row and every field row come back as new.
		Map<String, Object> generated = TestServer.postJson(SERVICE + "generateMetadata", List.of("product"));
		Map<String, Object> table = list(generated, "dw_rdbms_tables").get(0);
		assertEquals("new", table.get("data_row_state"));
		// Gson has already unescaped the JSON, so this Java literal is the comment with its one
		// backslash.
		assertEquals("產品\\", table.get("table_display_name"));
		Map<String, Map<String, Object>> fields = byFieldName(generated);
		assertEquals("new", fields.get("id").get("data_row_state"));
		assertEquals("Y", fields.get("id").get("is_key"));
		assertEquals("Y", fields.get("id").get("is_auto_increment"));
		assertEquals("n/a", fields.get("name").get("default_value"));
		// Numeric attributes such as scale come back as strings.
		assertEquals("2", fields.get("price").get("scale"));

		String sqls = execute(generated);
		// The statements are joined by CRLF: one for the table and one for each of the three
		// fields.
		assertEquals(4, sqls.split("\r\n").length, sqls);
		// the backslash is escaped in the generated script and written as it is
		assertEquals("1 產品\\", query("select count(*), max(table_display_name) from dw_rdbms_tables"));
		assertEquals("3 名稱", query("select count(*), max(field_display_name) from dw_rdbms_fields"));

		// Changes name, drops price and adds a relation row straight in the database, so the next
		// generation is compared against the stored metadata.
		update("alter table product modify name varchar(80) null default 'x' comment '品名', drop price");
		update("insert into dw_rdbms_relations values ('product', 'id,name', 'orders', 'product_id', null)");
		generated = TestServer.postJson(SERVICE + "generateMetadata", List.of("product"));
		assertEquals("no_modified", list(generated, "dw_rdbms_tables").get(0).get("data_row_state"));
		fields = byFieldName(generated);
		assertEquals("no_modified", fields.get("id").get("data_row_state"));
		// Rows that have not changed come back with selected false.
		assertEquals(false, fields.get("id").get("selected"));
		Map<String, Object> name = fields.get("name");
		assertEquals("modified", name.get("data_row_state"));
		assertEquals(List.of("80", "Y", "x", "品名"),
				List.of(name.get("size"), name.get("nullable"), name.get("default_value"), name.get("field_display_name")));
		// A stored field that no longer exists in the table comes back as delete.
		assertEquals("delete", fields.get("price").get("data_row_state"));
		Map<String, Object> relation = list(generated, "dw_rdbms_relations").get(0);
		assertEquals("no_modified", relation.get("data_row_state"));
		// The stored key list 'id,name' is split into primary_table_pk0, pk1 and so on, and unused
		// slots are null.
		assertEquals(List.of("id", "name"), List.of(relation.get("primary_table_pk0"), relation.get("primary_table_pk1")));
		assertEquals(null, relation.get("primary_table_pk2"));

		// Edits the generated relation the way a client would; with its state modified and
		// selected true, the next run stores the new reference key.
		relation.put("reference_table_pk", "product_no");
		relation.put("data_row_state", "modified");
		relation.put("selected", true);
		execute(generated);
		// price was deleted, so two fields remain, and name carries its new size 80 and default x.
		assertEquals("2 80 x", query("select count(*), max(size), max(default_value) from dw_rdbms_fields"));
		assertEquals("product_no", query("select reference_table_pk from dw_rdbms_relations"));
	}

	@Test
	void executeSQLsWritesNothingWhenAStatementFails() throws Exception {
		// The same insert twice, so the second hits the duplicate entry named in the message.
		String good = "insert into dw_rdbms_tables (table_name, delete_constraint) values ('a', 'N');\r\n";
		Map<String, Object> result = TestServer.postJson(SERVICE + "executeSQLs", good + good);
		assertEquals(false, result.get("success"));
		assertTrue(result.get("message").toString().contains("Duplicate entry"));
		// The first, valid insert is not kept either: the whole batch is applied or nothing is.
		assertEquals("0", query("select count(*) from dw_rdbms_tables"));
	}

	/**
	 * Generates the SQL from the map and runs it, failing the test with the service's message if
	 * the run does not succeed.
	 */
	private static String execute(Map<String, Object> generated) throws Exception {
		String sqls = (String) TestServer.postJson(SERVICE + "generateSQLs", generated).get("sqls");
		Map<String, Object> result = TestServer.postJson(SERVICE + "executeSQLs", sqls);
		assertEquals(true, result.get("success"), String.valueOf(result.get("message")));
		return sqls;
	}

	private static List<Map<String, Object>> list(Map<String, Object> generated, String key) {
		return (List<Map<String, Object>>) generated.get(key);
	}

	/**
	 * Maps each field row by its field_name; if a name appears twice, the last row wins.
	 */
	private static Map<String, Map<String, Object>> byFieldName(Map<String, Object> generated) {
		Map<String, Map<String, Object>> fields = new HashMap<>();
		for (Map<String, Object> field : list(generated, "dw_rdbms_fields")) {
			fields.put((String) field.get("field_name"), field);
		}
		return fields;
	}

	private static void update(String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection(JDBC_URL, "dwtest", "dwtest")) {
			connection.createStatement().executeUpdate(sql);
		}
	}

	/**
	 * Reads only the first row and joins its columns with spaces, so count 1 with a comment gives
	 * '1 ' followed by the comment; a null column joins as 'null'.
	 */
	private static String query(String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection(JDBC_URL, "dwtest", "dwtest");
				ResultSet rs = connection.createStatement().executeQuery(sql)) {
			rs.next();
			List<String> values = new ArrayList<>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				values.add(rs.getString(i));
			}
			return String.join(" ", values);
		}
	}
}
