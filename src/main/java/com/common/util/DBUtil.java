/*
 * Builds and runs INSERT and UPDATE statements from a Map of column values over one JDBC
 * connection. buildSql drives both. It folds the map's keys to lower case, reads the table's
 * column metadata (cached per table in tableMetaMap), then walks the columns in metadata order,
 * keeping only those the map holds unless isExclude says otherwise. Primary-key columns go into
 * the WHERE clause of an update, and an insert can give them a generated UUID. With a params list
 * it writes ? placeholders and collects the values for executeUpdate; without one it writes
 * literal values for getSql. The caller's map is changed in place.
 */
package com.common.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Writes a Map into a table: save inserts ('S'), update updates the row named by the primary key
 * ('U'), getSql gives the same statement as text. Subclasses change the SQL through the hooks
 * ignoreColumn, isExclude, excpreParam, excpreObject, formatValue, setParameter and createUuid.
 */
public class DBUtil {
	/**
	 * Used for metadata reads and every statement. DBUtil does not close it, but it closes the
	 * statements and result sets it opens in finally blocks.
	 */
	protected Connection conn;
	/**
	 * A ReflectMap, so "person" and "PERSON" share one entry. Entries are not refreshed, so a
	 * table altered after its first use keeps the columns read at that time.
	 */
	protected Map tableMetaMap = new ReflectMap(); // 表名 -> 字段信息

	public DBUtil(Connection conn){
		this.conn = conn;
	}

	/**
	 * "ora" for Oracle, else the database product name in lower case.
	 */
	public String getDbType() throws SQLException{
		// H2, for example, reports "H2" and so gives "h2".
		String name = conn.getMetaData().getDatabaseProductName().toLowerCase();
		return name.contains("oracle") ? "ora" : name;
	}

	/**
	 * The table's columns, read once from JDBC metadata: column name (any case) -> a map with
	 * typeName, size and key (in the primary key).
	 */
	public Map getMetaData(String tableName) throws SQLException{
		Map columMeta = (Map) tableMetaMap.get(tableName);
		if(columMeta != null){
			return columMeta;
		}
		columMeta = new ReflectMap();
		DatabaseMetaData meta = conn.getMetaData();
		// The name is cased the way the database stores unquoted identifiers, so on H2 "person" is
		// looked up as "PERSON". The name is passed as given when neither flag is set.
		String table = meta.storesUpperCaseIdentifiers() ? tableName.toUpperCase()
				: meta.storesLowerCaseIdentifiers() ? tableName.toLowerCase() : tableName;
		// Null catalog and schema match every schema, so same-named tables in several schemas put
		// their columns into one map, with later ones overwriting earlier ones of the same name.
		ResultSet rs = meta.getColumns(null, null, table, null);
		try{
			while(rs.next()){
				Map colum = new HashMap();
				colum.put("typeName", rs.getString("TYPE_NAME"));
				colum.put("size", Integer.valueOf(rs.getInt("COLUMN_SIZE")));
				colum.put("key", Boolean.FALSE);
				columMeta.put(rs.getString("COLUMN_NAME"), colum);
			}
		}finally{
			rs.close();
		}
		// Keys are marked only after all columns are read; a key column missing from that list is
		// skipped.
		rs = meta.getPrimaryKeys(null, null, table);
		try{
			while(rs.next()){
				Map colum = (Map) columMeta.get(rs.getString("COLUMN_NAME"));
				if(colum != null) colum.put("key", Boolean.TRUE);
			}
		}finally{
			rs.close();
		}
		// Cached under the caller's spelling. An unknown table caches an empty map, so its INSERT
		// later comes out with no columns.
		tableMetaMap.put(tableName, columMeta);
		return columMeta;
	}

	public int getColumSize(Map columMeta, String columName){
		Map colum = (Map) columMeta.get(columName);
		// -1 when the table has no such column.
		return colum == null ? -1 : ((Integer) colum.get("size")).intValue();
	}

