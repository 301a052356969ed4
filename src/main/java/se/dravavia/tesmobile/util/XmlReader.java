package se.dravavia.tesmobile.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;

/**
 * A small pull reader for the DM80 replies, the base of SttXmlParser. It reads the characters
 * itself, so that readBytes can copy an element's raw content (a Base64 firmware) straight from
 * the input. The event numbers are those of XmlPullParser. Attributes, namespaces and DTDs are
 * not interpreted; the XML declaration, processing instructions and comments are skipped.
 */
public class XmlReader {
	public static final int END_DOCUMENT = 1;
	public static final int START_TAG = 2;
	public static final int END_TAG = 3;
	public static final int TEXT = 4;

	private static final int NONE = -2;

	private final Reader reader;
	private int peeked = NONE;
	private boolean started = false;
	private int eventType = 0;
	private String name;
	private String text;
	/** The current start tag closed itself (<x/>); its end tag is the next event. */
	private boolean emptyElement = false;
	/** Names of the open elements, the current one last. */
	private final ArrayList<String> openTags = new ArrayList<String>();

	public XmlReader(Reader reader)
	{
		this.reader = reader instanceof BufferedReader ? reader : new BufferedReader(reader);
	}

	/**
	 * Name of the current start or end tag; null on text and at the end of the document.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Moves to the next event. Text that is only white space is skipped, so after an element's
	 * last child (or after readBytes) this returns the END_TAG.
	 */
	public int next() throws IOException
	{
		do {
			readEvent();
		} while (eventType == TEXT && isWhitespace(text));
		return eventType;
	}

	/**
	 * Moves to the next start or end tag, skipping any text between.
	 */
	public int nextTag() throws IOException
	{
		do {
			readEvent();
		} while (eventType == TEXT);
		if (eventType == END_DOCUMENT) {
			throw new EOFException("Unexpected end of document");
		}
		return eventType;
	}

	/**
	 * On a start tag: returns the element's text ("" when empty) and leaves the reader on its
	 * end tag.
	 */
	public String readText() throws IOException
	{
		require(START_TAG, null);
		String element = name;
		StringBuilder sb = new StringBuilder();
		while (true) {
			readEvent();
			if (eventType == TEXT) {
				sb.append(text);
			} else if (eventType == END_TAG) {
				return sb.toString();
			} else if (eventType == START_TAG) {
				throw new IOException("Element " + name + " inside text element " + element);
			} else {
				throw new EOFException("Unexpected end of document in " + element);
			}
		}
	}

	/**
	 * On a start tag: skips the element with all its content and stops on its end tag.
	 */
	public void skipTag() throws IOException
	{
		if (eventType != START_TAG) {
			return;
		}
		int depth = openTags.size();
		do {
			readEvent();
			if (eventType == END_DOCUMENT) {
				throw new EOFException("Unexpected end of document in " + openTags);
			}
		} while (!(eventType == END_TAG && openTags.size() == depth - 1));
	}

	/**
	 * Throws an IOException unless the reader is on an event of the given type whose name is
	 * the given one (null matches any name). Asked for the end tag of an element while on the
	 * start tag of one of its children, the reader skips the remaining children first: an
	 * optional trailing child that the caller did not read, such as Error's ErrorMessage.
	 */
	public void require(int type, String name) throws IOException
	{
		int size = openTags.size();
		if (type == END_TAG && eventType == START_TAG && name != null && size >= 2
				&& name.equals(openTags.get(size - 2))) {
			do {
				skipTag();
			} while (nextTag() == START_TAG);
		}
		if (eventType != type || (name != null && !name.equals(this.name))) {
			throw new IOException("Expected " + describe(type, name) + " but found "
					+ describe(eventType, this.name));
		}
	}

	/**
	 * Right after a start tag: copies the next len characters of the input, unparsed, to os,
	 * one byte each (the content is ASCII, such as Base64). The reader stays where it was, so
	 * next() then returns the element's end tag.
	 */
	public void readBytes(OutputStream os, int len) throws IOException
	{
		char[] buf = new char[4096];
		byte[] bytes = new byte[buf.length];
		int left = len;
		if (left > 0 && peeked != NONE) {
			if (peeked < 0) {
				throw new EOFException("Unexpected end of document in " + name);
			}
			os.write(read());
			left--;
		}
		while (left > 0) {
			int n = reader.read(buf, 0, Math.min(left, buf.length));
			if (n < 0) {
				throw new EOFException("Unexpected end of document in " + name);
			}
			for (int i = 0; i < n; i++) {
				bytes[i] = (byte) buf[i];
			}
			os.write(bytes, 0, n);
			left -= n;
		}
	}

	private static String describe(int type, String name)
	{
		switch (type) {
		case START_TAG:
			return "<" + name + ">";
		case END_TAG:
			return "</" + name + ">";
		case TEXT:
			return "text";
		case END_DOCUMENT:
			return "end of document";
		default:
			return "start of document";
		}
	}

