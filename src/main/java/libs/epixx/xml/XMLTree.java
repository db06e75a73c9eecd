package libs.epixx.xml;

/**
 * A tree of XMLNodes, parsed from XML text or made from a node, and printed back as XML text.
 * Text that is not well-formed XML gives a tree without a root.
 */
public class XMLTree
{
	private XMLNode root;
	private String xml;
	private int pos;

	/**
	 * Parses the text, which holds one root element. Whitespace between elements is dropped.
	 */
	public XMLTree(String text)
	{
		try
		{
			xml = text;
			skipMisc();
			XMLNode node = parseElement();
			skipMisc();
			if (pos == xml.length())
				root = node;
		}
		catch (Exception e)
		{
			root = null;
		}
		xml = null;
	}

	/**
	 * Makes a tree of a detached copy of the node and its descendants.
	 */
	public XMLTree(XMLNode node)
	{
		if (node != null)
			root = new XMLNode(node);
	}

	public XMLNode getRoot() { return root; }

	/**
	 * Returns the XML text of the root and its descendants; empty without a root.
	 */
	public String toString()
	{
		return root == null ? "" : root.toString();
	}

	/**
	 * Returns the first node in document order with that name, or null.
	 */
	public XMLNode findNode(String name)
	{
		return find(root, name, null);
	}

	/**
	 * Returns the first node in document order whose attribute equals the value, or null.
	 */
	public XMLNode findNodeByAttribute(String name, String value)
	{
		return find(root, name, value);
	}

	private static XMLNode find(XMLNode node, String name, String value)
	{
		if (node == null)
			return null;
		if (value == null ? name.equals(node.getName()) : value.equals(node.getAttribute(name)))
			return node;
		XMLNode curr = node.getChild();
		for (int i = node.countChildren(); i > 0; i--)
		{
			XMLNode found = find(curr, name, value);
			if (found != null)
				return found;
			curr = curr.getNext();
		}
		return null;
	}

	/**
	 * Decodes the entities &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric
	 * character references. What can't be decoded is left as it is.
	 */
	public static String parseEntities(String text)
	{
		if (text == null)
			return null;
		String[][] entities = { { "amp", "&" }, { "lt", "<" }, { "gt", ">" }, { "quot", "\"" }, { "apos", "'" } };
		StringBuilder buffer = new StringBuilder();
		int i = 0;
		while (i < text.length())
		{
			int end = text.indexOf(';', i);
			String decoded = null;
			if (text.charAt(i) == '&' && end > i + 1)
			{
				String name = text.substring(i + 1, end);
				for (String[] entity : entities)
					if (entity[0].equals(name))
						decoded = entity[1];
				try
				{
					if (name.startsWith("#x"))
						decoded = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
					else if (name.startsWith("#"))
						decoded = new String(Character.toChars(Integer.parseInt(name.substring(1))));
				}
				catch (Exception e) { }
			}
			if (decoded != null)
			{
				buffer.append(decoded);
				i = end + 1;
			}
			else
				buffer.append(text.charAt(i++));
		}
		return buffer.toString();
	}

	/**
	 * Encodes &amp; &lt; &gt; " and ' as entities.
	 */
	public static String addEntities(String text)
	{
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Skips whitespace, comments, processing instructions and a document type.
	 */
	private void skipMisc()
	{
		while (true)
		{
			while (pos < xml.length() && Character.isWhitespace(xml.charAt(pos)))
				pos++;
			if (xml.startsWith("<!--", pos))
				pos = xml.indexOf("-->", pos) + 3;
			else if (xml.startsWith("<?", pos))
				pos = xml.indexOf("?>", pos) + 2;
			else if (xml.startsWith("<!", pos))
				pos = xml.indexOf('>', pos) + 1;
			else
				return;
			if (pos < 3)
				throw new IllegalArgumentException("Unclosed markup");
		}
	}

	private String parseName()
	{
		int start = pos;
		while (pos < xml.length() && " \t\r\n/>=\"'<&".indexOf(xml.charAt(pos)) < 0)
			pos++;
		if (pos == start)
			throw new IllegalArgumentException("Name expected at " + start);
		return xml.substring(start, pos);
	}

	private void expect(char c)
	{
		if (xml.charAt(pos++) != c)
			throw new IllegalArgumentException("'" + c + "' expected at " + (pos - 1));
	}

	private XMLNode parseElement()
	{
		expect('<');
		XMLNode node = new XMLNode(parseName());
		while (true)
		{
			skipMisc();
			char c = xml.charAt(pos);
			if (c == '/')
			{
				pos++;
				expect('>');
				return node;
			}
			if (c == '>')
			{
				pos++;
				break;
			}
			String name = parseName();
			skipMisc();
			expect('=');
			skipMisc();
			char quote = xml.charAt(pos++);
			int end = xml.indexOf(quote, pos);
			if ((quote != '"' && quote != '\'') || end < 0 || xml.substring(pos, end).indexOf('<') >= 0)
				throw new IllegalArgumentException("Attribute value expected at " + pos);
			node.addAttribute(name, parseEntities(xml.substring(pos, end)));
			pos = end + 1;
		}
		StringBuilder text = new StringBuilder();
		while (true)
		{
			int start = pos;
			while (xml.charAt(pos) != '<')
				pos++;
			text.append(xml, start, pos);
			if (xml.startsWith("</", pos))
			{
				pos += 2;
				if (!parseName().equals(node.getName()))
					throw new IllegalArgumentException("Mismatched end tag at " + pos);
				skipMisc();
				expect('>');
				String content = parseEntities(text.toString().trim());
				if (content.length() > 0)
					node.setText(content);
				return node;
			}
			if (xml.startsWith("<!--", pos) || xml.startsWith("<?", pos))
				skipMisc();
			else
				node.addChild(parseElement());
		}
	}
}
