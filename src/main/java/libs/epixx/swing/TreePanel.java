package libs.epixx.swing;

import java.util.Vector;

import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

/**
 * Draws an XMLTree as 16-pixel rows. Each node's TreeObject is painted on the left and its
 * attribute cells to the right of tableOffset. The selected, expanded and visible state of a node
 * lives in the TreeObject stored on it, so a node without one has no such state.
 */
public class TreePanel extends javax.swing.JPanel implements java.awt.event.MouseListener, java.awt.event.MouseMotionListener {
    /**
     * Name used to describe this tree panel.
     */
    private String name;
    
    /**
     * The tree data model that drives the contents of this panel.
     */
    private XMLTree tree;

    /**
     * The index of the last selected row.
     */
    private int selectedRow;

    /**
     * Table offset in pixels used to separate the tree column from
     * the table columns of the panel.
     */
    private int tableOffset;

    /**
     * Minimum value allowed for the tableOffset variable.
     */
    private int minTableOffset = 150;

    /**
     * Mouse location used to resize the table column offset.
     */
    private int mouseLocation = -1;

    /**
     * Original table offset used to resize the table column offset.
     */
    private int originalOffset = -1;

    /**
     * List of tree listeners that are notified of the tree events
     * raised by this panel.
     */
    private Vector treeListeners;

    /**
     * Flag for determining whether or not to draw all nodes
     * or only those that have the visible flag set to true.
     */
    private boolean filtered;

    /**
     * Constructs a new TreePanel instance using the specified name.
     */
    public TreePanel(String name) {
        this(name, 200);
    }

    /**
     * Constructs a new TreePanel instance using the specified name
     * and the specified table offset.
     */
    public TreePanel(String name, int tableOffset) {
        // The offset is stored as given. minTableOffset is applied only through setTableOffset, so
        // a smaller value stays until the next set.
        this.name = name;
        this.tableOffset = tableOffset;
        this.treeListeners = new Vector();
        this.setBackground(java.awt.Color.white);
        this.setForeground(java.awt.Color.black);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        this.setFont(new java.awt.Font("Default", java.awt.Font.PLAIN, 11));
    }

    public void paintComponent(java.awt.Graphics g) {
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // The panel's parent must be a JViewport; any other parent makes this cast throw.
        javax.swing.JViewport viewport = (javax.swing.JViewport)this.getParent();
        // Only the rows inside the viewport are painted, so simple scroll mode is forced. In that
        // mode the viewport repaints the whole view on every scroll instead of copying old pixels.
        if(viewport.getScrollMode() != javax.swing.JViewport.SIMPLE_SCROLL_MODE) {
            viewport.setScrollMode(javax.swing.JViewport.SIMPLE_SCROLL_MODE);
        }
        int firstRow = viewport.getViewPosition().y;
        // One extra row is added and lastVisibleRow is inclusive, so partial rows at both edges
        // are drawn. A viewport 100 pixels high paints rows firstVisibleRow through
        // firstVisibleRow + 7, which is 8 rows.
        int viewportRows = (viewport.getHeight()/16)+1;
        int firstVisibleRow = firstRow/16;
        int lastVisibleRow = firstVisibleRow + viewportRows;
        int nodeCounter = 0;

        int viewportY = g.getClipBounds().y - viewport.getViewPosition().y;
        // The clip terms cancel, so nodeY is the panel y of firstVisibleRow, and row r always
        // starts at r*16 + 1. With a view position of 40, firstVisibleRow is 2 and nodeY is 40 + 1
        // - 8 = 33. mousePressed and getPreferredSize rely on the same 1-pixel offset.
        int nodeY = (1-firstRow%16) + g.getClipBounds().y - viewportY;
        if(this.tree != null) {
            XMLNode curr = tree.getRoot();
            XMLNode last = curr;
            java.util.LinkedList lastStack = new java.util.LinkedList();
            while(curr != null) {
                /* check to see whether or not the row should be displayed */
                if(!this.filtered || this.isVisible(curr)) {
                    if(nodeCounter >= firstVisibleRow && nodeCounter <= lastVisibleRow) {
                        // The TreeObject paints into a 16-pixel strip starting at x 3, in
                        // coordinates local to that strip. The table cells are then drawn over the
                        // same row with the panel's Graphics.
                        if(curr.getObject() != null) {
                            ((TreeObject)curr.getObject()).paintComponent(g.create(3, nodeY, this.getWidth()-3, 16), curr, this);
                        }
                        this.paintObject(g, curr, nodeY);
                        nodeY += 16;
                    }
                    nodeCounter++;
                }
                /* traverse to the next node */
    			if(curr.getParent() != null) {
    				last = curr.getParent().getChild();
    			}
    			// The walk treats each sibling run as a ring. A node whose getNext() is the run's
    			// first child, held in last, is the final sibling. If getNext() is null instead,
    			// curr becomes null and the loop ends without resuming the entries saved on
    			// lastStack.
    			if(curr.getNext() != last) {
    			    if(this.traverseToChild(curr)) {
    			    	// Descending from a sibling that is not the final one pushes two entries:
    			    	// the sibling to resume at, then the first child of its run. Each pop
    			    	// below must remove exactly two entries, in that order.
    			    	lastStack.addFirst(curr.getNext());
    					lastStack.addFirst(last);
    					last = curr;
    					curr = curr.getChild();
    					last = curr;
    			    } else {
    			        curr = curr.getNext();
    			    }
    			} else if(this.traverseToChild(curr)) {
    				last = curr;
    				curr = curr.getChild();
    				last = curr;
    			} else {
    				// An empty stack means every saved resume point has been used, so the walk is
    				// complete.
    				if(lastStack.size() > 0) {
    					last = (XMLNode)lastStack.removeFirst();
    					curr = (XMLNode)lastStack.removeFirst();
    				} else {
    					return;
    				}
    			}
            }
        }
    }
    
