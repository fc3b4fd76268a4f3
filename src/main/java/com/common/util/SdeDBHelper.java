/*
 * Extends the generic DBUtil SQL building so that a "shape" column is filled from the
 * point_x/point_y entries or the geometry_wkt entry of the data map and wrapped in an SDE.ST_
 * constructor call carrying the table's SRID. The overridden hooks work together: isExclude
 * decides whether shape or objectid takes part, excpreParam writes the placeholder, and
 * excpreObject supplies the bound value, while formatValue builds the inline literal form instead.
 * SRIDs are cached per table and user in sridMap, and on insert ('S') objectid is taken from the
 * SDE row-id function. On Oracle, parameter strings over 4000 characters are bound as temporary
 * CLOBs.
 */
package com.common.util;

import com.common.dbsch.SysConnection;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.CLOB;

public class SdeDBHelper extends DBUtil{
	/**
	 * Data-map keys the geometry is read from; when both point keys are present they take
	 * precedence over geometryWKT.
	 */
	public String pointX = "point_x";
	public String pointY = "point_y";
	public String geometryWKT = "geometry_wkt";
	protected String userName; // SDE 账号
	/**
	 * Keyed "tableName_userName"; only successful lookups are stored, so a failed lookup is
	 * retried on the next call.
	 */
	protected Map<String, String> sridMap = new ReflectMap();
	/**
	 * When true, a value longer than the column's recorded size makes excpreObject/formatValue
	 * widen the column before binding.
	 */
	protected boolean isAutoLength = false;//自动调整字段长度
	
