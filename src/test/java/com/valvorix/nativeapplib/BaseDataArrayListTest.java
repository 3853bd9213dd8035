/*
 * Tests BaseDataArrayList's id index and BaseData's handling of nested data, using Thing, a
 * BaseData holding a child and a list of children. The ids() helper prints the list in order and
 * marks with "!" any element whose indexOfId lookup disagrees with its position. Each string it
 * compares therefore shows whether the index kept up with inserts, removals, sublist clears,
 * replacements and merges.
 */
package com.valvorix.nativeapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.BaseDataArrayList;
import com.valvorix.nativeapplib.jsonparser.JSonArrayListOfBaseDataField;
import com.valvorix.nativeapplib.jsonparser.JSonBaseDataField;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BaseDataArrayListTest {

	public static class Thing extends BaseData {
		private static final long serialVersionUID = 1L;
		public int id;
		/**
		 * These annotations mark the fields that set() prunes of inactive data and that
		 * exportToXml writes as nested data objects.
		 */
		@JSonBaseDataField(name = "child", clazz = Thing.class)
		public Thing child;
		@JSonArrayListOfBaseDataField(name = "list", clazz = Thing.class)
		public ArrayList<Thing> list;

		Thing(String baseId) {
			this.baseId = baseId;
		}

		Thing inactive() {
			isActive = false;
			return this;
		}
	}

	private BaseDataArrayList<Thing> list(String... ids) {
		BaseDataArrayList<Thing> ret = new BaseDataArrayList<Thing>();
		for (String id : ids) {
			ret.add(new Thing(id));
		}
		return ret;
	}

	private String ids(BaseDataArrayList<Thing> l) {
		String s = "";
		for (int i = 0; i < l.size(); i++) {
			// Each baseId is parsed as an int for indexOfId, so the ids passed to ids() must be
			// numeric.
			s += (i > 0 ? "," : "") + l.get(i).getBaseId() + (l.indexOfId(Integer.parseInt(l.get(i).getBaseId())) == i ? "" : "!");
		}
		return s;
	}

	@Test
	public void idsFollowEveryChangeOfTheList() {
		BaseDataArrayList<Thing> l = list("1", "2", "3");
		l.add(0, new Thing("0"));
		// 7 and 8 are inserted at position 2, giving 0,1,7,8,2,3.
		l.addAll(2, Arrays.asList(new Thing("7"), new Thing("8")));
		assertEquals("0,1,7,8,2,3", ids(l));

		l.remove(1);
		l.remove(l.getById(8));
		// Clearing the one-element sublist view removes the 0 at its head, leaving 7,2,3.
		l.subList(0, 1).clear();
		assertEquals("7,2,3", ids(l));

		l.setById("2", new Thing("5"));
		l.updateId("3", 9);
		// updateId also sets the element's id field, and getById(9) finds it under the new id.
		assertEquals(9, l.getById(9).id);
		assertTrue(l.removeById("7"));
		assertFalse(l.removeById("7"));
		assertEquals("5,9", ids(l));
		assertEquals("9", ids(l.getSubList(1, 2)));
		l.clear();
		assertFalse(l.containsId("5"));

		// With duplicate ids, removing by index and then by element must each drop one occurrence
		// and leave the index pointing at a surviving one.
		BaseDataArrayList<Thing> twice = list("1", "2", "1", "3", "1");
		twice.remove(2);
		twice.remove(twice.get(3));
		assertEquals("1,2,3", ids(twice));
	}

	@Test
	public void mergeRemovesInactiveReplacesKnownAndAppendsNew() {
		BaseDataArrayList<Thing> l = list("1", "2", "3");
		Thing replacement = new Thing("2");
		// An inactive incoming item removes its match, a known id is replaced by the new object,
		// and an unknown id is appended.
		l.merge(new ArrayList<Thing>(Arrays.asList(new Thing("1").inactive(), replacement, new Thing("4"))));

		assertEquals("2,3,4", ids(l));
		assertTrue(l.getById("2") == replacement);
		assertNull(l.getById("1"));
	}

	@Test
	public void setDropsInactiveNestedData() {
		BaseDataArrayList<Thing> l = list("1");
		Thing t = new Thing("6");
		t.child = new Thing("c").inactive();
		t.list = new ArrayList<Thing>(Arrays.asList(new Thing("a"), new Thing("b").inactive()));
		// set() prunes the element first: the inactive child becomes null and the inactive list
		// entry is dropped.
		l.set(0, t);

		assertNull(t.child);
		assertEquals(1, t.list.size());
		assertEquals("6", ids(l));
	}

	@Test
	public void exportToXmlIsWellFormedAndNestsListItemsAsDataObjects() throws Exception {
		Thing t = new Thing("root");
		t.child = new Thing("c");
		t.list = new ArrayList<Thing>(Arrays.asList(new Thing("l1"), new Thing("l2")));
		NodeList objects = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(t.exportToXml()))).getElementsByTagName("data-object");
		int inList = 0;
		for (int i = 0; i < objects.getLength(); i++) {
			inList += objects.item(i).getParentNode().getNodeName().equals("list") ? 1 : 0;
		}
		// Root, child and two list items make four data-object elements; only the two list items
		// sit directly under a list element.
		assertEquals(4, objects.getLength());
		assertEquals(2, inList);
	}
}
