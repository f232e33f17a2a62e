package com.fenrifen.common.util.tree;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class XTreeNodeTest {

	private static XTreeNode node(String id, XTreeNode parent) {
		XTreeNode n = new XTreeNode();
		n.setID(id);
		if (parent != null) {
			parent.add(n);
		}
		return n;
	}

	/** r -> (a -> (a1, a2), b -> b1) */
	private static XTreeNode tree() {
		XTreeNode r = node("r", null);
		XTreeNode a = node("a", r);
		node("a1", a);
		node("a2", a);
		node("b1", node("b", r));
		return r;
	}

	private static String ids(DefaultNode[] nodes) {
		StringBuilder sb = new StringBuilder();
		for (DefaultNode n : nodes) {
			sb.append(n.getID()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void descendantsLookupAndIndex() {
		XTreeNode r = tree();
		assertEquals("a a1 a2 b b1", ids(r.getAllChildren()));
		assertEquals("a1 a2", ids(((XTreeNode) r.getNodeByID("a")).getAllChildren()));
		assertEquals(0, r.getNodeByID("a2").getAllChildren().length);
		assertSame(r, r.getNodeByID("r"));
		assertEquals("b1", r.getNodeByID("b1").getID());
		assertNull(r.getNodeByID("x"));
		assertEquals(3, r.getNodeByID("b").getIndexFromTree());
		assertTrue(r.getNodeByID("b1").isLast());
		assertFalse(r.getNodeByID("a2").isLast());
	}

	@Test
	public void cloneKeepsShapeAndAttributes() {
		XTreeNode r = tree();
		r.setName("root");
		r.addAttribute("k", "v");
		r.addAttribute("n", null);
		XTreeNode c = r.cloneTree();
		assertNotSame(r, c);
		assertEquals("a a1 a2 b b1", ids(c.getAllChildren()));
		assertNotSame(r.getNodeByID("b1"), c.getNodeByID("b1"));
		assertEquals("root", c.getName());
		assertEquals("v", c.getAttribute("k"));
		assertNull(c.getAttribute("n"));
		assertEquals("", ((XTreeNode) c.getNodeByID("a")).getAttribute("k"));
		c.setFilter(Arrays.asList("a1"));
		assertNull(r.getAttribute("valid"));
	}

	@Test
	public void filterKeepsListedAndAncestors() {
		XTreeNode r = tree().setFilter(Arrays.asList("a1", "b"));
		assertEquals("a a1 b", ids(r.getAllChildren()));
		assertEquals("1", ((XTreeNode) r.getNodeByID("a")).getAttribute("valid"));
		assertEquals("2", ((XTreeNode) r.getNodeByID("a1")).getAttribute("valid"));
		assertNull(tree().setFilter(null));
	}
}
