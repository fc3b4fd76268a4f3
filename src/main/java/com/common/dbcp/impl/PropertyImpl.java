/*
 * Loads one properties file when constructed and turns it into the parameter map that
 * Configuration registers. Every pool name gets the same jdbc.* and dbcp.* settings, and only
 * jndiName differs. getDefProperty passes "default" as that name.
 */
package com.common.dbcp.impl;

import com.common.dbcp.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * <p>Title:PropertyImpl.java</p> 
 * <p>DESC：读系统配置文件，默认配置文件名为dbcppool.properties</p>
 */
public class PropertyImpl extends Configuration {

	/**
	 * Filled once by the constructor and only read afterwards.
	 */
	private Properties properties = new Properties();

	public PropertyImpl() {
		
		this("dbcppool.properties");
	}
	
	public PropertyImpl(String fileName) {
		// The system class loader is tried first, then the classpath root through this class's
		// loader. If both give null, properties.load(null) throws NullPointerException, which is
		// not caught here.
		InputStream input = ClassLoader.getSystemResourceAsStream(fileName);
		 
		if (input == null) {// 系统类加载器找不到时从类路径根目录查找
			input = PropertyImpl.class.getResourceAsStream("/"+fileName);
		}
		
		try {
			properties.load(input);
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(input != null){
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.common.dbcp.Configuration#getDefProperty()
	 */
	@Override
	public Map getDefProperty() {
		return packPropery("default");
	}

	/* (non-Javadoc)
	 * @see com.common.dbcp.Configuration#getProperty(java.lang.String)
	 */
	@Override
	public Map getProperty(String jndiName) {
		return packPropery(jndiName);
	}

	protected Map packPropery(String jndiName) {
		String driverClass = properties.getProperty("jdbc.driverClassName");
		String url = properties.getProperty("jdbc.url");
		String user = properties.getProperty("jdbc.username");
		String password = properties.getProperty("jdbc.password");

		// Missing counts default to initialSize 1 and maxActive 5, and maxWait defaults to 10000
		// ms. maxIdle, the eviction interval and validationQuery stay null, so registDataSource
		// skips them or uses its 30-second interval.
		String minConnections = properties.getProperty("dbcp.initialSize");
		String maxConnections = properties.getProperty("dbcp.maxActive");
		String maxIdle = properties.getProperty("dbcp.maxIdle");
		String checkoutTime = properties.getProperty("dbcp.timeBetweenEvictionRunsMillis");
		
		String maxWait = properties.getProperty("dbcp.maxWait", "10000");
		
		String validationQuery = properties.getProperty("dbcp.validationQuery");

		if (minConnections == null) {
			minConnections = "1";
		}

		if (maxConnections == null) {
			maxConnections = "5";
		}
		
		String jconnect_version = properties.getProperty("JCONNECT_VERSION");

		// A URL containing "sybase" in any case and no jconnect_version gets the JCONNECT_VERSION
		// property appended. With value 3, "...:2621/master" becomes
		// "...:2621/master?jconnect_version=3", and "&" is used when a "?" exists. A missing
		// jdbc.url throws NullPointerException here.
		if (url.matches(".*(?i)(sybase).*")
				&& !url.matches(".*(?i)(jconnect_version).*") && jconnect_version != null) {
			url += (url.contains("?") ? "&" : "?") + "jconnect_version=" + jconnect_version;
		}

		Map prop = new HashMap();
		prop.put("jndiName", jndiName);
		prop.put("driverClass", driverClass);
		prop.put("url", url);
		prop.put("user", user);
		prop.put("password", password);
		prop.put("minConnections", minConnections);
		prop.put("maxConnections", maxConnections);
		prop.put("maxIdle", maxIdle);
		prop.put("checkoutTime", checkoutTime);
		
		prop.put("maxWait", maxWait);
		prop.put("validationQuery", validationQuery);
		return prop;
	}

}