	public void setColumSize(Map columMeta, String columName, int size){
		Map colum = (Map) columMeta.get(columName);
		if(colum != null) colum.put("size", Integer.valueOf(size));
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public boolean isBank(String value){
		return value == null || value.trim().length() == 0;
	}

	/**
	 * The first column of the first row, or null.
	 */
	public Object findFirstColum(String sql, Object... params) throws SQLException{
		// Closing the statement in finally also closes its result set, as JDBC requires, so rs is
		// not closed by hand.
		PreparedStatement ps = prepare(sql, params);
		try{
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}finally{
			ps.close();
		}
	}

	public int executeUpdate(String sql, Object... params) throws SQLException{
		PreparedStatement ps = prepare(sql, params);
		try{
			return ps.executeUpdate();
		}finally{
			ps.close();
		}
	}

	/** the statement with params bound through setParameter */
	private PreparedStatement prepare(String sql, Object[] params) throws SQLException{
		PreparedStatement ps = conn.prepareStatement(sql);
		try{
			// Parameters are 1-based, so params[0] binds the first ?. If binding fails with an
			// SQLException, the statement is closed before the rethrow, because the caller never
			// receives it and could not close it.
			for(int i = 0; i < params.length; i++){
				setParameter(ps, i + 1, params[i]);
			}
		}catch(SQLException e){
			ps.close();
			throw e;
		}
		return ps;
	}

	/**
	 * Hook for subclasses; the default leaves type mapping to the driver through setObject.
	 */
	public void setParameter(PreparedStatement ps, int i, Object obj) throws SQLException{
		ps.setObject(i, obj);
	}

	/**
	 * Folds the map's keys to lower case in place; a null value never replaces a non-null one.
	 */
	public void ignoreColumn(Map dataMap){
		if(dataMap == null){
			return;
		}
		// Example: {"Name":"Ann","NAME":null} folds to {"name":"Ann"} in either iteration order.
		// When both values are non-null, the one met later in iteration wins.
		Map folded = new HashMap();
		Iterator it = dataMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry) it.next();
			String key = String.valueOf(entry.getKey()).toLowerCase();
			if(entry.getValue() != null || !folded.containsKey(key)){
				folded.put(key, entry.getValue());
			}
		}
		// The map is refilled in place so the caller sees the folded keys, and so the lower-case
		// column names that buildSql takes from tableMeta can find them with dataMap.get.
		dataMap.clear();
		dataMap.putAll(folded);
	}

	/**
	 * def is true when the map has no entry for the column, so by default an absent column is
	 * skipped and an update leaves it unchanged. A key present with a null value is still written,
	 * as null.
	 */
	public boolean isExclude(Map dataMap, String tableName, String columName,
			Object columValue, char symbol, boolean def){
		return def;
	}

	/**
	 * Writes one placeholder with a trailing ", "; buildSql trims the last separator.
	 */
	public void excpreParam(StringBuffer sql, Map dataMap, String tableName, String columName, char symbol){
		if('U' == symbol){
			sql.append(columName).append("=");
		}
		sql.append("?, ");
	}

	/**
	 * Hook to convert a bound value; the default passes it through unchanged.
	 */
	public Object excpreObject(Map dataMap, String tableName, String columName,
			String typeName, Object columValue, char symbol){
		return columValue;
	}

	/**
	 * The value as SQL text: null, a number as it is, anything else quoted with ' doubled.
	 */
	public String formatValue(Map dataMap, String tableName, String columName,
			String typeName, Object columValue, char symbol){
		// Example: O'Neil becomes 'O''Neil' and 7 stays 7. Any other type, such as a date, is
		// quoted from its toString.
		if(columValue == null){
			return "null";
		}
		if(columValue instanceof Number){
			return columValue.toString();
		}
		return "'" + columValue.toString().replace("'", "''") + "'";
	}

	/**
	 * A new UUID without dashes for a key column that holds text of 32 characters or more, else
	 * null.
	 */
	public Object createUuid(Map tableMeta, String tableName, String columName) throws Exception{
		// colum is null for a column not in tableMeta, and the next line then throws. buildSql
		// only passes names taken from tableMeta. For person.id VARCHAR(32) the result is 32 hex
		// characters; an INT key gets null and keeps its given value.
		Map colum = (Map) tableMeta.get(columName);
		String typeName = String.valueOf(colum.get("typeName")).toUpperCase();
		if((typeName.contains("CHAR") || typeName.contains("TEXT")) && getColumSize(tableMeta, columName) >= 32){
			return UUID.randomUUID().toString().replace("-", "");
		}
		return null;
	}

	public int save(String tableName, Map dataMap) throws Exception{
		List params = new ArrayList();
		// buildSql fills params while it builds the SQL. Java evaluates the arguments left to
		// right, so params is complete when toArray runs.
		return executeUpdate(buildSql(tableName, dataMap, 'S', params), params.toArray());
	}

	public int update(String tableName, Map dataMap) throws Exception{
		List params = new ArrayList();
		return executeUpdate(buildSql(tableName, dataMap, 'U', params), params.toArray());
	}

	/**
	 * The INSERT ('S') or UPDATE ('U') that save or update would run, values written by
	 * formatValue; nothing is run.
	 */
	public String getSql(String tableName, Map dataMap, char symbol) throws Exception{
		return buildSql(tableName, dataMap, symbol, null);
	}

	/** params null: values as SQL text, else placeholders and their values added to params */
	private String buildSql(String tableName, Map dataMap, char symbol, List params) throws Exception{
		// Keys are folded first so that the lower-case column names from tableMeta match them.
		ignoreColumn(dataMap);
		Map tableMeta = getMetaData(tableName);
		StringBuffer names = new StringBuffer();
		StringBuffer values = new StringBuffer();
		StringBuffer where = new StringBuffer();
		List keyValues = new ArrayList();
		// Columns come out in metadata order because ReflectMap is a LinkedHashMap, and that fixes
		// the column order in INSERT and SET.
		Iterator it = tableMeta.keySet().iterator();
		while(it.hasNext()){
			String columName = (String) it.next();
			Map colum = (Map) tableMeta.get(columName);
			String typeName = (String) colum.get("typeName");
			Object columValue = dataMap.get(columName);
			if(Boolean.TRUE.equals(colum.get("key"))){
				if('U' == symbol){
					where.append(where.length() == 0 ? " WHERE " : " AND ").append(columName).append("=");
					// getSql writes the key as text. Otherwise the key value waits in keyValues so
					// that its ? binds after every SET value, matching where the WHERE clause sits
					// in the statement.
					if(params == null){
						where.append(formatValue(dataMap, tableName, columName, typeName, columValue, symbol));
					}else{
						where.append("?");
						keyValues.add(columValue);
					}
					// Key columns never appear in an update's SET list.
					continue;
				}
				// Common.checkNull turns null, blanks and the text "null" into "" (see
				// CommonTest). Such a key gets a UUID when createUuid returns one, and the UUID is
				// written back into the caller's map.
				if('S' == symbol && isBank(Common.checkNull(columValue))){
					Object uuid = createUuid(tableMeta, tableName, columName);
					if(uuid != null){
						columValue = uuid;
						dataMap.put(columName, uuid);
					}
				}
			}
			if(isExclude(dataMap, tableName, columName, columValue, symbol, !dataMap.containsKey(columName))){
				continue;
			}
			names.append(columName).append(", ");
			if(params == null){
				if('U' == symbol){
					values.append(columName).append("=");
				}
				values.append(formatValue(dataMap, tableName, columName, typeName, columValue, symbol)).append(", ");
			}else{
				excpreParam(values, dataMap, tableName, columName, symbol);
				params.add(excpreObject(dataMap, tableName, columName, typeName, columValue, symbol));
			}
		}
		// names and values grow by one entry per kept column, so both lose their trailing ", "
		// together. An UPDATE ignores names.
		if(values.length() > 0){
			names.setLength(names.length() - 2);
			values.setLength(values.length() - 2);
		}
		if('U' == symbol){
			// An UPDATE with no key column would change every row, so it throws here, before any
			// SQL has run.
			if(where.length() == 0){
				throw new SQLException("No primary key, update refused: " + tableName);
			}
			if(params != null){
				params.addAll(keyValues);
			}
			return "UPDATE " + tableName + " SET " + values + where;
		}
		// With no kept columns this yields INSERT INTO t () VALUES ().
		return "INSERT INTO " + tableName + " (" + names + ") VALUES (" + values + ")";
	}
}
