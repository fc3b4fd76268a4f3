/*
 * Keeps a static map of DBCP pools keyed by pool name and builds each pool lazily from the
 * parameter map returned by the subclass instance stored with setInstanse. getConnection(name) and
 * getConnection() register a pool on first use, then wrap each borrowed connection in a
 * SysConnection together with the caller's class name. close and shutdown close pools and remove
 * them from the map, so later calls build them again. getConnection, close and shutdown are static
 * synchronized and share the class lock. setInstanse must run before the first getConnection, or
 * getInstanse returns null and the call throws NullPointerException.
 */
package com.common.dbcp;

import com.common.dbsch.SysConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.BasicDataSourceFactory;

/**
 * 
 * <p>
 * Title:Configuration.java
 * </p>
 * DESC：<p>
 * 
 * 		数据连接池配置抽象类
 * 
 * </p>
 * 
 */
public abstract class Configuration {

	/**
	 * 初始化连接池 参数
	 */
	private static Configuration config = null;

	/**
	 * 用于管理所有连接池的map
	 */
	private static Map DataSourceMap = new HashMap();
	
	/**
	 * 默认连接池标识
	 * getConnection()使用
	 */
	public static String defaultId=null;


	/**
	 * 子类实现 初始化数据连接池参数
	 * @param jndiName 连接池的唯一识别id
	 * @return key为参数名，value为参数值的map 
	 * 				 * <pre>
	 * &lt;br&gt;<b>jndiName</b>=连接池的唯一识别id
	 * &lt;br&gt;<b>url</b>数据库连接路径
	 * &lt;br&gt;<b>user</b>=数据库用户名
	 * &lt;br&gt;<b>password</b>=数据库密码
	 * &lt;br&gt;<b>driverClass</b>=数据库驱动类
	 * &lt;br&gt;<b>minConnections</b>=初始化连接数
	 * &lt;br&gt;<b>maxConnections</b>=最大连接数
	 * &lt;br&gt;<b>checkoutTime</b>=连接检测时间
	 * &lt;br&gt;<b>validationQuery</b>=连接校验sql
	 * 
	 * * </pre>
	 */
	public abstract Map getProperty(String jndiName);

	/**
	 * 子类实现
	 * 获取默认数据库连接池参数
	 * @return key为参数名，value为参数值的map 
	 * 				 * <pre>
	 * &lt;br&gt;<b>jndiName</b>=连接池的唯一识别id
	 * &lt;br&gt;<b>url</b>数据库连接路径
	 * &lt;br&gt;<b>user</b>=数据库用户名
	 * &lt;br&gt;<b>password</b>=数据库密码
	 * &lt;br&gt;<b>driverClass</b>=数据库驱动类
	 * &lt;br&gt;<b>minConnections</b>=初始化连接数
	 * &lt;br&gt;<b>maxConnections</b>=最大连接数
	 * &lt;br&gt;<b>checkoutTime</b>=连接检测时间
	 * &lt;br&gt;<b>validationQuery</b>=连接校验sql
	 * 
	 * * </pre>
	 */
	public abstract Map getDefProperty();
	

