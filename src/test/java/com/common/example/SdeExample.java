/*
 * Runnable demo that installs itself as the Configuration instance and takes the default pooled
 * connection. It creates a ROAD table and adds rows for it to SDE.ST_GEOMETRY_COLUMNS and
 * SDE.TABLE_REGISTRY. It then saves a point and a line through SdeDBHelper, updates the point,
 * prints the INSERT that getSql builds, and lists the rows. Extending PropertyImpl gives
 * unqualified access to the static getConnection and shutdown.
 */
package com.common.example;

import com.common.dbcp.Configuration;
import com.common.dbcp.impl.PropertyImpl;
import com.common.util.SdeDBHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes rows of a feature table through SdeDBHelper on the SDE stand-in (stubs/), with the pool
 * of dbcppool.properties. Run: mvn -B test-compile exec:java
 */
public class SdeExample extends PropertyImpl {

	public static void main(String[] args) throws Exception {
		Configuration.setInstanse(new SdeExample());
		Connection conn = getConnection();
		SdeDBHelper sde = new SdeDBHelper(conn, "gis");
		sde.executeUpdate("CREATE TABLE ROAD (OBJECTID INT PRIMARY KEY, NAME NVARCHAR2(50), SHAPE VARCHAR(4000))");
		sde.executeUpdate("INSERT INTO SDE.ST_GEOMETRY_COLUMNS VALUES ('GIS', 'ROAD', 4326)");
		sde.executeUpdate("INSERT INTO SDE.TABLE_REGISTRY VALUES (1, 'ROAD', 'GIS')");

		Map point = new HashMap();
		point.put("name", "gate");
		point.put("point_x", "113.25");
		point.put("point_y", "23.12");
		sde.save("ROAD", point);

		Map line = new HashMap();
		line.put("name", "main road");
		line.put("geometry_wkt", "LINESTRING(113.2 23.1, 113.3 23.2)");
		sde.save("ROAD", line);

		// Reuses the map that save already passed through, changing only the name.
		point.put("name", "north gate");
		sde.update("ROAD", point);

		Map other = new HashMap();
		other.put("name", "O'Neil street");
		other.put("geometry_wkt", "LINESTRING(1 2, 3 4)");
		// Prints the statement only; the O'Neil row is not inserted.
		System.out.println(sde.getSql("ROAD", other, 'S'));

		ResultSet rs = conn.createStatement().executeQuery("SELECT OBJECTID, NAME, SHAPE FROM ROAD ORDER BY OBJECTID");
		while(rs.next()){
			System.out.println(rs.getInt(1) + " | " + rs.getString(2) + " | " + rs.getString(3));
		}
		rs.close();
		conn.close();
		// Closes the pools after the wrapper is closed.
		shutdown();
	}
}
