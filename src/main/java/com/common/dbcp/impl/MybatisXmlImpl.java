package com.common.dbcp.impl;

import com.common.dbcp.Configuration;
import com.common.util.Dom4jXMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * <p>
 * Title:MybatisXmlImpl.java
 * </p>
 * DESC：
 * <p>
 * 默认读取类路径下mybatis-config.xml
 * 
 * <pre>
 * &lt;environments default=&quot;development&quot;&gt;
 * 	&lt;environment id=&quot;development&quot;&gt;
 * 	&lt;transactionManager type=&quot;JDBC&quot; /&gt;
 * 	&lt;dataSource type=&quot;UNPOOLED&quot;&gt;
 * 		&lt;property name=&quot;driver&quot; value=&quot;com.mysql.jdbc.Driver&quot; /&gt;
 * 		&lt;property name=&quot;url&quot;
 * 				value=&quot;jdbc:mysql://localhost:3306/test?useUnicode=true&amp;amp;characterEncoding=UTF-8&quot; /&gt;
 * 		&lt;property name=&quot;username&quot; value=&quot;root&quot; /&gt;
 * 		&lt;property name=&quot;password&quot; value=&quot;root&quot; /&gt;
 * 		&lt;property name=&quot;poolMaximumIdleConnections&quot; value=&quot;3&quot; /&gt;
 * 		&lt;property name=&quot;poolMaximumActiveConnections&quot; value=&quot;5&quot; /&gt;
 * 		&lt;property name=&quot;poolMaximumCheckoutTime&quot; value=&quot;20000&quot; /&gt;
 * 		&lt;property name=&quot;poolTimeToWait&quot; value=&quot;10000&quot; /&gt;
 * 		&lt;property name=&quot;validationQuery&quot; value=&quot;select 1&quot; /&gt;
 * 	&lt;/dataSource&gt;
 * 	&lt;/environment&gt;
 * &lt;/environments&gt;
 * </pre>
 * 
 * 
 * </p>
 */

public class MybatisXmlImpl extends Configuration {

	public Dom4jXMLUtils dom = null;

	public MybatisXmlImpl() {
		dom = new Dom4jXMLUtils("mybatis-config.xml");
	}

	public MybatisXmlImpl(String path) {
		dom = new Dom4jXMLUtils(path);
	}

	public MybatisXmlImpl(Dom4jXMLUtils dom) {
		this.dom = dom;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.common.dbcp.Configuration#getProperty(java.lang.String)
	 */
	@Override
	public Map getProperty(String jndiName) {
		// The environment id is the pool id, and the settings come from that environment's
		// dataSource child.
		Element node = dom.getNode("//environment[@id='" + jndiName
				+ "']/dataSource");
		return packPropery(node, jndiName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.common.dbcp.Configuration#getDefProperty()
	 */
	@Override
	public Map getDefProperty() {
		// The default environment is the one named by the default attribute of environments, and
		// that name becomes the pool id.
		String def = dom.getValue("//environments", "default");
		Element node = dom.getNode("//environment[@id='" + def + "']/dataSource");
		return packPropery(node, def);
	}

	protected Map packPropery(Element node, String jndiName) {

		Map prop = new HashMap();

		String driverClass = dom
				.getValue(node, "property[@name='driver']", "value");
		String url = dom.getValue(node, "property[@name='url']", "value");
		String user = dom.getValue(node, "property[@name='username']", "value");
		String password = dom.getValue(node, "property[@name='password']",
				"value");

		// poolMaximumIdleConnections becomes the DBCP initial size (minConnections), and
		// poolMaximumActiveConnections becomes maxActive.
		String minConnections = dom.getValue(node,
				"property[@name='poolMaximumIdleConnections']", "value");

		String maxConnections = dom.getValue(node,
				"property[@name='poolMaximumActiveConnections']", "value");

		// poolMaximumCheckoutTime becomes the eviction interval, and poolTimeToWait becomes
		// maxWait, both in milliseconds.
		String checkoutTime = dom.getValue(node,
				"property[@name='poolMaximumCheckoutTime']", "value");

		String maxWait = dom.getValue(node,
				"property[@name='poolTimeToWait']", "value");
		
		String validationQuery = dom.getValue(node,
				"property[@name='validationQuery']", "value");


		// When the properties are absent, the pool starts with 1 connection and allows at most 5
		// active.
		if (minConnections == null) {
			minConnections = "1";
		}

		if (maxConnections == null) {
			maxConnections = "5";
		}

		Element version = dom
				.getNode(node, "property[@name='JCONNECT_VERSION']");
		String jconnect_version = dom.getValue(version, "value");

		// Same rule as the other readers: a Sybase URL without jconnect_version gets
		// "?jconnect_version=" ("&" after an existing "?") plus a given JCONNECT_VERSION value.
		if (url.matches(".*(?i)(sybase).*")
				&& !url.matches(".*(?i)(jconnect_version).*") && jconnect_version != null) {
			url += (url.contains("?") ? "&" : "?") + "jconnect_version=" + jconnect_version;
		}

		// maxIdle is not put into the map, so registDataSource leaves DBCP's default idle limit.
		prop.put("jndiName", jndiName);
		prop.put("driverClass", driverClass);
		prop.put("url", url);
		prop.put("user", user);
		prop.put("password", password);
		prop.put("minConnections", minConnections);
		prop.put("maxConnections", maxConnections);
		prop.put("checkoutTime", checkoutTime);
		prop.put("maxWait", maxWait);
		prop.put("validationQuery", validationQuery);
		return prop;
	}
}