	private static boolean isWhitespace(String s)
	{
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private int read() throws IOException
	{
		if (peeked != NONE) {
			int c = peeked;
			peeked = NONE;
			return c;
		}
		return reader.read();
	}

	private int peek() throws IOException
	{
		if (peeked == NONE) {
			peeked = reader.read();
		}
		return peeked;
	}

	private int readRequired() throws IOException
	{
		int c = read();
		if (c < 0) {
			throw new EOFException("Unexpected end of document in markup");
		}
		return c;
	}

	/**
	 * Reads the next start tag, end tag, text or the end of the document.
	 */
	private void readEvent() throws IOException
	{
		if (emptyElement) {
			emptyElement = false;
			openTags.remove(openTags.size() - 1);
			eventType = END_TAG;
			return;
		}
		if (eventType == END_DOCUMENT) {
			return;
		}
		if (!started) {
			started = true;
			if (peek() == '\uFEFF') {
				read();
			}
		}
		while (true) {
			int c = read();
			if (c < 0) {
				eventType = END_DOCUMENT;
				name = null;
				return;
			}
			if (c != '<') {
				StringBuilder sb = new StringBuilder();
				appendText(sb, c);
				while (peek() >= 0 && peek() != '<') {
					appendText(sb, read());
				}
				setText(sb.toString());
				return;
			}
			c = readRequired();
			if (c == '/') {
				String endName = readName();
				skipUntil(">");
				int last = openTags.size() - 1;
				if (last < 0 || !openTags.get(last).equals(endName)) {
					throw new IOException("Unexpected end tag </" + endName + ">");
				}
				openTags.remove(last);
				eventType = END_TAG;
				name = endName;
				return;
			} else if (c == '?') {
				skipUntil("?>");
			} else if (c == '!') {
				if (peek() == '-') {
					readRequired();
					readRequired();
					skipUntil("-->");
				} else if (peek() == '[') {
					StringBuilder sb = new StringBuilder();
					skipUntil("[CDATA[");
					readUntil("]]>", sb);
					setText(sb.toString());
					return;
				} else {
					skipUntil(">");
				}
			} else {
				peeked = c;
				name = readName();
				text = null;
				int quote = 0;
				int prev = 0;
				while (true) {
					c = readRequired();
					if (quote != 0) {
						if (c == quote) {
							quote = 0;
						}
					} else if (c == '"' || c == '\'') {
						quote = c;
					} else if (c == '>') {
						break;
					}
					prev = c;
				}
				emptyElement = prev == '/';
				openTags.add(name);
				eventType = START_TAG;
				return;
			}
		}
	}

	private void setText(String s)
	{
		eventType = TEXT;
		text = s;
		name = null;
	}

	private String readName() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		while (true) {
			int c = peek();
			if (c < 0 || c == '>' || c == '/' || Character.isWhitespace(c)) {
				return sb.toString();
			}
			sb.append((char) read());
		}
	}

	private void skipUntil(String end) throws IOException
	{
		readUntil(end, null);
	}

	/**
	 * Reads up to and including end, appending what comes before it to sb if sb is not null.
	 */
	private void readUntil(String end, StringBuilder sb) throws IOException
	{
		StringBuilder seen = new StringBuilder();
		while (seen.length() < end.length()
				|| seen.indexOf(end, seen.length() - end.length()) < 0) {
			seen.append((char) readRequired());
		}
		if (sb != null) {
			sb.append(seen, 0, seen.length() - end.length());
		}
	}

	/**
	 * Appends c, decoding a character or entity reference that starts with it.
	 */
	private void appendText(StringBuilder sb, int c) throws IOException
	{
		if (c != '&') {
			sb.append((char) c);
			return;
		}
		StringBuilder ref = new StringBuilder();
		while (ref.length() < 10 && peek() >= 0 && peek() != ';' && peek() != '<'
				&& peek() != '&') {
			ref.append((char) read());
		}
		if (peek() != ';') {
			sb.append('&').append(ref);
			return;
		}
		read();
		String r = ref.toString();
		String decoded = null;
		if ("lt".equals(r)) {
			decoded = "<";
		} else if ("gt".equals(r)) {
			decoded = ">";
		} else if ("amp".equals(r)) {
			decoded = "&";
		} else if ("quot".equals(r)) {
			decoded = "\"";
		} else if ("apos".equals(r)) {
			decoded = "'";
		} else if (r.startsWith("#")) {
			try {
				int code = r.startsWith("#x") || r.startsWith("#X")
						? Integer.parseInt(r.substring(2), 16) : Integer.parseInt(r.substring(1));
				decoded = new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				// Not a valid character number: kept as written.
			}
		}
		sb.append(decoded != null ? decoded : "&" + r + ";");
	}
}
