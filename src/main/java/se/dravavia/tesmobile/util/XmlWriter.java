package se.dravavia.tesmobile.util;

/**
 * Builds a small XML fragment: a root element holding text-only children. No XML declaration is
 * written; Dm80Client adds it when it frames the message.
 */
public class XmlWriter {
	private final String rootTag;
	private final StringBuffer buf = new StringBuffer();

	public XmlWriter(String rootTag)
	{
		this.rootTag = rootTag;
		buf.append('<').append(rootTag).append('>');
	}

	/**
	 * Adds &lt;name&gt;value&lt;/name&gt; with the value escaped; null gives an empty element.
	 */
	public void addTag(String name, String value)
	{
		StringUtil.appendTagToBuffer(buf, name, value);
	}

	/**
	 * Closes the root element.
	 */
	public void endTag()
	{
		buf.append("</").append(rootTag).append('>');
	}

	@Override
	public String toString()
	{
		return buf.toString();
	}
}
