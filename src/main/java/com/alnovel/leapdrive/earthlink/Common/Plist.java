/*
 * Converts between property-list XML and Java collections. Loading runs a SAX parse in which
 * ParseListener keeps a stack of open dict and array containers. It adds each finished leaf value
 * under the pending key, or onto the list at the top, and returns the outermost container. Saving
 * builds the whole document in a StringBuilder: createHeader writes the prolog, saveMap and
 * saveArray recurse through saveItem for each value, and the closing plist tag is appended before
 * the UTF-8 bytes go to the stream in one write. On load, dict becomes Map, array ArrayList,
 * string String, integer Long, real Double, date Date and true/false Boolean.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.util.Log;

import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * PList handling class. PList implementation is simplified and
 * contains only a few of all posibilities.
 */

public class Plist {
	public final static String TAG = "Plist";

	// Load functions
	public static Object load(String path) throws FileNotFoundException {
		return load(new File(path));
	}

	public static Object load(File file) throws FileNotFoundException {
		// FileNotFoundException comes only from opening the file; a failed parse does not throw
		// but yields null.
		return load(new BufferedInputStream(new FileInputStream(file)));
	}

	/**
	 * Returns the root dict or array, or an empty HashMap when the document holds neither. It
	 * returns null if the parser cannot be created or the parse throws; such errors are logged,
	 * not rethrown.
	 */
	public static Object load(InputStream stream) throws FileNotFoundException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill the local-name argument that ParseListener
		// matches tag names against.
		spf.setNamespaceAware(true);
		// Keep external entities from being resolved, where the parser allows it
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// If either feature is unsupported, parsing goes on with the parser's own defaults.
			Log.w(TAG, "Unable to disable external entities.", e);
		}
		SAXParser sp;
		Object results = null;
		try {
			sp = spf.newSAXParser();
			ParseListener listener = new ParseListener();
			sp.parse(stream, listener);

			results = listener.getResult();
		} catch (Exception e) {
			Log.e(TAG, "Unable to parse xml file.", e);
		}
		return results;
	}

	// Save functions
	public static void save(Map<String, ?> map, String path) throws IOException {
		save(map, new File(path));
	}

	public static void save(Map<String, ?> map, File file) throws IOException {
		save(map, new BufferedOutputStream(new FileOutputStream(file)));
	}

	public static void save(Map<String, ?> map, OutputStream stream)
			throws IOException {
		// The whole document is built in memory first, so nothing reaches the stream if building
		// throws partway.
		StringBuilder builder = createHeader();

		saveMap(map, builder);

		// Only the closing plist tag is added here, because saveMap emits the dict element itself.
		builder.append("</plist>");
		stream.write(builder.toString().getBytes("UTF-8"));
		stream.flush();
	}

	public static void save(ArrayList<?> array, String path) throws IOException {
		save(array, new File(path));
	}

	public static void save(ArrayList<?> array, File file) throws IOException {
		save(array, new BufferedOutputStream(new FileOutputStream(file)));
	}

	public static void save(ArrayList<?> array, OutputStream stream)
			throws IOException {
		StringBuilder builder = createHeader();

		saveArray(array, builder);

		builder.append("</plist>");
		stream.write(builder.toString().getBytes("UTF-8"));
		stream.flush();
	}

	/**
	 * Returns a builder already holding the XML declaration, the plist DOCTYPE and the opening
	 * plist tag; callers append one root value and then the closing tag.
	 */
	protected static StringBuilder createHeader() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		builder.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" ");
		builder.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
		builder.append("<plist version=\"1.0\">\n");
		return builder;
	}

	protected static void saveMap(Map<String, ?> map, StringBuilder builder) {
		builder.append("<dict>");
		// Each key element is written just before its value, in the map's iteration order, so a
		// HashMap gives no fixed order.
		for (String key : map.keySet()) {
			builder.append("<key>");
			builder.append(key);
			builder.append("</key>");

			Object value = map.get(key);
			saveItem(value, builder);
		}
		builder.append("</dict>");
	}

	protected static void saveArray(ArrayList<?> array, StringBuilder builder) {
		builder.append("<array>");
		for (Object item : array) {
			saveItem(item, builder);
		}
		builder.append("</array>");
	}

	/**
	 * Picks the element by runtime type. Map and ArrayList are tested first so nested collections
	 * recurse. Double is tested before Number, so it becomes real while Long or Integer becomes
	 * integer via longValue. A value of any other type adds no element.
	 */
	protected static void saveItem(Object item, StringBuilder builder) {
		if (item instanceof Map<?, ?>) {
			saveMap((Map<String, ?>) item, builder);
		} else if (item instanceof ArrayList<?>) {
			saveArray((ArrayList<?>) item, builder);
		} else if (item instanceof String) {
			builder.append("<string>");
			// The text goes through Utils.replaceXMLReserverdSymbols; on load, string text goes
			// through Utils.putBackXMLReserverdSymbols.
			builder.append(Utils.replaceXMLReserverdSymbols((String) item));
			builder.append("</string>");
		} else if (item instanceof ByteArrayOutputStream) {
			// The stream's collected bytes are encoded by Utils.bytesToHexString inside a data
			// element.
			byte item_data[] = ((ByteArrayOutputStream) item).toByteArray();
			builder.append("<data>");
			builder.append(Utils.bytesToHexString(item_data));
			builder.append("</data>");
		} else if (item instanceof Double) {
			builder.append("<real>");
			builder.append(((Double) item).doubleValue());
			builder.append("</real>");
		} else if (item instanceof Number) {
			builder.append("<integer>");
			builder.append(((Number) item).longValue());
			builder.append("</integer>");
		} else if (item instanceof Boolean) {
			// Writes a self-closing element named by the boolean's text form, true or false.
			builder.append('<');
			builder.append(((Boolean) item).booleanValue());
			builder.append("/>");
		} else if (item instanceof Date) {
			// Formats in a GMT calendar, with date and time joined by T and ending in Z; the date
			// branch of endElement strips the Z and splits on T to read this back.
			SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat t = new SimpleDateFormat("HH:mm:ss");
			Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
			d.setCalendar(cal);
			t.setCalendar(cal);
			builder.append("<date>");
			builder.append(d.format((Date) item));
			builder.append('T');
			builder.append(t.format((Date) item));
			builder.append('Z');
			builder.append("</date>");
		}
	}

	/**
	 * Builds the object tree during one SAX parse. mCollectionsStack holds the open dict and array
	 * containers with the innermost on top. mCurrentKey holds the key read for the next value in a
	 * dict, and mCurrentElementValue gathers the text of the element being read.
	 */
	protected static class ParseListener extends DefaultHandler {
		public final static String ARRAY = "array";
		public final static String DICT = "dict";
		public final static String KEY = "key";
		public final static String STRING = "string";

		public final static String TRUE = "true";
		public final static String FALSE = "false";

		public final static String INTEGER = "integer";
		public final static String REAL = "real";

		public final static String DATE = "date";
		public final static String DATA = "data";

		private Stack mCollectionsStack;
		private StringBuffer mCurrentElementValue;
		private String mCurrentKey;
		private Object mResult;

		@Override
		public void startDocument() throws SAXException {
			// Each parse starts with an empty HashMap as the result, so a document without any
			// dict or array yields an empty map.
			mResult = new HashMap();
			mCollectionsStack = new Stack();
			mCurrentElementValue = null;
			mCurrentKey = null;
		}

		public Object getResult() {
			return mResult;
		}

		@Override
		public void startElement(String uri, String name, String qName,
				Attributes atts) throws SAXException {
			Object collection;

			// The enclosing container is read before any push, so a new dict or array is attached
			// to its parent rather than to itself.
			Object currentCollection = mCollectionsStack.empty() ? null
					: mCollectionsStack.peek();

			collection = null;

			if (name.equals(DICT)) {
				collection = new HashMap();
				mCollectionsStack.push(collection);
			} else if (name.equals(ARRAY)) {
				collection = new ArrayList();
				mCollectionsStack.push(collection);
			}
			if (currentCollection != null && collection != null) {
				// A pending key means the parent is a dict; otherwise the new container is
				// appended to the parent array. The key is cleared so the next value cannot reuse
				// it.
				if (mCurrentKey != null) {
					((Map) currentCollection).put(mCurrentKey, collection);
					mCurrentKey = null;
				} else {
					((ArrayList) currentCollection).add(collection);
				}
			} else if (currentCollection == null && collection != null) {
				// this is first element in document
				mResult = collection;
			}

			// Text gathered between tags, such as indentation, is dropped so each element's value
			// holds only its own text.
			mCurrentElementValue = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may deliver one element's text in several chunks, so chunks are appended rather
			// than replaced.
			if (mCurrentElementValue == null) {
				mCurrentElementValue = new StringBuffer();
			}
			mCurrentElementValue.append(ch, start, length);

		}

		@Override
		public void endElement(String uri, String name, String qName)
				throws SAXException {
			String str;
			Object collection;

			// Closing a container only pops it, since it was already attached to its parent when
			// it opened.
			if (name.equals(DICT) || name.equals(ARRAY)) {
				mCollectionsStack.pop();
			} else if (name.equals(KEY)) {
				// Key text is trimmed and stays pending until the next value or container consumes
				// it.
				mCurrentKey = mCurrentElementValue.toString().trim();
			} else if (name.equals(TRUE) || name.equals(FALSE)) {
				collection = mCollectionsStack.peek();
				// The tag name itself gives the value, since these elements carry no text.
				boolean data = Boolean.parseBoolean(name);
				if (collection instanceof Map) {
					((Map) collection).put(mCurrentKey, Boolean.valueOf(data));
				} else {
					((ArrayList) collection).add(Boolean.valueOf(data));
				}
				mCurrentKey = null;
			}

			else if (name.equals(STRING)) {
				collection = mCollectionsStack.peek();
				// An empty string element delivers no characters and leaves the buffer null, so it
				// reads as an empty string; string text is not trimmed.
				str = (mCurrentElementValue == null) ? "" : Utils
						.putBackXMLReserverdSymbols(mCurrentElementValue
								.toString());
				if (collection instanceof Map) {
					((Map) collection).put(mCurrentKey, str);
				} else {
					((ArrayList) collection).add(str);
				}

				mCurrentKey = null;
			}

			else if (name.equals(INTEGER)) {
				collection = mCollectionsStack.peek();

				// Parsed as BigInteger and narrowed with longValue, which keeps only the low 64
				// bits of larger numbers. Text that is not a plain integer throws
				// NumberFormatException out of the parse.
				BigInteger number = new BigInteger(
						mCurrentElementValue.toString());

				if (collection instanceof Map) {
					((Map) collection).put(mCurrentKey, Long.valueOf(number
							.longValue()));
				} else {
					((ArrayList) collection).add(Long.valueOf(number.longValue()));
				}

				mCurrentKey = null;
			}

			else if (name.equals(REAL)) {
				collection = mCollectionsStack.peek();

				if (collection instanceof Map) {
					((Map) collection).put(mCurrentKey, Double
							.valueOf(mCurrentElementValue.toString()));
				} else {
					((ArrayList) collection).add(Double
							.valueOf(mCurrentElementValue.toString()));
				}

				mCurrentKey = null;
			}

			else if (name.equals(DATE)) {
				collection = mCollectionsStack.peek();

				// Text with date and time joined by T and ending in Z has the Z cut off and the T
				// turned into a space. It is then parsed as yyyy-MM-dd HH:mm:ss in GMT. A parse
				// failure is rethrown as SAXException, which load logs before returning null.
				str = mCurrentElementValue.toString().trim();
				String dateLetters[] = str.substring(0, str.length() - 1)
						.split("T");
				str = dateLetters[0] + ' ' + dateLetters[1];
				SimpleDateFormat date = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Calendar cal = Calendar
						.getInstance(new SimpleTimeZone(0, "GMT"));
				date.setCalendar(cal);
				try {
					Date new_date = date.parse(str);
					if (collection instanceof Map) {
						((Map) collection).put(mCurrentKey, new_date);
					} else {
						((ArrayList) collection).add(new_date);
					}

					mCurrentKey = null;
				} catch (ParseException e) {
					throw new SAXException(e);
				}

			}

			else if (name.equals(DATA)) {
				collection = mCollectionsStack.peek();

				// The trimmed text goes to Utils.hexStringToBytes, and whatever that returns is
				// stored.
				str = mCurrentElementValue.toString().trim();
				if (collection instanceof Map) {
					((Map) collection).put(mCurrentKey,
							Utils.hexStringToBytes(str));
				} else {
					((ArrayList) collection).add(Utils.hexStringToBytes(str));
				}

				mCurrentKey = null;
			}
			// Reset after every element so text after a closing tag is not added to the next
			// value.
			mCurrentElementValue = null;
		}
	}
}
