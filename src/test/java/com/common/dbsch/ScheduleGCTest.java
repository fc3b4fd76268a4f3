/*
 * Drives ScheduleGC through Node, a subclass whose closeSelf only counts calls. The tests check
 * that a parent closes only after its child stops being marked alive, and that adding a twentieth
 * child closes the oldest open half of its siblings.
 */
package com.common.dbsch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScheduleGCTest {

	static class Node extends ScheduleGC {
		volatile int closed;

		Node(long period, Node parent) {
			setPeriod(period);
			setWarnMsg(false);
			addScheduleListener("Node", parent, null);
		}

		public void closeSelf() {
			closed++;
		}
	}

	@Test
	public void parentWaitsWhileChildIsOpen() throws Exception {
		Node parent = new Node(50, null);
		Node child = new Node(0, parent);
		// Twenty alive() calls 20 ms apart keep the child busy for about 400 ms, well past the
		// parent's 50 ms period.
		for (int i = 0; i < 20; i++) {
			child.getLock().alive();
			Thread.sleep(20);
		}
		assertEquals(0, parent.closed);
		long end = System.currentTimeMillis() + 10000;
		while (parent.closed == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(1, child.closed);
		assertEquals(1, parent.closed);
		assertTrue(parent.getLock().isClosed());
	}

	@Test
	public void twentiethChildClosesTheOldestOpenHalf() throws Exception {
		Node parent = new Node(0, null);
		List<Node> children = new ArrayList<Node>();
		for (int i = 0; i < 19; i++) {
			children.add(new Node(0, parent));
		}
		for (Node child : children) {
			assertEquals(0, child.closed);
		}
		children.add(new Node(0, parent));
		for (int i = 0; i < 20; i++) {
			// Adding the twentieth child closes indices 0 to 10, eleven children; 11 to 19 stay
			// open until parent.close().
			assertEquals("child " + i, i <= 10 ? 1 : 0, children.get(i).closed);
		}
		assertFalse(parent.getLock().isClosed());
		parent.close();
		for (Node child : children) {
			assertEquals(1, child.closed);
		}
		assertEquals(1, parent.closed);
	}
}
