package libs.epixx.xml;

import java.util.ArrayList;

/**
 * An element of an XMLTree: a name, attributes in the order they were added, text and child
 * elements. The children of a node form a ring: the last child's next node is the first child,
 * and a node without a parent is its own next node. Attribute values are kept as plain text and
 * encoded when the node is printed.
 */
public class XMLNode
{
	private String name;
	private ArrayList<String[]> attributes = new ArrayList<String[]>();
	private String text;
	private XMLNode parent;
	private XMLNode child;
	private XMLNode next = this;
	private Object object;

	/**
	 * Constructs an element without attributes and children.
	 */
	public XMLNode(String name)
	{
		this.name = name;
	}

	/**
	 * Constructs a detached copy of the node and its descendants.
	 */
	public XMLNode(XMLNode node)
	{
		name = node.name;
		text = node.text;
		object = node.object;
		for (String[] attribute : node.attributes)
			attributes.add(new String[] { attribute[0], attribute[1] });
		XMLNode curr = node.child;
		for (int i = node.countChildren(); i > 0; i--)
		{
			addChild(new XMLNode(curr));
			curr = curr.next;
		}
	}

	public String getName() { return name; }

	/**
	 * Returns the value of the first attribute of that name, or null.
	 */
	public String getAttribute(String name)
	{
		for (String[] attribute : attributes)
			if (attribute[0].equals(name))
				return attribute[1];
		return null;
	}

	/**
	 * Returns the attribute as an int; 0 if it is missing or not a number.
	 */
	public int getIntAttribute(String name)
	{
		try { return Integer.parseInt(getAttribute(name).trim()); }
		catch (Exception e) { return 0; }
	}

	/**
	 * Returns the attribute as a long; 0 if it is missing or not a number.
	 */
	public long getLongAttribute(String name)
	{
		try { return Long.parseLong(getAttribute(name).trim()); }
		catch (Exception e) { return 0; }
	}

	/**
	 * Returns whether the attribute is "true".
	 */
	public boolean getBooleanAttribute(String name)
	{
		return "true".equals(getAttribute(name));
	}

	/**
	 * Appends an attribute, even if one of that name exists.
	 */
	public void addAttribute(String name, String value)
	{
		attributes.add(new String[] { name, value });
	}

	/**
	 * Changes the value of an existing attribute.
	 */
	public void setAttribute(String name, String value)
	{
		for (String[] attribute : attributes)
			if (attribute[0].equals(name))
			{
				attribute[1] = value;
				return;
			}
	}

	/**
	 * Changes the value of the attribute, or appends it if it is missing.
	 */
	public void setOrAddAttribute(String name, String value)
	{
		if (getAttribute(name) != null)
			setAttribute(name, value);
		else
			addAttribute(name, value);
	}

	/**
	 * Removes every attribute of that name.
	 */
	public void removeAttribute(String name)
	{
		for (int i = attributes.size() - 1; i >= 0; i--)
			if (attributes.get(i)[0].equals(name))
				attributes.remove(i);
	}

	void setText(String text) { this.text = text; }

	/**
	 * Returns the first child, or null.
	 */
	public XMLNode getChild() { return child; }

	/**
	 * Returns the next sibling; after the last one, the first.
	 */
	public XMLNode getNext() { return next; }

	public XMLNode getParent() { return parent; }

	/**
	 * Returns the depth of the node, counting itself: a root is 1.
	 */
	public int getHeight()
	{
		int height = 1;
		for (XMLNode node = parent; node != null; node = node.parent)
			height++;
		return height;
	}

	/**
	 * Returns the number of direct children.
	 */
	public int countChildren()
	{
		if (child == null)
			return 0;
		int count = 1;
		for (XMLNode node = child.next; node != child; node = node.next)
			count++;
		return count;
	}

	/**
	 * Returns the first direct child whose attribute equals the value, or null.
	 */
	public XMLNode findChildByAttribute(String name, String value)
	{
		XMLNode node = child;
		for (int i = countChildren(); i > 0; i--)
		{
			if (value != null && value.equals(node.getAttribute(name)))
				return node;
			node = node.next;
		}
		return null;
	}

	/**
	 * Appends the node itself as the last child.
	 */
	public void addChild(XMLNode node)
	{
		node.parent = this;
		if (child == null)
		{
			child = node;
			node.next = node;
		}
		else
		{
			XMLNode last = child;
			while (last.next != child)
				last = last.next;
			last.next = node;
			node.next = child;
		}
	}

	/**
	 * Unlinks the child; the node keeps its attributes and children.
	 */
	public void removeChild(XMLNode node)
	{
		if (node == null || node.parent != this)
			return;
		XMLNode prev = child;
		while (prev.next != node)
			prev = prev.next;
		if (prev == node)
			child = null;
		else
		{
			prev.next = node.next;
			if (child == node)
				child = node.next;
		}
		node.parent = null;
		node.next = node;
	}

	/**
	 * Makes the child the first one; the ring keeps its order. Null or a node that is no child
	 * changes nothing.
	 */
	public void setChild(XMLNode node)
	{
		if (node != null && node.parent == this)
			child = node;
	}

	/**
	 * Returns the object attached to the node, or null.
	 */
	public Object getObject() { return object; }

	/**
	 * Attaches an object to the node, such as the TreeObject a TreePanel draws.
	 */
	public void setObject(Object object) { this.object = object; }

	/**
	 * Returns the XML text of the node and its descendants.
	 */
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		print(buffer, "");
		return buffer.toString();
	}

	private void print(StringBuilder buffer, String indent)
	{
		buffer.append(indent + "<" + name);
		for (String[] attribute : attributes)
			buffer.append(" " + attribute[0] + "=\"" + XMLTree.addEntities(attribute[1]) + "\"");
		if (child == null)
		{
			buffer.append(text == null ? "/>\n" : ">" + XMLTree.addEntities(text) + "</" + name + ">\n");
			return;
		}
		buffer.append(">\n");
		if (text != null)
			buffer.append(indent + "  " + XMLTree.addEntities(text) + "\n");
		XMLNode node = child;
		do
		{
			node.print(buffer, indent + "  ");
			node = node.next;
		}
		while (node != child);
		buffer.append(indent + "</" + name + ">\n");
	}
}
