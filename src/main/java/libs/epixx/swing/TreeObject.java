package libs.epixx.swing;

import java.awt.Color;
import java.awt.Graphics;

import libs.epixx.xml.XMLNode;

/**
 * The state and the look of one node of a TreePanel, attached to the node with
 * XMLNode.setObject: whether it can be and is selected, expanded and shown. It draws the node's
 * expander box and its label, which is its "name" attribute or else its element name.
 */
public class TreeObject
{
	private static final Color SELECTION_COLOR = new Color(49, 106, 197);

	private boolean selectable = true;
	private boolean selected;
	private boolean expandable = true;
	private boolean expanded;
	private boolean visible = true;

	/**
	 * Returns the colour of a hexadecimal RRGGBB or RRGGBBAA string, or null if it is none.
	 */
	public static Color parseColor(String s)
	{
		if (s == null || (s.length() != 6 && s.length() != 8))
			return null;
		try
		{
			long value = Long.parseLong(s, 16);
			if (s.length() == 6)
				return new Color((int)value);
			return new Color((int)(value >> 24), (int)(value >> 16) & 255, (int)(value >> 8) & 255, (int)value & 255);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public boolean isSelectable() { return selectable; }

	public void setSelectable(boolean selectable) { this.selectable = selectable; }

	public boolean isSelected() { return selected; }

	/**
	 * Selects the object if it is selectable; deselecting always works.
	 */
	public void setSelected(boolean selected) { this.selected = selected && selectable; }

	public void toggleSelected() { setSelected(!selected); }

	public boolean isExpandable() { return expandable; }

	public void setExpandable(boolean expandable) { this.expandable = expandable; }

	public boolean isExpanded() { return expanded; }

	public void setExpanded(boolean expanded) { this.expanded = expanded; }

	/**
	 * Toggles the expansion if the object is expandable.
	 */
	public void toggleExpanded()
	{
		if (expandable)
			expanded = !expanded;
	}

	public boolean isVisible() { return visible; }

	public void setVisible(boolean visible) { this.visible = visible; }

	public void toggleVisible() { visible = !visible; }

	/**
	 * Paints the node's 16-pixel row: the expander box where the node can expand, then the label
	 * from x = 19 * node.getHeight(), highlighted when selected, left of the panel's table.
	 */
	public void paintComponent(Graphics g, XMLNode node, TreePanel panel)
	{
		int x = 19 * node.getHeight();
		g.clipRect(0, 0, panel.getTableOffset() - 3, 16);
		g.setColor(Color.gray);
		if (expandable && node.getChild() != null)
		{
			g.drawRect(x - 16, 5, 8, 8);
			g.setColor(Color.black);
			g.drawLine(x - 14, 9, x - 10, 9);
			if (!expanded)
				g.drawLine(x - 12, 7, x - 12, 11);
		}
		String label = node.getAttribute("name") != null ? node.getAttribute("name") : node.getName();
		g.setFont(panel.getFont());
		int width = g.getFontMetrics().stringWidth(label);
		if (selected)
		{
			g.setColor(SELECTION_COLOR);
			g.fillRect(x, 1, width + 4, 14);
		}
		g.setColor(selected ? Color.white : Color.black);
		g.drawString(label, x + 2, 12);
		g.dispose();
	}
}