    /**
     * Paints the table cells of the specified node at the specified y position.
     */
    protected void paintObject(java.awt.Graphics g, XMLNode curr, int y) {
        if(curr != null) {
            String[] attributes = null;
            int[] cellWidths = null;
            // TreeTableSorting lists, comma separated, the attribute names shown as cells, in
            // order. TreeTableCellWidths gives one width code per position. Spaces around the
            // commas are allowed.
            if(curr.getAttribute("TreeTableSorting") != null) {
                attributes = curr.getAttribute("TreeTableSorting").trim().split("\\s*,\\s*");
            }
            if(curr.getAttribute("TreeTableCellWidths") != null) {
                String[] cellWidthTokens = curr.getAttribute("TreeTableCellWidths").trim().split("\\s*,\\s*");
                cellWidths = new int[cellWidthTokens.length];
                for(int k = 0; k < cellWidthTokens.length; k++) {
                    cellWidths[k] = Integer.parseInt(cellWidthTokens[k]);
                }
            }
            java.awt.Color cellColor = TreeObject.parseColor(curr.getAttribute("TreeTableCellColor"));
            if(cellColor == null) {
                cellColor = new java.awt.Color(239,239,239);
            }
            /* setup the cells of the current node */
            int x = 0;
            if(attributes != null) {
                for(int i = 0; i < attributes.length; i++) {
                    String attributeValue = curr.getAttribute(attributes[i]);
                    // The width is measured before null becomes "", and getStringWidth returns 0
                    // for null.
                    int attributeWidth = this.getStringWidth(attributeValue);
                    int cellWidth = 0;
                    if(attributeValue == null) {
                        attributeValue = "";
                    }
                    boolean cellWidthSet = false;
                    boolean isLabel = false;
                    // Width codes work as follows. -1 draws the value as a label right-aligned
                    // just left of tableOffset and takes no cell space. 0 stretches the cell to 3
                    // pixels short of the panel's right edge, but never narrower than the text
                    // width + 20. A positive value is a fixed width. Any other negative value
                    // leaves a zero-width cell. Positions without a code get the text width + 20.
                    if(cellWidths != null && cellWidths.length > i) {
                        if(cellWidths[i] == -1) {
                            isLabel = true;
                        } else if(cellWidths[i] == 0) {
                            // For example, with a panel width of 600, tableOffset 200 and x 0, the
                            // cell is 397 pixels wide.
                            cellWidth = this.getWidth()-this.tableOffset - x - 3;
                            /* if the cell width is less than a reasonable size, use attributeWidth + 20 */
                            if(cellWidth < attributeWidth + 20) {
                                cellWidth = attributeWidth + 20;
                            }
                            cellWidthSet = true;
                        } else if(cellWidths[i] > 0) {
                            cellWidth = cellWidths[i];
                        }
                    } else {
                        cellWidth = attributeWidth + 20;
                    }
                    if(isLabel) {
                        g.setColor(new java.awt.Color(95,95,95));
                        g.drawString(attributeValue, this.tableOffset - attributeWidth - 5, y + 13);
                    } else {
                        // The gray rectangle is drawn first, one pixel right and down, so it shows
                        // as a shadow along the right and bottom edges.
                        g.setColor(new java.awt.Color(191,191,191));
                        g.fillRect(this.tableOffset + x + 1, y + 3, cellWidth, 14);
                        g.setColor(cellColor);
                        g.fillRect(this.tableOffset + x, y + 2, cellWidth, 14);
                        g.setColor(java.awt.Color.black);
                        // Text is centered in fixed and automatic cells: an 80-pixel cell with
                        // 40-pixel text starts the text 20 in. Stretched cells start their text 10
                        // in.
                        if(!cellWidthSet) {
                            g.drawString(attributeValue, this.tableOffset + x + (cellWidth - attributeWidth)/2, y + 13);
                        } else {
                            g.drawString(attributeValue, this.tableOffset + x + 10, y + 13);
                        }
                        // Cells are separated by a 2-pixel gap, and labels do not advance x.
                        x += cellWidth + 2;
                    }
                }
            }
        }
    }

