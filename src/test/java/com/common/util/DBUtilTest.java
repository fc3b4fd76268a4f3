/*
 * Exercises DBUtil on in-memory H2 with a person table keyed by a VARCHAR(32) id and a note table
 * with no primary key. It covers a save that generates the key, an update by key, SQL text from
 * getSql, refusal of a keyless update, and key folding in ignoreColumn.
 */
package com.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBUtilTest {
	private Connection conn;
	private DBUtil db;

	@Before
	public void setUp() throws Exception {
		// Without DB_CLOSE_DELAY the in-memory database is dropped when tearDown closes conn, so
		// each test starts with fresh tables.
		conn = DriverManager.getConnection("jdbc:h2:mem:dbutil");
		conn.createStatement().execute("CREATE TABLE person (id VARCHAR(32) PRIMARY KEY, name VARCHAR(20), age INT)");
		conn.createStatement().execute("CREATE TABLE note (text VARCHAR(20))");
		db = new DBUtil(conn);
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	private static Map row(Object... pairs) {
		Map map = new HashMap();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void saveAndUpdateByPrimaryKey() throws Exception {
		// A blank ID makes save generate a 32-character key and write it back under "id".
		// "unknown" is not a column of person and is left out of the INSERT.
		Map data = row("ID", "", "Name", "Ann", "age", 30, "unknown", "x");
		assertEquals(1, db.save("person", data));
		String id = (String) data.get("id");
		assertEquals(32, id.length());
		assertEquals("Ann", db.findFirstColum("SELECT name FROM person WHERE id = ?", id));

		// The upper-case table name still hits the cached metadata for "person".
		assertEquals(1, db.update("PERSON", row("id", id, "NAME", "Bob")));
		assertEquals("Bob", db.findFirstColum("SELECT name FROM person WHERE id = ?", id));
		// a column missing from the map is left alone
		assertEquals(30, db.findFirstColum("SELECT age FROM person WHERE id = ?", id));
	}

	@Test
	public void getSqlWritesValuesAndRunsNothing() throws Exception {
		assertEquals("INSERT INTO person (id, name, age) VALUES ('k1', 'O''Neil', 7)",
				db.getSql("person", row("id", "k1", "name", "O'Neil", "age", 7), 'S'));
		assertEquals("UPDATE person SET name=null WHERE id='k1'",
				db.getSql("person", row("id", "k1", "name", null), 'U'));
		// H2 returns count(*) as a BIGINT, hence 0L.
		assertEquals(0L, db.findFirstColum("SELECT count(*) FROM person"));
	}

	@Test
	public void updateWithoutPrimaryKeyIsRefused() throws Exception {
		db.save("note", row("text", "a"));
		try {
			db.update("note", row("text", "b"));
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("note"));
		}
		// The refusal comes before any SQL runs, so the row still holds "a".
		assertEquals("a", db.findFirstColum("SELECT text FROM note"));
	}

	@Test
	public void ignoreColumnKeepsNonNullWhenKeysFold() {
		Map data = row("Name", "Ann", "NAME", null);
		db.ignoreColumn(data);
		assertEquals(row("name", "Ann"), data);
	}
}
