/*
 * Runs SdeDBHelper on a live connection from Configuration. Each test starts from a rebuilt parcel
 * table and SDE catalog rows that give it srid 4326 and registration 7. Save and update derive
 * OBJECTID and SHAPE from point_x/point_y or geometry_wkt. getSql is checked for its SQL text. The
 * remaining tests cover autoLength column widening and srid caching.
 */
package com.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.common.dbcp.Configuration;
import com.common.dbcp.impl.PropertyImpl;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** Extends PropertyImpl to reach Configuration's connection, as the example does. */
public class SdeDBHelperTest extends PropertyImpl {
	private Connection conn;
	private SdeDBHelper sde;

	@Before
	public void setUp() throws Exception {
		// This object has to be registered as the Configuration instance before getConnection
		// draws from it.
		Configuration.setInstanse(this);
		conn = getConnection();
		sde = new SdeDBHelper(conn, "gis");
		sde.executeUpdate("DROP TABLE IF EXISTS parcel");
		// The stub names the row-id sequence SDE.R plus the registration id, 7 below, so dropping
		// it restarts object ids at 1 in every test.
		sde.executeUpdate("DROP SEQUENCE IF EXISTS SDE.R7");
		sde.executeUpdate("DELETE FROM SDE.ST_GEOMETRY_COLUMNS");
		sde.executeUpdate("DELETE FROM SDE.TABLE_REGISTRY");
		// NAME holds only 10 characters, which the autoLength test overflows on purpose.
		sde.executeUpdate("CREATE TABLE parcel (OBJECTID INT PRIMARY KEY, NAME NVARCHAR2(10), SHAPE VARCHAR(4000))");
		sde.executeUpdate("INSERT INTO SDE.ST_GEOMETRY_COLUMNS VALUES ('GIS', 'PARCEL', 4326)");
		sde.executeUpdate("INSERT INTO SDE.TABLE_REGISTRY VALUES (7, 'PARCEL', 'GIS')");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	@AfterClass
	public static void closePools() {
		// The pools are shared by all tests, so they are shut down once, after the last one.
		shutdown();
	}

	/**
	 * Alternating key/value arguments; an odd count throws ArrayIndexOutOfBoundsException on the
	 * missing value.
	 */
	private static Map row(Object... pairs) {
		Map map = new HashMap();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private Object shape(Object objectId) throws Exception {
		return sde.findFirstColum("SELECT SHAPE FROM parcel WHERE OBJECTID = ?", objectId);
	}

	@Test
	public void saveWithPointTakesObjectIdAndSrid() throws Exception {
		Map first = row("NAME", "a", "point_x", "1.5", "point_y", "2.5");
		sde.save("parcel", first);
		Map second = row("name", "b", "point_x", "3", "point_y", "4");
		sde.save("parcel", second);
		// save puts the new id into the caller's map under lowercase objectid, and accepts NAME or
		// name alike.
		assertEquals(1, first.get("objectid"));
		assertEquals(2, second.get("objectid"));
		assertEquals("SRID=4326;POINT (1.5 2.5)", shape(1));
		// "3" becomes 3.0 because the stub parses coordinates as doubles.
		assertEquals("SRID=4326;POINT (3.0 4.0)", shape(2));
	}

	@Test
	public void saveWithWkt() throws Exception {
		sde.save("parcel", row("geometry_wkt", "LINESTRING(1 2, 3 4)"));
		assertEquals("SRID=4326;LINESTRING(1 2, 3 4)", shape(1));
		// a blank coordinate writes no shape
		sde.save("parcel", row("point_x", "5", "point_y", ""));
		assertNull(shape(2));
	}

	@Test
	public void updateKeepsObjectIdAndBlankPointClearsShape() throws Exception {
		Map data = row("name", "a", "point_x", "1", "point_y", "2");
		sde.save("parcel", data);
		// update returns the affected row count; a blank or null coordinate sets SHAPE to null.
		assertEquals(1, sde.update("parcel", row("OBJECTID", 1, "name", "b", "point_x", "", "point_y", null)));
		assertEquals("b", sde.findFirstColum("SELECT NAME FROM parcel WHERE OBJECTID = 1"));
		assertNull(shape(1));
		// on Oracle the null shape passes the CLOB branch as well
		SdeDBHelper ora = new SdeDBHelper(conn, "gis") {
			public String getDbType() {
				return "ora";
			}
		};
		assertEquals(1, ora.update("parcel", row("OBJECTID", 1, "name", "c", "point_x", "", "point_y", "")));
	}

	@Test
	public void getSqlWritesGeometryText() throws Exception {
		// The new objectid is quoted, the apostrophe is doubled, and " 1E+3 " is trimmed and
		// written as 1000.
		assertEquals("INSERT INTO parcel (objectid, name, shape) VALUES ('1', 'O''Neil', SDE.ST_POINT(1000,2,4326))",
				sde.getSql("parcel", row("name", "O'Neil", "point_x", " 1E+3 ", "point_y", "2"), 'S'));
		// 'U' keys the UPDATE on objectid, and the WKT prefix POLYGON picks SDE.ST_POLYGON.
		assertEquals("UPDATE parcel SET shape=SDE.ST_POLYGON('POLYGON((0 0, 1 1, 0 0))',4326) WHERE objectid=5",
				sde.getSql("parcel", row("objectid", 5, "geometry_wkt", "POLYGON((0 0, 1 1, 0 0))"), 'U'));
		try {
			sde.getSql("parcel", row("geometry_wkt", "POINT) OR 1=1 --(1 2)"), 'S');
			fail();
		} catch (IllegalArgumentException e) {
			// the prefix is pasted into the SQL, so it must be a plain name
		}
	}

	@Test
	public void autoLengthWidensColumnBeforeWriting() throws Exception {
		sde.setAutoLength(true);
		// The 23-character name exceeds the column's 10, so the column is widened (to 30 here)
		// before the insert.
		sde.save("parcel", row("name", "12345678901234567890123"));
		assertEquals(30, ((Number) sde.findFirstColum("SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_NAME = 'PARCEL' AND COLUMN_NAME = 'NAME'")).intValue());
		assertEquals("12345678901234567890123", sde.findFirstColum("SELECT NAME FROM parcel"));
	}

	@Test
	public void sridIsKeptAfterFirstLookup() throws Exception {
		assertEquals("4326", sde.getSrid("parcel"));
		// After the first lookup the srid is cached per helper, and "PARCEL" hits the same entry
		// as "parcel"; only a new helper sees 3857.
		sde.executeUpdate("UPDATE SDE.ST_GEOMETRY_COLUMNS SET SRID = 3857");
		assertEquals("4326", sde.getSrid("PARCEL"));
		assertEquals("3857", new SdeDBHelper(conn, "gis").getSrid("parcel"));
	}
}
