package com.common.dbcp.impl;

import com.common.dbcp.Configuration;
import com.common.util.Dom4jXMLUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * <p>Title:DatasourceXmlImpl.java</p> 
 * <p>DESC：读取类路径下datasources.xml</p>
 * <p>格式为
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;datasources&gt;
 * &lt;datasource type="javax.sql.DataSource" jndi-name="id"&gt;
 * 	&lt;driver-class&gt;com.mysql.jdbc.Driver&lt;/driver-class&gt;
 *	&lt;url&gt; jdbc:sybase:Tds:localhost:2621/master?jconnect_version=3&lt;/url&gt;
 *	&lt;property name="user" xml:space="preserve" type="string" value="admin"/&gt;
 *	 &lt;property name="password" xml:space="preserve" type="string" value="123456"/&gt;
 *	 &lt;property name="JCONNECT_VERSION" xml:space="preserve" type="integer"
 * value="3"/&gt;
 *	&lt;min-connections&gt;1&lt;/min-connections&gt;
 *	&lt;max-connections&gt;3&lt;/max-connections&gt;
 *	&lt;checkoutTime&gt;60000&lt;/checkoutTime&gt;
 *	&lt;validationQuery&gt;select 1&lt;/validationQuery&gt;
 *	&lt;/datasource&gt;
 *	&lt;/datasources&gt;
 * </p>
 */
public class DatasourceXmlImpl extends Configuration {

	public Dom4jXMLUtils dom = null;

	public DatasourceXmlImpl() {
		dom = new Dom4jXMLUtils("datasources.xml");
	}

	public DatasourceXmlImpl(Dom4jXMLUtils dom) {
		this.dom = dom;
	}

	
	public DatasourceXmlImpl(String path) {
		dom = new Dom4jXMLUtils(path);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.common.dbcp.Configuration#getProperty(java.lang.String)
	 */
	@Override
	public Map getProperty(String jndiName) {
		Element node = dom
				.getNode("//datasource[@jndi-name='" + jndiName + "']");
		return packPropery(node, jndiName);
	}

	/* (non-Javadoc)
	 * @see com.common.dbcp.Configuration#getDefProperty()
	 */
	@Override
	public Map getDefProperty() {
		// The first datasource element in document order is the default. list.get(0) throws
		// IndexOutOfBoundsException when the file has none.
		List list = dom.getNodes("//datasource");
		Element node = (Element) list.get(0);
		String jndiName = dom.getValue(node, "jndi-name");
		return packPropery(node, jndiName);
	}

	private Map packPropery(Element node, String jndiName) {
		Map prop = new HashMap();

		String driverClass = dom.getText(node, "driver-class");
		String url = dom.getText(node, "url");
		String user = dom.getValue(node, "property[@name='user']", "value");
		String password = dom
				.getValue(node, "property[@name='password']", "value");

		String minConnections = dom.getText(node, "min-connections");

		String maxConnections = dom.getText(node, "max-connections");

		// min-spare-connections and max-spare-connections are read only when the min-connections
		// and max-connections elements are absent.
		if (minConnections == null) {
			minConnections = dom.getValue(node, "min-spare-connections");
		}

		if (maxConnections == null) {
			maxConnections = dom.getValue(node, "max-spare-connections");
		}

		String checkoutTime = dom.getText(node, "checkoutTime");

		String validationQuery = dom.getText(node, "validationQuery");

		Element version = dom
				.getNode(node, "property[@name='JCONNECT_VERSION']");
		String jconnect_version = dom.getValue(version, "value");

		// For a URL containing "sybase" in any case and no jconnect_version parameter, a given
		// JCONNECT_VERSION property is appended. For example, "...:2621/master" with value 3
		// becomes "...:2621/master?jconnect_version=3", and "&" is used when the url already has
		// a "?". A missing url makes matches() throw NullPointerException.
		if (url.matches(".*(?i)(sybase).*")
				&& !url.matches(".*(?i)(jconnect_version).*") && jconnect_version != null) {
			url += (url.contains("?") ? "&" : "?") + "jconnect_version=" + jconnect_version;
		}

		// These keys match what registDataSource reads. maxWait and maxIdle are not set here, so
		// those pool settings keep DBCP's defaults.
		prop.put("jndiName", jndiName);
		prop.put("driverClass", driverClass);
		prop.put("url", url);
		prop.put("user", user);
		prop.put("password", password);
		prop.put("minConnections", minConnections);
		prop.put("maxConnections", maxConnections);
		prop.put("checkoutTime", checkoutTime);
		prop.put("validationQuery", validationQuery);
		return prop;
	}
}
