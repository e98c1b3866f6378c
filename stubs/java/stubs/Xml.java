/*
 * Part of a small working replacement of the app's storage server, used for tests and local runs.
 * XML helpers: reading SOAP requests by local element names (prefixes and namespaces are ignored)
 * and writing escaped response elements.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml {
	private Xml() {
	}

	/** A CDATA section (kept as is) or an ampersand that starts no entity or character reference. */
	private static final Pattern BARE_AMP = Pattern.compile(
			"(<!\\[CDATA\\[.*?\\]\\]>)|&(?!(?:amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", Pattern.DOTALL);

	/**
	 * Parses a request. Some client calls put names into the XML without escaping them, so when
	 * the request is not well-formed, bare ampersands are read as "&amp;" and it is parsed again;
	 * an envelope with an unbound prefix is parsed without namespaces as a last resort.
	 */
	static Element parse(byte[] body) throws Exception {
		try {
			return parse(body, true);
		}
		catch (Exception e) {
			String text = new String(body, StandardCharsets.UTF_8);
			byte[] fixed = BARE_AMP.matcher(text).replaceAll(m -> m.group(1) != null ? Matcher.quoteReplacement(m.group(1)) : "&amp;")
					.getBytes(StandardCharsets.UTF_8);
			try {
				return parse(fixed, true);
			}
			catch (Exception e2) {
				return parse(fixed, false);
			}
		}
	}

	private static Element parse(byte[] body, boolean namespaces) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(namespaces);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setExpandEntityReferences(false);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
		Document d = b.parse(new ByteArrayInputStream(body));
		return d.getDocumentElement();
	}

	static String localName(Node n) {
		String l = n.getLocalName();
		if (l == null) {
			l = n.getNodeName();
		}
		int colon = l.indexOf(':');
		return colon < 0 ? l : l.substring(colon + 1);
	}

	/** Child elements of e, all of them when name is null, else those with that local name. */
	static List<Element> children(Element e, String name) {
		List<Element> out = new ArrayList<>();
		if (e == null) {
			return out;
		}
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && (name == null || localName(c).equals(name))) {
				out.add((Element) c);
			}
		}
		return out;
	}

	static Element child(Element e, String name) {
		List<Element> l = children(e, name);
		return l.isEmpty() ? null : l.get(0);
	}

	/** First descendant element (depth first) with the given local name. */
	static Element find(Element e, String name) {
		if (e == null) {
			return null;
		}
		for (Element c : children(e, null)) {
			if (localName(c).equals(name)) {
				return c;
			}
			Element d = find(c, name);
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	/** Text of the first child element with that local name, or null when absent. */
	static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? null : c.getTextContent();
	}

	/**
	 * All strings under every child named wrapper: its {@code string} children, or the wrapper's
	 * own text when it has no child elements. Empty strings are dropped.
	 */
	static List<String> strings(Element e, String wrapper) {
		List<String> out = new ArrayList<>();
		for (Element w : children(e, wrapper)) {
			List<Element> items = children(w, null);
			if (items.isEmpty()) {
				items = List.of(w);
			}
			for (Element s : items) {
				String t = s.getTextContent();
				if (t != null && !t.isEmpty()) {
					out.add(t);
				}
			}
		}
		return out;
	}

	static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				default:
					// Characters XML 1.0 cannot carry are dropped.
					if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
						b.append(c);
					}
			}
		}
		return b.toString();
	}

	/** Response writer. Text elements with a null or empty value are left out. */
	static final class Out {
		final StringBuilder b = new StringBuilder();

		Out open(String name) {
			b.append('<').append(name).append('>');
			return this;
		}

		Out close(String name) {
			b.append("</").append(name).append('>');
			return this;
		}

		Out text(String name, Object value) {
			if (value != null && !value.toString().trim().isEmpty()) {
				b.append('<').append(name).append('>').append(escape(value.toString())).append("</")
						.append(name).append('>');
			}
			return this;
		}

		@Override
		public String toString() {
			return b.toString();
		}
	}
}