	/**
	 * 注册连接池
	 * 
	 * @param pro
	 *            key为参数名，value为参数值的map, 必要参数为jndiName
	 */
	private static void registDataSource(Map pro) { 
		BasicDataSource ds=null;
		// A Properties argument goes whole to BasicDataSourceFactory and is stored under
		// "no_jndi". If creation fails, the exception is printed and null is stored, so
		// getConnection then returns null for that key.
		if(pro instanceof Properties){
			try {
				ds = (BasicDataSource) BasicDataSourceFactory.createDataSource((Properties)pro);
			} catch (Exception e) {
				e.printStackTrace();
			}
			DataSourceMap.put("no_jndi", ds);
			return;
		}
		// Each value is cast to String, so a non-String value throws ClassCastException. A
		// non-numeric count makes parseInt throw NumberFormatException.
		String driverClass = (String) pro.get("driverClass");
		String url = (String) pro.get("url");
		String user = (String) pro.get("user");
		String password = (String) pro.get("password");

		String minConnections = (String) pro.get("minConnections");
		String maxConnections= (String) pro.get("maxConnections");
		String maxIdle= (String) pro.get("maxIdle");

		String maxWait = (String) pro.get("maxWait");
		
		String checkoutTime = (String) pro.get("checkoutTime");
	
		String validationQuery = (String) pro.get("validationQuery");
		
		String name = (String) pro.get("jndiName");

		ds = new BasicDataSource();
		ds.setDriverClassName(driverClass);
		ds.setUrl(url);
		ds.setUsername(user);
		ds.setPassword(password);
		// Each numeric setting is applied only when present, otherwise the BasicDataSource default
		// stays.
		if(minConnections!=null)ds.setInitialSize(Integer.parseInt(minConnections)); // 初始化连接数

		if(maxIdle!=null){
			ds.setMaxIdle(Integer.parseInt(maxIdle)); // 最大空闲连接
		}

		if(maxConnections!=null)ds.setMaxActive(Integer.parseInt(maxConnections)); // 最大连接数量

		if(maxWait!=null)ds.setMaxWait(Integer.parseInt(maxWait));// 超时等待时间，单位毫秒

		// The evictor runs every checkoutTime ms, or every 30000 ms when checkoutTime is absent,
		// and evicts connections idle longer than 600000 ms (ten minutes).
		if(checkoutTime!=null){
			ds.setTimeBetweenEvictionRunsMillis(Integer
					.parseInt(checkoutTime)); // 间隔多久才进行一次检测，检测需要关闭的空闲连接	
			// getMaxActive is read after setMaxActive above, so each eviction run tests as many
			// connections as the configured maximum.
			ds.setNumTestsPerEvictionRun(ds.getMaxActive());// maxActive是设置的连接池大小
			ds.setMinEvictableIdleTimeMillis(1000 * 60 * 10);
		}else{
			ds.setTimeBetweenEvictionRunsMillis(1000 * 30); // 间隔多久才进行一次检测，检测需要关闭的空闲连接	
			ds.setNumTestsPerEvictionRun(ds.getMaxActive());// maxActive是设置的连接池大小
			ds.setMinEvictableIdleTimeMillis(1000 * 60 * 10);
		}
	
		if(validationQuery!=null){
			ds.setValidationQuery(validationQuery); // 连接校验SQL
		}
		
		// A map without jndiName stores the pool under a null key.
		DataSourceMap.put(name, ds);
	}

	/**
	 * @param name
	 *            数据库连接池别名
	 * @return
	 */
	protected synchronized static Connection getConnection(String name) {
		Connection con = null;

		// The pool is registered under the jndiName from the returned map. If that differs from
		// name, the lookup below finds nothing and null is returned.
		if (!DataSourceMap.containsKey(name)) {
			Configuration config = getInstanse();
			registDataSource(config.getProperty(name));
		}

		BasicDataSource ds = (BasicDataSource) DataSourceMap.get(name);
		if (ds != null) {
			try {
				// Stack element 1 is the method that called getConnection, and its class name is
				// passed to SysConnection. On SQLException the trace is printed and null is
				// returned.
				con = new SysConnection(ds.getConnection(), new Throwable().getStackTrace()[1].getClassName());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return con;
	}

	/**
	 * 获取系统默认配置文件中的数据库连接池的数据库连接
	 */
	protected synchronized static Connection getConnection() {
		Connection con = null;

		// A null defaultId means the default pool is not registered yet. Afterwards it holds the
		// map's jndiName, or "no_jndi", the key used for a Properties argument. For example,
		// PropertyImpl yields "default".
		if (defaultId==null) {
			Configuration config = getInstanse();
			Map prop = config.getDefProperty();
			registDataSource(prop);
			defaultId =(String) prop.get("jndiName");

			if(defaultId==null){
				defaultId="no_jndi";
			}
		}

		BasicDataSource ds = (BasicDataSource) DataSourceMap.get(defaultId);
		if (ds != null) {
			try {
				con = new SysConnection(ds.getConnection(), new Throwable().getStackTrace()[1].getClassName());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return con;
	}

	/**
	 * 关闭指定名称的数据库连接池
	 * 
	 * @param DataSourceName
	 *            需要关闭的连接池名称
	 */
	protected synchronized static void close(String DataSourceName) {
		try {
			BasicDataSource ds = (BasicDataSource) DataSourceMap.get(DataSourceName);
			if (ds != null) {
				ds.close();
				ds = null;
				// Dropped from the map, so the next getConnection(name) builds the pool again.
				DataSourceMap.remove(DataSourceName);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭全部数据库连接池
	 */
	protected synchronized static void shutdown() {
		// A failure closing one pool is printed and the loop goes on with the rest.
		Iterator it = DataSourceMap.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			BasicDataSource ds = (BasicDataSource) entry.getValue();
			try {
				if (ds != null) {
					ds.close();
					ds = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		// Clearing the map and defaultId makes getConnection(name) and getConnection() build the
		// pools again on next use.
		DataSourceMap.clear();
		defaultId = null;
	}

	/**
	 * @param config
	 *            the config to set
	 */
	public static void setInstanse(Configuration config) {
		// Replacing the instance does not touch pools that are already registered. Only names not
		// yet in the map use the new one.
		Configuration.config = config;
	}

	/**
	 * @return the config
	 */
	public static Configuration getInstanse() {
		return config;
	}
}
