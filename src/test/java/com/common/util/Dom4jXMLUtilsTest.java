/*
 * Tests Dom4jXMLUtils three ways: XPath queries on a classpath XML file, creating an absent file
 * from a slash path of element names and then saving, and writing non-ASCII text that a second
 * instance reads back by resource name alone.
 */
package com.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Dom4jXMLUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsAndQueriesClasspathFile() {
		// A bare name is found on the classpath, the same resource the last test locates through
		// getResource.
		Dom4jXMLUtils dom = new Dom4jXMLUtils("datasources.xml");
		assertEquals(3, dom.getNodes("//datasource").size());
		// getValue(xpath, attribute) reads the attribute of the first of the three matching
		// datasources.
		assertEquals("first", dom.getValue("//datasource", "jndi-name"));
		assertEquals("org.h2.Driver", dom.getText("//datasource/driver-class"));
		Element second = dom.getNode("//datasource[@jndi-name='second']");
		assertEquals("jdbc:h2:mem:second;DB_CLOSE_DELAY=-1", dom.getText(second, "url"));
		assertEquals("sa", dom.getValue(second, "property[@name='user']", "value"));
		assertEquals("sa", dom.getValue(dom.getNode(second, "property[@name='user']"), "value"));
		assertEquals(2, dom.getNodes(second, "property").size());
		assertEquals("org.h2.Driver", dom.getText((Object) dom.getNode(second, "driver-class")));
	}

	@Test
	public void createsMissingFileFromXpath() throws Exception {
		File file = new File(tmp.getRoot(), "new.xml");
		// The path does not exist yet, so this constructor builds root config with child pools and
		// writes the file at once, before any save.
		Dom4jXMLUtils dom = new Dom4jXMLUtils(file.getPath(), "config/pools");
		assertTrue(file.isFile());
		// Without a path the element is added under the root, so it is saved as /config/pool.
		dom.addElement(DocumentHelper.createElement("pool").addAttribute("name", "a"));
		dom.getNode("/config/pools").addText("2");
		dom.save();
		Document saved = new SAXReader().read(file);
		assertEquals("config", saved.getRootElement().getName());
		assertEquals("2", saved.selectSingleNode("/config/pools").getText());
		assertEquals("a", ((Element) saved.selectSingleNode("/config/pool")).attributeValue("name"));
	}

	@Test
	public void readsBackItsOwnGb2312File() throws Exception {
		// The file sits beside datasources.xml, so the name-only constructor below finds it on the
		// classpath.
		File file = new File(new File(getClass().getResource("/datasources.xml").toURI()).getParentFile(), "gb.xml");
		// Deleting a leftover from an earlier run makes the constructor take its create branch
		// again.
		file.delete();
		Dom4jXMLUtils dom = new Dom4jXMLUtils(file.getPath(), "config/name");
		dom.getNode("/config/name").addText("连接池");
		dom.save();
		assertEquals("连接池", new Dom4jXMLUtils("gb.xml").getText("/config/name"));
	}
}