    /**
     * Returns the width in pixels of the specified text, or 0 if there is no text or font.
     */
    protected int getStringWidth(String txt) {
        if(this.getFont() != null && txt != null) {
            // The width is measured with the panel's font metrics, so no Graphics is created.
            return this.getFontMetrics(this.getFont()).stringWidth(txt);
        } else {
            return 0;
        }
    }

    /**
     * Adds the specified tree listener to the list of tree listeners.
     */
    public void addTreeListener(TreeListener listener) {
        this.treeListeners.add(listener);
    }
    
    /**
     * Removes the specified tree listener from the list of tree listeners.
     */
    public void removeTreeListener(TreeListener listener) {
        this.treeListeners.remove(listener);
    }
    
    /**
     * Processes the specified event using the list of tree listeners.
     */
    protected void processTreeEvent(TreeEvent e) {
        // Listeners are called in the order they were added, on the caller's thread.
        for(int i = 0; i < this.treeListeners.size(); i++) {
            ((TreeListener)this.treeListeners.elementAt(i)).handleTreeEvent(e);
        }
    }

    /**
     * Returns a reference to the XMLTree instance associated with
     * this TreePanel.
     */
    public XMLTree getTree() {
        return this.tree;
    }

    /**
     * Returns true if this tree panel is filtered.  The only nodes 
     * displayed if this tree panel is filtered are those whose 
     * visible flag is set to true.
     */
    public boolean isFiltered() {
        return this.filtered;
    }
    
    /**
     * Returns the table offset for this panel.
     */
    public int getTableOffset() {
        return this.tableOffset;
    }
    
    /**
     * Returns the minimum table offset for this panel.
     */
    public int getMinTableOffset() {
        return this.minTableOffset;
    }
    
    /**
     * Sets the XMLTree instance associated with this TreePanel.
     */
    public void setTree(XMLTree tree) {
        this.tree = tree;
        this.revalidate();
        this.repaint();
    }
    
