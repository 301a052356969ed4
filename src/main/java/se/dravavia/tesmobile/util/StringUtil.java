package se.dravavia.tesmobile.util;

/**
 * The app's string helpers. replace, pad, join, split and getClassName are the lock library's
 * StringUtil, inherited; this class adds the XML tag helper that the DM80 posts use.
 */
public class StringUtil extends se.jalrizo.mobile.lock.util.StringUtil {

	/**
	 * Appends &lt;tag&gt;value&lt;/tag&gt;, with &amp;, &lt; and &gt; in the value escaped. A null
	 * value gives an empty element.
	 */
	public static void appendTagToBuffer(StringBuffer buf, String tag, String value)
	{
		buf.append('<').append(tag).append('>');
		if (value != null) {
			buf.append(escape(value));
		}
		buf.append("</").append(tag).append('>');
	}

	/**
	 * Escapes &amp; first, so the &amp; of &amp;lt; and &amp;gt; is not escaped again.
	 */
	public static String escape(String value)
	{
		return replace(replace(replace(value, "&", "&amp;"), "<", "&lt;"), ">", "&gt;");
	}
}
