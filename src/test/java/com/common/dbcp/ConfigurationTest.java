/*
 * Checks each Configuration source: properties file, datasource XML, MyBatis XML, and an anonymous
 * subclass. Each must give SysConnection wrappers on the expected H2 in-memory URL. The tests also
 * check that named pools are built on demand and rebuilt after close or shutdown, that Sybase URLs
 * gain a jconnect_version, and that the idle timer closes an unused wrapper. Configuration keeps
 * static state (the instance, defaultId, the pool map), so tearDown shuts it down after every test
 * to keep the tests independent.
 */
package com.common.dbcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.common.dbcp.impl.DatasourceXmlImpl;
import com.common.dbcp.impl.MybatisXmlImpl;
import com.common.dbcp.impl.PropertyImpl;
import com.common.dbsch.SysConnection;
import com.common.util.Common;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class ConfigurationTest {

	@After
	public void tearDown() {
		Configuration.shutdown();
	}

	/**
	 * Goes through getMetaData, which also marks a SysConnection alive.
	 */
	private static String url(Connection conn) throws Exception {
		return conn.getMetaData().getURL();
	}

	@Test
	public void propertyImplGivesDefaultAndNamedPools() throws Exception {
		Configuration.setInstanse(new PropertyImpl());
		Connection def = Configuration.getConnection();
		Connection named = Configuration.getConnection("named");
		assertTrue(def instanceof SysConnection);
		assertTrue(url(def).startsWith("jdbc:h2:mem:sde"));
		assertTrue(url(named).startsWith("jdbc:h2:mem:sde"));
		// PropertyImpl registers its default pool as "default".
		assertEquals("default", Configuration.defaultId);
		def.close();
		named.close();
		assertTrue(def.isClosed());
	}

	@Test
	public void datasourceXmlPicksItsEntry() throws Exception {
		Configuration.setInstanse(new DatasourceXmlImpl());
		Connection def = Configuration.getConnection();
		Connection second = Configuration.getConnection("second");
		assertTrue(url(def).startsWith("jdbc:h2:mem:first"));
		assertTrue(url(second).startsWith("jdbc:h2:mem:second"));
		def.close();
		second.close();
	}

	@Test
	public void mybatisXmlPicksItsEnvironment() throws Exception {
		Configuration.setInstanse(new MybatisXmlImpl());
		Connection def = Configuration.getConnection();
		Connection other = Configuration.getConnection("other");
		assertTrue(url(def).startsWith("jdbc:h2:mem:development"));
		assertTrue(url(other).startsWith("jdbc:h2:mem:other"));
		def.close();
		other.close();
	}

	@Test
	public void propertiesGoToTheFactoryUnderNoJndi() throws Exception {
		final Properties props = new Properties();
		props.setProperty("driverClassName", "org.h2.Driver");
		props.setProperty("url", "jdbc:h2:mem:factory");
		props.setProperty("username", "sa");
		// getProperty gives null, so the pool is built from getDefProperty's properties and
		// registered as "no_jndi", as the asserts below show.
		Configuration.setInstanse(new Configuration() {
			public Map getProperty(String jndiName) {
				return null;
			}

			public Map getDefProperty() {
				return props;
			}
		});
		Connection conn = Configuration.getConnection();
		assertEquals("no_jndi", Configuration.defaultId);
		assertTrue(url(conn).startsWith("jdbc:h2:mem:factory"));
		conn.close();
	}

	@Test
	public void closeAndShutdownClosePools() throws Exception {
		Configuration.setInstanse(new DatasourceXmlImpl());
		Configuration.getConnection("second").close();
		Configuration.close("second");
		// the closed pool leaves the map, so it is built again
		Configuration.getConnection("second").close();
		Configuration.getConnection("first").close();
		Configuration.shutdown();
		// the map is cleared, so the pool is built again
		Connection again = Configuration.getConnection("first");
		assertFalse(again.isClosed());
		again.close();
	}

	@Test
	public void sybaseUrlGainsJconnectVersion() {
		// Each source appends its own jconnect_version (4, 3 or 6), while an H2 URL is returned
		// unchanged.
		assertEquals("jdbc:sybase:Tds:localhost:2621/master?jconnect_version=4",
				new PropertyImpl("sybase.properties").getDefProperty().get("url"));
		assertEquals("jdbc:sybase:Tds:localhost:2621/master?jconnect_version=3",
				new DatasourceXmlImpl().getProperty("sybase").get("url"));
		assertEquals("jdbc:sybase:Tds:localhost:2621/master?jconnect_version=6",
				new MybatisXmlImpl().getProperty("sybase").get("url"));
		assertEquals("jdbc:h2:mem:other;DB_CLOSE_DELAY=-1", new MybatisXmlImpl().getProperty("other").get("url"));
	}

	@Test
	public void connectionLeftOpenIsClosedByItsTimer() throws Exception {
		// A 100 ms period lets the idle close happen within a fraction of a second. The property
		// is set before the connections are made.
		System.setProperty("schedule_period", "100");
		Configuration.setInstanse(new PropertyImpl());
		SysConnection left = (SysConnection) Configuration.getConnection();
		SysConnection held = (SysConnection) Configuration.getConnection();
		// The 10-second cap keeps the loop bounded if the lock never closes.
		long end = System.currentTimeMillis() + 10000;
		// polling left through a Connection method would mark it alive, so its lock is read
		while (!left.getLock().isClosed() && System.currentTimeMillis() < end) {
			Common.hold(held);
			Thread.sleep(20);
		}
		assertTrue(left.getLock().isClosed());
		// Closing left's lock also closed its underlying connection through closeSelf.
		assertTrue(left.getConn().isClosed());
		assertFalse(held.getLock().isClosed());
		held.close();
		assertTrue(held.getConn().isClosed());
	}
}