    /**
     * Sets the flag used to enable/disable filtering of this tree panel.
     * The only nodes displayed if this tree panel is filtered are those
     * whose visible flag is set to true.
     */
    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
        this.revalidate();
        this.repaint();
    }
    
    /**
     * Sets the table offset to the specified value.
     */
    public void setTableOffset(int tableOffset) {
        if(tableOffset >= this.minTableOffset) {
            this.tableOffset = tableOffset;
        } else {
            this.tableOffset = this.minTableOffset;
        }
        this.repaint();
    }
    
    /**
     * Sets the minimum table offset used with this panel.
     */
    public void setMinTableOffset(int minTableOffset) {
        this.minTableOffset = minTableOffset;
        // Reapplies the clamp so the current offset obeys the new minimum.
        this.setTableOffset(this.tableOffset);
    }

    /**
     * Toggles the filtered value of this TreePanel.
     */
    public void toggleFiltered() {
        this.filtered = !this.filtered;
        this.revalidate();
        this.repaint();
    }
    
    /**
     * Returns true if the specified node is selectable.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private boolean isSelectable(XMLNode node) {
        if(node.getObject() != null) {
            return ((TreeObject)node.getObject()).isSelectable();
        } else {
            return false;
        }
    }
    /**
     * Returns true if the specified node is selected.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private boolean isSelected(XMLNode node) {
        if(node.getObject() != null) {
            return ((TreeObject)node.getObject()).isSelected();
        } else {
            return false;
        }
    }
    /**
     * Returns true if the specified node is expandable.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private boolean isExpandable(XMLNode node) {
        if(node.getObject() != null) {
            return ((TreeObject)node.getObject()).isExpandable();
        } else {
            return false;
        }
    }
    /**
     * Returns true if the specified node is expanded.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private boolean isExpanded(XMLNode node) {
        if(node.getObject() != null) {
            return ((TreeObject)node.getObject()).isExpanded();
        } else {
            return false;
        }
    }
    /**
     * Returns true if the specified node is visible.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private boolean isVisible(XMLNode node) {
        // Unlike the other flags, a node without a TreeObject counts as visible. It therefore
        // still takes a row when the panel is filtered.
        if(node.getObject() != null) {
            return ((TreeObject)node.getObject()).isVisible();
        } else {
            return true;
        }
    }
    /**
     * Returns true if the specified node's child should be traversed.
     */
    private boolean traverseToChild(XMLNode node) {
        // Children are walked only under expanded nodes. When filtered, the parent itself must
        // also be visible, so a hidden node hides its whole subtree.
        return (node.getChild() != null && this.isExpanded(node) && (!this.filtered || this.isVisible(node)));
    }

    /**
     * Sets the selectable value of the specified node.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private void setSelectable(XMLNode node, boolean selectable) {
        if(node.getObject() != null) {
            ((TreeObject)node.getObject()).setSelectable(selectable);
        }
    }
    /**
     * Sets the selected value of the specified node.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private void setSelected(XMLNode node, boolean selected) {
        if(node.getObject() != null) {
            ((TreeObject)node.getObject()).setSelected(selected);
        }
    }
    /**
     * Sets the expandable value of the specified node.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private void setExpandable(XMLNode node, boolean expandable) {
        if(node.getObject() != null) {
            ((TreeObject)node.getObject()).setExpandable(expandable);
        }
    }
    /**
     * Sets the expanded value of the specified node.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private void setExpanded(XMLNode node, boolean expanded) {
        if(node.getObject() != null) {
            ((TreeObject)node.getObject()).setExpanded(expanded);
        }
        this.revalidate();
    }
    /**
     * Sets the visible value of the specified node.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private void setVisible(XMLNode node, boolean visible) {
        if(node.getObject() != null) {
            ((TreeObject)node.getObject()).setVisible(visible);
        }
        this.revalidate();
    }
    /**
     * Toggles the selected value of the specified node.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private void toggleSelected(XMLNode node) {
        if(node.getObject() != null) {
            ((TreeObject)node.getObject()).toggleSelected();
        }
    }
    /**
     * Toggles the expanded value of the specified node.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private void toggleExpanded(XMLNode node) {
        if(node.getObject() != null) {
            ((TreeObject)node.getObject()).toggleExpanded();
        }
        this.revalidate();
    }
    /**
     * Toggles the visible value of the specified node.  This type information
     * is contained within the TreeObject instance stored as the data for the
     * specified XMLNode.
     */
    private void toggleVisible(XMLNode node) {
        if(node.getObject() != null) {
            ((TreeObject)node.getObject()).toggleVisible();
        }
        this.revalidate();
    }
    
    java.awt.Dimension preferredSize = null;
    
    /**
     * Returns the preferred size necessary to display the tree.
     */
    public java.awt.Dimension getPreferredSize() {
    	// The row count is cached until revalidate() clears it. Anything that changes which rows
    	// are shown must call revalidate, as setExpanded, setVisible and the toggles do. Selection
    	// changes never alter the row count.
    	if(this.preferredSize == null) {
			this.preferredSize = new java.awt.Dimension();
		    if(this.tree != null) {
		        XMLNode curr = tree.getRoot();
		        XMLNode last = curr;
		        java.util.LinkedList lastStack = new java.util.LinkedList();
		        int nodeCounter = 0;
		        while(curr != null) {
		            /* check to see whether or not the row should be displayed */
		            if(!this.filtered || this.isVisible(curr)) {
		                ++nodeCounter;;
		            }
		            /* traverse to the next node */
		            if(curr.getNext() != last) {
		                if(this.traverseToChild(curr)) {
		                    lastStack.addFirst(curr.getNext());
		                    lastStack.addFirst(last);
		                    last = curr;
		                    curr = curr.getChild();
		                    last = curr;
		                } else {
		                    curr = curr.getNext();
		                }
		            } else if(this.traverseToChild(curr)) {
		                last = curr;
		                curr = curr.getChild();
		                last = curr;
		            } else {
		                if(lastStack.size() > 0) {
		                    last = (XMLNode)lastStack.removeFirst();
		                    curr = (XMLNode)lastStack.removeFirst();
		                } else {
		                    break;
		                }
		            }
		        }
		        // The extra pixel matches the 1-pixel top offset of row 0, so 10 rows give a
		        // height of 161. The width stays 0.
		        this.preferredSize.height = nodeCounter*16 + 1;
		    }
		}
        return this.preferredSize;
    }
    
	public void revalidate() {
		// Clearing the cache before calling super makes the next layout pass recount the rows.
		this.preferredSize = null;
		super.revalidate();
	}

    /**
     * mouseClicked(MouseEvent) method
     *  in java.awt.event.MouseListener
     */
    public void mouseClicked(java.awt.event.MouseEvent e) {
    }

    /**
     * mouseEntered(MouseEvent) method
     *  in java.awt.event.MouseListener
     */
    public void mouseEntered(java.awt.event.MouseEvent e) {
    }

    /**
     * mouseExited(MouseEvent) method
     *  in java.awt.event.MouseListener
     */
    public void mouseExited(java.awt.event.MouseEvent e) {
    }

    /**
     * mousePressed(MouseEvent) method
     *  in java.awt.event.MouseListener
     */
    public void mousePressed(java.awt.event.MouseEvent e) {
        // Any press at or right of tableOffset starts a column resize instead of a selection, even
        // on a cell. The starting offset and x are kept for mouseDragged.
        if(e.getX() >= this.tableOffset) {
            this.originalOffset = this.tableOffset;
            this.mouseLocation = e.getX();
        } else {
            // This is the same row formula as painting. Integer division truncates toward zero, so
            // y 0 also maps to row 0.
            int itemNumber = (e.getY() - 1)/16;
            XMLNode nodeHit = this.getNodeAtRow(itemNumber);
            int hitBox = 3;
            if(e.getButton() == java.awt.event.MouseEvent.BUTTON1) {
                if(nodeHit != null) {
                    // hitBox is 3 plus 19 pixels per step of getHeight(). The expander area runs
                    // from hitBox-16 to hitBox-7 across and covers rows 5 to 13 within the row.
                    // With getHeight() 2, hitBox is 41 and the area spans x 25 to 32. A press left
                    // of hitBox outside that area does nothing.
                    hitBox += (nodeHit.getHeight()*19);
                    int y = (e.getY() - 1)%16;
                    if(e.getX() < hitBox) {
                        if(e.getX() >= hitBox - 16 && e.getX() < hitBox - 7 && y >= 5 && y < 14) {
                            this.toggleExpanded(nodeHit);
                        }
                    } 
                    else {
                        // Shift selects from the anchor row to this row and keeps the anchor.
                        // Control toggles one node and moves the anchor. A plain press selects
                        // only this node and moves the anchor.
                        if(e.isShiftDown()) {
                            this.selectAllNodes(false);
                            // Everything was just cleared, so toggling the range selects it. If
                            // the anchor equals the clicked row, that row alone is selected.
                            this.toggleSelectionRange(this.selectedRow, itemNumber);
                        } 
                        else if(e.isControlDown()) {
                            this.toggleSelected(nodeHit);
                            this.selectedRow = itemNumber;
                        } 
                        else {
                            this.selectAllNodes(false);
                            this.setSelected(nodeHit, true);
                            this.selectedRow = itemNumber;
                        }
                    }
                }
                this.repaint();
                // The selection step above has already run for this press. nodeHit is null for a
                // press below the last row and is passed on as is. revalidate follows because a
                // listener may change the tree.
                if(e.getClickCount() == 2) {
                    this.processTreeEvent(new TreeEvent(TreeEvent.NODE_ACCESSED, e.getX(), e.getY(), nodeHit, this));
                    this.revalidate();
                    this.repaint();
                }
            } else if(e.getButton() == java.awt.event.MouseEvent.BUTTON2
                    || e.getButton() == java.awt.event.MouseEvent.BUTTON3) {
                // Middle and right presses raise MENU_TRIGGERED without changing the selection.
                this.processTreeEvent(new TreeEvent(TreeEvent.MENU_TRIGGERED, e.getX(), e.getY(), nodeHit, this));
                this.repaint();
            }
        }
    }

    /**
     * mouseReleased(MouseEvent) method
     *  in java.awt.event.MouseListener
     */
    public void mouseReleased(java.awt.event.MouseEvent e) {
        // -1 marks that no resize is in progress, which mouseDragged checks.
        this.originalOffset = -1;
        this.mouseLocation = -1;
    }

    /**
     * mouseMoved(MouseEvent) method
     *  in java.awt.event.MouseMotionListener
     */
    public void mouseMoved(java.awt.event.MouseEvent e) {
    }
    
    /**
     * mouseDragged(MouseEvent) method
     *  in java.awt.event.MouseMotionListener
     */
    public void mouseDragged(java.awt.event.MouseEvent e) {
        if(this.originalOffset > -1) {
            // For example, an offset of 200 pressed at 250 and dragged to 280 gives 230.
            // setTableOffset then clamps the result to minTableOffset.
            int offset = e.getX() - this.mouseLocation;
            this.setTableOffset(this.originalOffset + offset);
        }
    }

     public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {
     }

    /**
     * Sets the selected value of all nodes in the tree panel to the specified boolean.
     */
    public void selectAllNodes(boolean selected) {
        if(this.tree != null) {
            XMLNode curr = tree.getRoot();
            XMLNode last = curr;
            java.util.LinkedList lastStack = new java.util.LinkedList();

            while(curr != null) {
                /* set the selected value of the current node */
                this.setSelected(curr, selected);
                /* traverse to the next node */
                if(curr.getNext() != last) {
                    // Unlike painting, this walk visits every node, whether collapsed or filtered
                    // out. Nodes without a TreeObject are left untouched.
                    if(curr.getChild() != null) {
                        lastStack.addFirst(curr.getNext());
                        lastStack.addFirst(last);
                        last = curr;
                        curr = curr.getChild();
                        last = curr;
                    } else {
                        curr = curr.getNext();
                    }
                } else if(curr.getChild() != null) {
                    last = curr;
                    curr = curr.getChild();
                    last = curr;
                } else {
                    if(lastStack.size() > 0) {
                        last = (XMLNode)lastStack.removeFirst();
                        curr = (XMLNode)lastStack.removeFirst();
                    } else {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Sets the expanded value of all nodes in the tree panel to the specified boolean.
     */
    public void expandAllNodes(boolean expanded) {
        if(this.tree != null) {
            XMLNode curr = tree.getRoot();
            XMLNode last = curr;
            java.util.LinkedList lastStack = new java.util.LinkedList();

            while(curr != null) {
                /* set the expanded value of the current node */
                this.setExpanded(curr, expanded);
                /* traverse to the next node */
                if(curr.getNext() != last) {
                    // This walk reaches every node. Each setExpanded call revalidates, which
                    // clears the cached size.
                    if(curr.getChild() != null) {
                        lastStack.addFirst(curr.getNext());
                        lastStack.addFirst(last);
                        last = curr;
                        curr = curr.getChild();
                        last = curr;
                    } else {
                        curr = curr.getNext();
                    }
                } else if(curr.getChild() != null) {
                    last = curr;
                    curr = curr.getChild();
                    last = curr;
                } else {
                    if(lastStack.size() > 0) {
                        last = (XMLNode)lastStack.removeFirst();
                        curr = (XMLNode)lastStack.removeFirst();
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns a reference to the row at the specified index.
     */
    public XMLNode getNodeAtRow(int row) {
        if(this.tree != null) {
            XMLNode curr = tree.getRoot();
            XMLNode last = curr;
            java.util.LinkedList lastStack = new java.util.LinkedList();

            int counter = 0;
            while(curr != null) {
                /* check to see whether or not the row should be considered */
                if(!this.filtered || this.isVisible(curr)) {
                    /* see if we have found the row */
                    if(counter++ == row) {
                        return curr;
                    }
                }
                /* traverse to the next node */
                if(curr.getNext() != last) {
                    if(this.traverseToChild(curr)) {
                        lastStack.addFirst(curr.getNext());
                        lastStack.addFirst(last);
                        last = curr;
                        curr = curr.getChild();
                        last = curr;
                    } else {
                        curr = curr.getNext();
                    }
                } else if(this.traverseToChild(curr)) {
                    last = curr;
                    curr = curr.getChild();
                    last = curr;
                } else {
                    if(lastStack.size() > 0) {
                        last = (XMLNode)lastStack.removeFirst();
                        curr = (XMLNode)lastStack.removeFirst();
                    } else {
                        break;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Toggles the selected value for nodes between the range specified 
     * based on the specified starting and ending rows, respectively.
     */
    public void toggleSelectionRange(int startRow, int stopRow) {
        if(this.tree != null) {
            XMLNode curr = tree.getRoot();
            XMLNode last = curr;
            java.util.LinkedList lastStack = new java.util.LinkedList();

            int counter = 0;
            while(curr != null) {
                /* check to see whether or not the row should be toggled */
                if(!this.filtered || this.isVisible(curr)) {
                    /* toggle the row if it lies within the range */
                    if(startRow <= stopRow && counter >= startRow && counter <= stopRow) {
                        this.toggleSelected(curr);
                    }
                    if(stopRow < startRow && counter >= stopRow && counter <= startRow) {
                        this.toggleSelected(curr);
                    }
                    counter++;
                }
                /* traverse to the next node */
                if(curr.getNext() != last) {
                    if(this.traverseToChild(curr)) {
                        lastStack.addFirst(curr.getNext());
                        lastStack.addFirst(last);
                        last = curr;
                        curr = curr.getChild();
                        last = curr;
                    } else {
                        curr = curr.getNext();
                    }
                } else if(this.traverseToChild(curr)) {
                    last = curr;
                    curr = curr.getChild();
                    last = curr;
                } else {
                    if(lastStack.size() > 0) {
                        last = (XMLNode)lastStack.removeFirst();
                        curr = (XMLNode)lastStack.removeFirst();
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns a vector containing pointers to each of the nodes
     * that have the selected flag set to true.  This method also
     * clears the selected flags of each node involved so that they
     * are not selected after this method is called.
     */
    public Vector getSelectedNodes() {
        // This overload clears the selected flags of the nodes it returns.
        return this.getSelectedNodes(true);
    }

    /**
     * Returns a vector containing pointers to each of the nodes
     * that have the selected flag set to true.
     */
    public Vector getSelectedNodes(boolean clearFlags) {
        Vector v = new Vector();
        if(this.tree != null) {
            XMLNode curr = tree.getRoot();
            XMLNode last = curr;
            java.util.LinkedList lastStack = new java.util.LinkedList();

            while(curr != null) {
                if(this.isSelected(curr)) {
                    // Nodes are collected in preorder over the whole tree. Clearing the flags does
                    // not repaint.
                    if(clearFlags) {
                        this.setSelected(curr, false);
                    }
                    v.add(curr);
                }
                /* traverse to the next node */
                if(curr.getNext() != last) {
                    if(curr.getChild() != null) {
                        lastStack.addFirst(curr.getNext());
                        lastStack.addFirst(last);
                        last = curr;
                        curr = curr.getChild();
                        last = curr;
                    } else {
                        curr = curr.getNext();
                    }
                } else if(curr.getChild() != null) {
                    last = curr;
                    curr = curr.getChild();
                    last = curr;
                } else {
                    if(lastStack.size() > 0) {
                        last = (XMLNode)lastStack.removeFirst();
                        curr = (XMLNode)lastStack.removeFirst();
                    } else {
                        return v;
                    }
                }
            }
        }
        return v;
    }
    
    /**
     * Returns a vector containing pointers to each of the nodes
     * that have the selected flag or expanded flag set to true.
     */
    public Vector getMergeableNodes() {
        Vector v = new Vector();
        if(this.tree != null) {
            XMLNode curr = tree.getRoot();
            XMLNode last = curr;
            java.util.LinkedList lastStack = new java.util.LinkedList();

            while(curr != null) {
                // This covers the whole tree in preorder, regardless of expansion or filter.
                if(this.isSelected(curr) || this.isExpanded(curr)) {
                    v.add(curr);
                }
                /* traverse to the next node */
                if(curr.getNext() != last) {
                    if(curr.getChild() != null) {
                        lastStack.addFirst(curr.getNext());
                        lastStack.addFirst(last);
                        last = curr;
                        curr = curr.getChild();
                        last = curr;
                    } else {
                        curr = curr.getNext();
                    }
                } else if(curr.getChild() != null) {
                    last = curr;
                    curr = curr.getChild();
                    last = curr;
                } else {
                    if(lastStack.size() > 0) {
                        last = (XMLNode)lastStack.removeFirst();
                        curr = (XMLNode)lastStack.removeFirst();
                    } else {
                        return v;
                    }
                }
            }
        }
        return v;
    }
    
    /**
     * Returns a pointer to the first instance of the specified node.
     */
    public XMLNode findNode(String nodeName) {
        if(this.tree != null) {
            return tree.findNode(nodeName);
        }
        return null;
    }
    
    /**
     * Returns a pointer to the first node having the specified attribute value.
     */
    public XMLNode findNodeByAttribute(String attribute, String value) {
        if(this.tree != null) {
            return tree.findNodeByAttribute(attribute, value);
        }
        return null;
    }
    
    /**
     * Override of the toString() method found in java.lang.Object.
     */
    public String toString() {
        // name becomes the element name. fromString reads back only tableOffset.
        return "<" + this.name + " tableOffset=\"" + this.tableOffset + "\"/>";
    }

    /**
     * Sets the properties of this TreePanel based on the specified string value.
     */
    public void fromString(String s) {
        XMLTree t = new XMLTree(s);
        XMLNode root = t.getRoot();
        if(root != null) {
            // This reads the attribute written by toString and goes through setTableOffset, so the
            // minimum applies.
            this.setTableOffset(root.getIntAttribute("tableOffset"));
        }
    }
}
