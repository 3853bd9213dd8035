/*
 * Robolectric tests of JSONParser, which fills the annotated fields of a BaseData subclass from a
 * JSONObject. Item has one field for each annotation kind, plus fields of its own type, so the
 * single JSON string covers type conversion, formatting, images, video and nesting. Further tests
 * check which values count as true, that unparsable or excluded values keep their defaults, and
 * that the depth given to the constructor limits nesting.
 */
package com.valvorix.nativeapplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.DateTimeType;
import com.valvorix.nativeapplib.data.FormatableBooleanDataType;
import com.valvorix.nativeapplib.data.FormatedNumberDataType;
import com.valvorix.nativeapplib.data.HashmapType;
import com.valvorix.nativeapplib.data.ImageType;
import com.valvorix.nativeapplib.data.VideoType;
import com.valvorix.nativeapplib.jsonparser.JSONParser;
import com.valvorix.nativeapplib.jsonparser.JSonArrayListOfBaseDataField;
import com.valvorix.nativeapplib.jsonparser.JSonArrayListOfBaseDataField2;
import com.valvorix.nativeapplib.jsonparser.JSonBaseDataField;
import com.valvorix.nativeapplib.jsonparser.JSonDateTimeField;
import com.valvorix.nativeapplib.jsonparser.JSonField;
import com.valvorix.nativeapplib.jsonparser.JSonFieldIndex;
import com.valvorix.nativeapplib.jsonparser.JSonFormatableBooleanField;
import com.valvorix.nativeapplib.jsonparser.JSonFormatableNumberField;
import com.valvorix.nativeapplib.jsonparser.JSonHasmapOfBaseDataField;
import com.valvorix.nativeapplib.jsonparser.JSonImageField;
import com.valvorix.nativeapplib.jsonparser.JSonLazyCacheImageField;
import com.valvorix.nativeapplib.jsonparser.JSonVideoField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

	/**
	 * Besides its own fields, the JSON shows BaseData filling the id from "id", isActive from
	 * "is_active" and lastUpdated from "modified".
	 */
	public static class Item extends BaseData {
		private static final long serialVersionUID = 1L;
		@JSonFieldIndex(index = 0)
		public String first;
		@JSonField(name = "count")
		public int count;
		@JSonField(name = "price")
		public double price;
		@JSonField(name = "flag")
		public boolean flag;
		@JSonField(name = "name")
		public String name;
		@JSonField(name = "tags")
		public int[] tags;
		/**
		 * "2020-03-04" is read as yyyy-MM-dd and shown as dd/MM/yyyy, giving "04/03/2020" with
		 * month MARCH.
		 */
		@JSonDateTimeField(name = "when", formatSource = "yyyy-MM-dd", formatDestination = "dd/MM/yyyy")
		public DateTimeType when;
		@JSonImageField(imageUrlFieldName = "img", defaultImageResId = 7, inSampleSize = 2, maxRetryTimes = 1, urlPrefix = "http://x/")
		public ImageType image;
		@JSonLazyCacheImageField(imageUrlFieldName = "img", defaultImageResId = 0, inSampleSize = 1, maxRetryTimes = 1, urlPrefix = "", usePersistentCache = true)
		public ImageType lazyImage;
		/**
		 * videoUrl comes from "video", while url holds the thumbnail from "thumb".
		 */
		@JSonVideoField(videoUrlFieldName = "video", thumbnailUrlFieldName = "thumb", defaultImageResId = 0, inSampleSize = 1, maxRetryTimes = 1)
		public VideoType video;
		/**
		 * 1234.5 formatted with "#,##0.0" gives "1,234.5".
		 */
		@JSonFormatableNumberField(name = "amount", format = "#,##0.0")
		public FormatedNumberDataType amount;
		@JSonFormatableBooleanField(name = "open", yes = "Open", no = "Closed")
		public FormatableBooleanDataType open;
		@JSonBaseDataField(name = "child", clazz = Item.class)
		public Item child;
		@JSonArrayListOfBaseDataField(name = "children", clazz = Item.class)
		public ArrayList<Item> children;
		/**
		 * The class is named by its binary name, with "$" before the nested class name.
		 */
		@JSonArrayListOfBaseDataField2(name = "others", fullClassName = "com.valvorix.nativeapplib.JSONParserTest$Item")
		public ArrayList<Item> others;
		/**
		 * The map is keyed by each item's id, so byId.get("h2") finds the second element.
		 */
		@JSonHasmapOfBaseDataField(name = "byId", clazz = Item.class)
		public HashmapType<Item> byId;
	}

	/**
	 * Several numbers and flags are strings ("count":"5", "flag":"1") to exercise conversion.
	 * "child" nests two levels so the depth test can cut the inner one off.
	 */
	static final String JSON = "{\"first\":\"A\",\"id\":\"9\",\"count\":\"5\",\"price\":2.5,\"flag\":\"1\",\"name\":\"N\","
			+ "\"tags\":[\"1\",\"2\"],\"when\":\"2020-03-04\",\"modified\":\"2020-03-04 15:30:00\",\"img\":\"a.png\",\"video\":\"v.mp4\",\"thumb\":\"t.png\","
			+ "\"open\":\"TRUE\",\"is_active\":\"0\",\"amount\":1234.5,"
			+ "\"child\":{\"id\":\"c\",\"child\":{\"id\":\"cc\"}},\"children\":[{\"id\":\"l1\"},{\"id\":\"l2\"}],"
			+ "\"others\":[{\"id\":\"o1\"}],\"byId\":[{\"id\":\"h1\"},{\"id\":\"h2\"}]}";

	@Test
	public void fillsEveryKindOfAnnotatedField() throws Exception {
		// Depth 5 is enough for child.child to be filled.
		Item item = new JSONParser(5).parse(Item.class, new JSONObject(JSON));

		assertEquals("A", item.first);
		assertEquals("9", item.getBaseId());
		assertEquals(5, item.count);
		assertEquals(2.5, item.price, 0);
		assertTrue(item.flag);
		assertFalse(item.isActive);
		assertArrayEquals(new int[] { 1, 2 }, item.tags);
		assertEquals("04/03/2020", item.when.getDateTimeString());
		assertEquals(Calendar.MARCH, item.when.getMonth());
		assertEquals("2020-03-04 15:30:00", item.lastUpdated.getDateTimeString());
		assertEquals("http://x/a.png", item.image.url);
		assertEquals(2, item.image.inSampleSize);
		assertEquals(7, item.image.defaultImageResId);
		assertTrue(item.lazyImage.isCacheToPersistentCacheDir());
		assertEquals("v.mp4", item.video.videoUrl);
		assertEquals("t.png", item.video.url);
		assertEquals(1234.5, item.amount.number);
		assertEquals("1,234.5", item.amount.getFormatedvalue());
		assertEquals("Open", item.open.toString());
		assertEquals("cc", item.child.child.getBaseId());
		assertEquals("l2", item.children.get(1).getBaseId());
		assertEquals("o1", item.others.get(0).getBaseId());
		assertEquals("h2", item.byId.get("h2").getBaseId());
	}

	@Test
	public void booleansAreTrueForOneOrTrueOnly() throws Exception {
		JSONParser parser = new JSONParser(5);
		// Each pair is a JSON literal and the expected flag. Only 1 and "True" give true, while 2
		// and "yes" give false. The same literal also feeds "open".
		for (String[] c : new String[][] { { "2", "false" }, { "\"yes\"", "false" }, { "\"True\"", "true" }, { "1", "true" } }) {
			Item item = parser.parse(Item.class, new JSONObject("{\"flag\":" + c[0] + ",\"open\":" + c[0] + "}"));
			assertEquals(c[0], Boolean.parseBoolean(c[1]), item.flag);
		}
		// The number 1 renders "open" as "Closed", although the same 1 sets the plain boolean flag
		// to true.
		assertEquals("Closed", parser.parse(Item.class, new JSONObject("{\"open\":1}")).open.toString());
	}

	@Test
	public void unparsableValuesAndExcludedFieldsKeepTheirDefaults() throws Exception {
		JSONParser parser = new JSONParser(5);
		parser.setExcludedFields(Arrays.asList("name"));
		// "many" is not an int, so count stays 0. A non-numeric element leaves tags null instead
		// of partly filled. The number 0 for "when" leaves it null.
		Item item = parser.parse(Item.class, new JSONObject("{\"count\":\"many\",\"name\":\"N\",\"tags\":[\"x\"],\"when\":0}"));
		assertEquals(0, item.count);
		assertNull(item.name);
		assertNull(item.tags);
		assertNull(item.when);
	}

	@Test
	public void nestedObjectsStopAtTheDepthLimitWhateverTheFieldOrder() throws Exception {
		// At depth 1, child is filled but its own child is null. The lists and the map still get
		// all their top-level elements.
		Item item = new JSONParser(1).parse(Item.class, new JSONObject(JSON));

		assertNotNull(item.child);
		assertNull(item.child.child);
		assertEquals(2, item.children.size());
		assertEquals(1, item.others.size());
		assertEquals(2, item.byId.size());
		// At depth 0 not even the first nested object is built.
		assertNull(new JSONParser(0).parse(Item.class, new JSONObject(JSON)).child);
	}
}
