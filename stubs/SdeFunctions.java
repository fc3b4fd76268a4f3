/*
 * The geometry functions return plain text rather than geometry values, and nextRowId ignores its
 * owner argument and creates the sequence if it is absent.
 */
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the ArcSDE functions that SdeDBHelper calls, behind the aliases of sde.sql: the
 * ST_ constructors give the geometry as text with its srid, e.g. "SRID=4326;POINT (1.5 2.5)",
 * and NEXT_ROW_ID counts 1, 2, 3 ... for each registration from a sequence.
 */
public class SdeFunctions {

	/** ST_POINT(text, srid): the text "x,y" or point WKT */
	public static String stPoint(String text, int srid) {
		String[] xy = text.trim().replaceAll("(?i)^POINT\\s*\\((.*)\\)$", "$1").trim().split("\\s*,\\s*|\\s+");
		if (xy.length != 2) {
			throw new IllegalArgumentException("Not a point: " + text);
		}
		return stPoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), srid);
	}

	/** ST_POINT(x, y, srid) */
	public static String stPoint(double x, double y, int srid) {
		return "SRID=" + srid + ";POINT (" + x + " " + y + ")";
	}

	public static String stLinestring(String wkt, int srid) {
		return geometry("LINESTRING", wkt, srid);
	}

	public static String stPolygon(String wkt, int srid) {
		return geometry("POLYGON", wkt, srid);
	}

	private static String geometry(String type, String wkt, int srid) {
		String text = wkt.trim();
		if (!text.matches("(?i)" + type + "\\s*\\(.*\\)")) {
			throw new IllegalArgumentException("Not a " + type + ": " + wkt);
		}
		return "SRID=" + srid + ";" + text;
	}

	/** NEXT_ROW_ID(owner, registrationId): the next row id of the registration */
	public static long nextRowId(Connection conn, String owner, int registrationId) throws SQLException {
		String sequence = "SDE.R" + registrationId;
		Statement st = conn.createStatement();
		try {
			st.execute("CREATE SEQUENCE IF NOT EXISTS " + sequence);
			ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + sequence);
			rs.next();
			return rs.getLong(1);
		} finally {
			st.close();
		}
	}
}