	public SdeDBHelper(Connection  conn, String userName){
		super(conn);
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public void ignoreColumn(Map dataMap) {
		// Adds objectId and shape as null only when absent, so existing values are kept and the
		// keys exist before the superclass runs.
		if(dataMap != null){
			if(!dataMap.containsKey("objectId")){
				dataMap.put("objectId", null);
			}
			if(!dataMap.containsKey("shape")){
				dataMap.put("shape", null);
			}
		}
		super.ignoreColumn(dataMap);
	}
	
	@Override
	public boolean isExclude(Map dataMap, String tableName, String columName,
			Object columValue, char symbol, boolean def) {
		// On update objectid is always excluded, so a row's id is never rewritten.
		if(symbol == 'U' && "objectid".equalsIgnoreCase(columName)){
			return true;
		}
		// With point keys, an update always keeps shape so a null can clear it, while an insert
		// keeps it only if both coordinates are non-blank; e.g. point_x "1", point_y "" on insert
		// excludes it.
		if("shape".equalsIgnoreCase(columName)){
			if(dataMap.containsKey(pointX) && dataMap.containsKey(pointY)){
				if(symbol == 'U'){
					return false;//如果是修改，那么我可以认为用户向如果清空字段数据，可以传 null
				}
				String x_value = Common.checkNull(dataMap.get(pointX));
				String y_value = Common.checkNull(dataMap.get(pointY));
				if(!isBank(x_value) && !isBank(y_value)){
					return false;
				}
				return true;
			}
			else if(dataMap.containsKey(geometryWKT)){
				if(symbol == 'U'){
					return false;
				}
				String wkt = Common.checkNull(dataMap.get(geometryWKT));
				return isBank(wkt);
			}
			// Without point or WKT keys, shape is excluded for every symbol.
			return true;
		}
		return super.isExclude(dataMap, tableName, columName, columValue, symbol, def);
	}
	
	@Override
	public void excpreParam(StringBuffer sql, Map dataMap, String tableName, String columName, char symbol){
		// With srid "3", points give "SDE.ST_POINT(?,3), " and WKT "LINESTRING(1 2, 3 4)" gives
		// "SDE.ST_LINESTRING(?,3), "; if a coordinate is blank the bare "?" remains.
		if("shape".equalsIgnoreCase(columName) && ('U'==symbol || 'S' == symbol)){
			String srid = getSrid(tableName); 
			String st = "?";
			if(dataMap.containsKey(pointX) && dataMap.containsKey(pointY)){
				String x = Common.checkNull(dataMap.get(pointX));
				String y = Common.checkNull(dataMap.get(pointY));
				if(!(Common.isCheckNull(x)) && !(Common.isCheckNull(y))){
					st = new StringBuilder("SDE.ST_POINT(?,").append(srid).append(")").toString();
				}
			} else if(dataMap.containsKey(geometryWKT)){
				String xy =  Common.checkNull(dataMap.get(geometryWKT));
				// Keeps the text before the first '('; without a '(' the whole string is kept and
				// geometryType rejects it if it is not a single identifier.
				String prefix = xy.replaceAll("^([^\\(]+)\\(.*$", "$1"); //"LINESTRING(111.11 222.22, 333.33 444.44)"
				if(!(Common.isCheckNull(xy))){
					st = new StringBuilder("SDE.ST_").append(geometryType(prefix)).append("(?,").append(srid).append(")").toString();
				}
			}
			if('U'==symbol){
				sql.append(new StringBuilder(columName).append("=").append(st).append(", ").toString());
			} else{
				sql.append(new StringBuilder(st).append(", ").toString());
			}
			// Returning here keeps the superclass from appending shape a second time.
			return;
		}
		super.excpreParam(sql, dataMap, tableName, columName, symbol);
	}
	
	@Override
	public Object excpreObject(Map dataMap, String tableName, String columName,
			String typeName, Object columValue, char symbol) {
		// Returns before the superclass: "x,y" such as "1.5,2.5" for points, the raw WKT
		// otherwise, or null when blank.
		if("shape".equalsIgnoreCase(columName)){
			String st = null;
			if(dataMap.containsKey(pointX) && dataMap.containsKey(pointY)){
				String x = Common.checkNull(dataMap.get(pointX));
				String y = Common.checkNull(dataMap.get(pointY));
				if(!(Common.isCheckNull(x)) && !(Common.isCheckNull(y))){
					st = new StringBuilder(x).append(",").append(y).toString();
				}
			} else if(dataMap.containsKey(geometryWKT)){
				String xy =  Common.checkNull(dataMap.get(geometryWKT));
				if(!(Common.isCheckNull(xy))){
					st = xy;
				}
			}
			return st;
		}
		else if("objectid".equalsIgnoreCase(columName)){ //检查 objectid
            // On insert the caller's value is replaced by the next SDE row id; the value must be a
            // numeric string, since new Integer throws NumberFormatException on null or
            // non-digits.
            if(symbol =='S'){
            	columValue = getObjectId(tableName);
            }
            dataMap.put("objectid", new Integer((String) columValue));
        } 
		else if(isAutoLength){//设置 字段长度自动调整
			try{
		        Map columMeta = getMetaData(tableName);
		        int size = getColumSize(columMeta, columName);
				// A null value counts as -1, so it never triggers widening.
				int real_size = columValue == null ? -1:columValue.toString().length();

		        if (real_size > size) { // 如果数据太长，则自动调整
		            int newSize = real_size;
		            // Rounds up to the next multiple of ten: 23 becomes 23 - 3 + 10 = 30, while 40
		            // stays 40.
		            if (real_size%10 != 0) {
		                newSize = real_size - real_size%10 + 10;
		            } 
		            String sql = new StringBuilder("alter table ").append(tableName).append(" modify ").append(columName).append(" NVARCHAR2(").append(newSize).append(")").toString();
		            executeUpdate(sql);
		            // Updating the cached metadata stops the next row of the same length from
		            // issuing another ALTER.
		            setColumSize(columMeta, columName, newSize);
		        }
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		
		return super.excpreObject(dataMap, tableName, columName, typeName, columValue, symbol);
	}
	
	@Override
	public String formatValue(Map dataMap, String tableName, String columName,
			String typeName, Object columValue, char symbol) {
		if("shape".equalsIgnoreCase(columName)){
			String srid = getSrid(tableName);
			String st = null;
			if(dataMap.containsKey(pointX) && dataMap.containsKey(pointY)){
				String x = Common.checkNull(dataMap.get(pointX));
				String y = Common.checkNull(dataMap.get(pointY));
				if(!(Common.isCheckNull(x)) && !(Common.isCheckNull(y))){
					// Coordinates pass through numberLiteral, so " 1.50 " becomes 1.50 and "1E+3"
					// becomes 1000; non-numeric text throws NumberFormatException.
					st = new StringBuilder("SDE.ST_POINT(").append(numberLiteral(x)).append(",").append(numberLiteral(y)).append(",").append(srid).append(")").toString();
				}
			} else if(dataMap.containsKey(geometryWKT)){
				String xy =  Common.checkNull(dataMap.get(geometryWKT));
				String prefix = xy.replaceAll("^([^\\(]+)\\(.*$", "$1"); //"LINESTRING(111.11 222.22, 333.33 444.44)"
				if(!(Common.isCheckNull(xy))){
					// Single quotes are doubled so the WKT stays one SQL string literal.
					st = new StringBuilder("SDE.ST_").append(geometryType(prefix)).append("('").append(xy.replace("'", "''")).append("',").append(srid).append(")").toString();
				}
			} 
			return st;
		} else if("objectid".equalsIgnoreCase(columName)){ //检查 objectid
            if(symbol =='S'){
            	columValue = getObjectId(tableName);
            }
            // Stored as given here, unlike the Integer that excpreObject stores.
            dataMap.put("objectid", columValue);
        }else if(isAutoLength){//设置 字段长度自动调整
			try{
		        Map columMeta = getMetaData(tableName);
		        int size = getColumSize(columMeta, columName);
				int real_size = columValue == null ? -1:columValue.toString().length();

		        if (real_size > size) { // 如果数据太长，则自动调整
		            int newSize = real_size;
		            if (real_size%10 != 0) {
		                newSize = real_size - real_size%10 + 10;
		            } 
		            String sql = new StringBuilder("alter table ").append(tableName).append(" modify ").append(columName).append(" NVARCHAR2(").append(newSize).append(")").toString();
		            executeUpdate(sql);
		            setColumSize(columMeta, columName, newSize);
		        }
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return super.formatValue(dataMap, tableName, columName, typeName, columValue, symbol);
	}
	
	@Override
	public void setParameter(PreparedStatement ps, int i, Object obj) throws SQLException {
		// Applies to any non-null parameter whose string form exceeds 4000 characters, not only
		// geometry.
		if("ora".equals(getDbType()) && obj != null){
			String geometry = obj.toString();
			if(geometry.length() > 4000){ // 超长内容以 clob 方式传入
				Clob clob = initClob(geometry);
		        ps.setClob(i, clob);
				return;
			}
		}
		super.setParameter(ps, i, obj);
	}
	
	///  只做 oracle clob 的处理 
	public Clob initClob(String geometry) throws SQLException {
        CLOB clob = null;
        Writer writer = null;
        try {
            // The temporary CLOB lasts for the session. If creation or writing fails, it is freed
            // and the SQLException reaches the caller.
            clob = CLOB.createTemporary(getOracleConnection(), false, CLOB.DURATION_SESSION);
            clob.open(CLOB.MODE_READWRITE);
            writer = clob.setCharacterStream(0L);
            writer.write(geometry.toCharArray());
            writer.flush();
            // Closing inside the try and nulling the writer makes the finally block skip a second
            // close.
            writer.close();
            writer = null;
        } catch (Exception e) {
            if (clob != null) {
            	clob.freeTemporary();
            }
            throw new SQLException(e);
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return clob;
    }
	 
	public OracleConnection getOracleConnection(){
		Connection conn = this.conn;
		// A SysConnection is unwrapped first; a connection that is not Oracle underneath fails the
		// cast with ClassCastException.
		if(this.conn instanceof SysConnection){
			conn = ((SysConnection)this.conn).getConn(); 
		}
		return (OracleConnection)conn;
	}
    
    @Override
    public Object createUuid(Map tableMeta, String tableName, String columName) throws Exception{ // 本对象 createUuid 返回 null, 但是具体情况可以由子类具体实现
    	return null;
    }
	
	/**
	 * 获取配置表中存放的坐标系统 srid
	 * @param tableName
	 * @return
	 */
	public String getSrid(String tableName){
		// 优先从内存中获取
		String key = new StringBuilder(String.valueOf(tableName)).append("_").append(userName).toString();
		if(sridMap.containsKey(key)){
			return sridMap.get(key);
		}
		// 如果没获取到，则从表中获取，更新缓存
		String sql = "SELECT SRID FROM SDE.ST_GEOMETRY_COLUMNS WHERE upper(TABLE_NAME) = upper(?) AND upper(OWNER) = upper(?)";
		try{
			// A null result makes toString throw, which is caught, so null is returned and nothing
			// is cached.
			Object result = findFirstColum(sql, tableName, userName);
			String value = result.toString();
			sridMap.put(key, value);
			return value;
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public String getObjectId(String tableName){
		// NEXT_ROW_ID takes the owner and the registration id found in TABLE_REGISTRY; the
		// arguments userName, tableName, userName follow the placeholder order.
		String sql = new StringBuilder("SELECT SDE.VERSION_USER_DDL.NEXT_ROW_ID(upper(?), ")
				.append("(SELECT REGISTRATION_ID FROM SDE.TABLE_REGISTRY ")
				.append("WHERE TABLE_NAME = upper(?) ")
				.append("AND OWNER = upper(?))) AS OBJECTID from dual").toString();
		try{
			Object result = findFirstColum(sql, userName, tableName, userName);
			return result.toString();
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public void setAutoLength(boolean isAutoLength){
		this.isAutoLength = isAutoLength;
	}

	private static String geometryType(String prefix){
		String type = prefix.trim();
		// The type is concatenated into SQL, so only one identifier is accepted: "LINESTRING " is
		// trimmed to LINESTRING, while "MULTI POINT" throws IllegalArgumentException.
		if(!type.matches("[A-Za-z_][A-Za-z0-9_]*")){
			throw new IllegalArgumentException("Invalid geometry type: " + type);
		}
		return type;
	}

	private static String numberLiteral(String value){
		return new BigDecimal(value.trim()).toPlainString();
	}
}
