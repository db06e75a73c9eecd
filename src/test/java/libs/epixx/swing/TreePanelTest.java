/*
 * Tests TreePanel on a ten-node tree shown in a JFrame. The tests call its mouse listener methods
 * directly and check its rows, selection, events and painted pixels. Every node gets a TreeObject
 * that carries its flags, and each test starts from a fresh tree and panel. All panel access
 * happens on Swing's event thread through edt. The helpers rely on rows 16 pixels high, so that
 * row r spans y 16r to 16r + 15, and on 19 pixels of indent per level of depth, where getHeight is
 * 1 for the root.
 */
package libs.epixx.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

/** TreePanel in a shown frame, driven through its own mouse listener methods. */
class TreePanelTest {
    // Rows when all is expanded: 0 root, 1 a, 2 a1, 3 deep, 4 a2, 5 b, 6 b1, 7 b2, 8 b3, 9 c.
    static final String XML = "<root TreeTableSorting=\"n\" n=\"0\"><a TreeTableSorting=\"k,n\" TreeTableCellWidths=\"-1,60\""
        + " k=\"dir\" n=\"1\" TreeTableCellColor=\"FFCC00\"><a1><deep id=\"7\"/></a1><a2/></a><b><b1/><b2/><b3/></b><c/></root>";

    JFrame frame;
    TreePanel panel;
    XMLTree tree;
    List<TreeEvent> events = new ArrayList<>();

    /**
     * Gives every node a TreeObject, walking the countChildren siblings through getNext because
     * children form a ring with no null end.
     */
    static void attach(XMLNode node) {
        node.setObject(new TreeObject());
        XMLNode child = node.getChild();
        for (int i = node.countChildren(); i > 0; i--, child = child.getNext())
            attach(child);
    }

    /**
     * invokeAndWait rethrows what the runnable throws, wrapped in an InvocationTargetException, so
     * a failing assertion inside still fails the test.
     */
    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Rebuilt before each test, so expansion, selection and filter state never carry over from one
     * test to the next.
     */
    @BeforeEach
    void show() throws Exception {
        tree = new XMLTree(XML);
        attach(tree.getRoot());
        edt(() -> {
            panel = new TreePanel("files");
            panel.addTreeListener(events::add);
            frame = new JFrame();
            frame.add(new JScrollPane(panel));
            frame.setSize(400, 300);
            frame.setVisible(true);
            panel.setTree(tree);
        });
    }

    @AfterEach
    void hide() throws Exception {
        edt(() -> frame.dispose());
    }

    TreeObject obj(XMLNode node) {
        return (TreeObject)node.getObject();
    }

    /**
     * Joins the names of the visible rows, stopping at the first row for which getNodeAtRow
     * returns null.
     */
    String rows() {
        StringBuilder s = new StringBuilder();
        for (int r = 0; panel.getNodeAtRow(r) != null; r++)
            s.append(r == 0 ? "" : " ").append(panel.getNodeAtRow(r).getName());
        return s.toString();
    }

    /** A press in the middle of the row, at panel x. */
    void press(int x, int row, int modifiers, int button, int clicks) {
        // The press lands at y 16 * row + 8, the middle of a 16-pixel row.
        panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, modifiers, x, 16 * row + 8, clicks, false, button));
    }

    /** A plain left press on the node's label in that row. */
    void click(int row, int modifiers) {
        // The label of a node at depth d starts near 19 * d, so x is 19 * d + 8; for example, a at
        // depth 2 is pressed at x 46.
        press(19 * panel.getNodeAtRow(row).getHeight() + 8, row, modifiers, MouseEvent.BUTTON1, 1);
    }

    /**
     * Names come out in row order, as the Shift-range checks below show.
     */
    List<String> selected() {
        List<String> names = new ArrayList<>();
        for (Object n : panel.getSelectedNodes(false))
            names.add(((XMLNode)n).getName());
        return names;
    }

    /**
     * Paints into an off-screen RGB image, so that pixels can be checked without capturing the
     * screen.
     */
    BufferedImage paint() {
        BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        panel.paint(img.getGraphics());
        return img;
    }

    static Color at(BufferedImage img, int x, int y) {
        return new Color(img.getRGB(x, y));
    }

    @Test
    void drawsRowsWithExpandersSelectionCellsAndOnlyTheViewport() throws Exception {
        edt(() -> {
            // One visible row gives 16 + 1 = 17, and all ten rows give 16 * 10 + 1 = 161.
            assertEquals(17, panel.getPreferredSize().height);
            panel.expandAllNodes(true);
            assertEquals(161, panel.getPreferredSize().height);
            // Selects a, row 1, for the highlight checks below.
            click(1, 0);
        });
        edt(() -> {
            BufferedImage img = paint();
            // Expander boxes of root (depth 1) and a1 (depth 3) with a "-"; none for the leaf deep.
            assertEquals(Color.gray, at(img, 6, 6));
            assertEquals(Color.black, at(img, 10, 10));
            // The box of a node at depth d starts at 3 + 19 * d - 16: 6 for the root and 3 + 57 -
            // 16 = 44 for a1.
            assertEquals(Color.gray, at(img, 3 + 57 - 16, 16 * 2 + 6));
            assertEquals(Color.white, at(img, 3 + 76 - 16, 16 * 3 + 6));
            // a is selected: its label is highlighted from x = 3 + 19 * 2; a1 is not.
            assertEquals(new Color(49, 106, 197), at(img, 42, 16 + 3));
            // Row 2's label starts at 3 + 19 * 3 = 60, so x 61 is white because a1 is not
            // selected.
            assertEquals(Color.white, at(img, 61, 16 * 2 + 3));
            // Root's cell has the default colour and the width of its text + 20.
            int offset = panel.getTableOffset();
            // Just inside the table offset is root's cell, while 40 pixels further is past the end
            // of its text plus 20.
            assertEquals(new Color(239, 239, 239), at(img, offset + 1, 4));
            assertEquals(Color.white, at(img, offset + 40, 4));
            // a: "k" is a label left of the offset, "n" a 60-pixel cell in TreeTableCellColor.
            assertEquals(new Color(255, 204, 0), at(img, offset + 1, 16 + 4));
            assertEquals(new Color(255, 204, 0), at(img, offset + 59, 16 + 4));
            assertEquals(Color.white, at(img, offset + 62, 16 + 4));
            // Some non-white pixel in the 30 pixels left of the offset shows that a's "k" value is
            // drawn there as a label.
            boolean label = false;
            for (int x = offset - 30; x < offset; x++)
                label |= !at(img, x, 16 + 10).equals(Color.white);
            assertTrue(label);
        });
        edt(() -> {
            // The same lists written with a space after each comma: a's "n" still fills its cell.
            XMLNode a = panel.findNode("a");
            // Rewrites both lists with spaces after the commas; the checks below expect the same
            // layout as without the spaces.
            a.setAttribute("TreeTableSorting", "k, n");
            a.setAttribute("TreeTableCellWidths", "-1, 60");
            BufferedImage img = paint();
            int offset = panel.getTableOffset();
            assertEquals(Color.white, at(img, offset + 62, 16 + 4));
            boolean text = false;
            for (int x = offset; x < offset + 60; x++)
                text |= at(img, x, 16 + 10).equals(Color.black);
            assertTrue(text);
        });
        edt(() -> {
            // Sets the content height to 52, which together with a view position of 64 leaves only
            // part of the rows visible.
            frame.setSize(400, frame.getHeight() - frame.getContentPane().getHeight() + 52);
            frame.validate();
            javax.swing.JViewport viewport = (javax.swing.JViewport)panel.getParent();
            viewport.setViewPosition(new java.awt.Point(0, 64));
            // The viewport shows rows 4 on (row 4 starts at y 65); one row past its end is also
            // painted, and no others.
            int last = 4 + viewport.getHeight() / 16 + 1;
            // Keeps at least row 9 outside the painted range, so the test can detect rows painted
            // beyond the viewport.
            assertTrue(last < 9);
            BufferedImage img = paint();
            for (int row = 0; row < 10; row++) {
                XMLNode node = panel.getNodeAtRow(row);
                // Just right of the indent, where the label text of a node at that depth begins.
                int x = 3 + 19 * node.getHeight() + 3;
                boolean drawn = false;
                for (int dx = 0; dx < 20; dx++)
                    drawn |= !at(img, x + dx, 16 * row + 12).equals(Color.white);
                assertEquals(row >= 4 && row <= last, drawn, "row " + row);
            }
        });
    }

    @Test
    void mouseExpandsSelectsSendsEventsAndResizesTheColumn() throws Exception {
        edt(() -> {
            // The expander toggles: the root opens, then b opens and closes.
            press(10, 0, 0, MouseEvent.BUTTON1, 1);
            assertEquals("root a b c", rows());
            // Four rows give 16 * 4 + 1 = 65.
            assertEquals(65, panel.getPreferredSize().height);
            // For b at depth 2 the box starts at 3 + 38 - 16 = 25, so x 29 falls inside it, and a
            // second press closes it again.
            press(29, 2, 0, MouseEvent.BUTTON1, 1);
            assertEquals("root a b b1 b2 b3 c", rows());
            press(29, 2, 0, MouseEvent.BUTTON1, 1);
            assertEquals("root a b c", rows());
            // Left of the label, outside the box, nothing happens.
            press(35, 2, 0, MouseEvent.BUTTON1, 1);
            assertEquals("root a b c", rows());
            assertEquals(List.of(), selected());
            panel.expandAllNodes(true);

            click(2, 0);
            // A plain click replaces the previous selection.
            click(4, 0);
            assertEquals(List.of("a2"), selected());
            // Ctrl toggles a single row without clearing the others.
            click(7, InputEvent.CTRL_DOWN_MASK);
            assertEquals(List.of("a2", "b2"), selected());
            click(7, InputEvent.CTRL_DOWN_MASK);
            assertEquals(List.of("a2"), selected());
            // The anchor is row 7 (the last plain or Ctrl press); Shift selects rows 3 to 7.
            click(3, InputEvent.SHIFT_DOWN_MASK);
            assertEquals(List.of("deep", "a2", "b", "b1", "b2"), selected());
            // Shift does not move the anchor, so this range runs from row 7 to row 9 and replaces
            // the previous range.
            click(9, InputEvent.SHIFT_DOWN_MASK);
            assertEquals(List.of("b2", "b3", "c"), selected());
            // Selection by mouse sends no tree events.
            assertEquals(List.of(), events);

            // A double click on a label selects only that node and sends NODE_ACCESSED.
            press(60, 5, 0, MouseEvent.BUTTON1, 2);
            assertEquals(List.of("b"), selected());
            // Right and middle presses send MENU_TRIGGERED and leave the selection alone; row 12
            // lies past the ten rows, yet a middle press there still triggers.
            press(60, 6, 0, MouseEvent.BUTTON3, 1);
            press(60, 12, 0, MouseEvent.BUTTON2, 1);
            assertEquals(List.of("b"), selected());
            assertEquals(3, events.size());
            int[][] expected = { { TreeEvent.NODE_ACCESSED, 5 }, { TreeEvent.MENU_TRIGGERED, 6 }, { TreeEvent.MENU_TRIGGERED, 12 } };
            for (int i = 0; i < 3; i++) {
                assertEquals(expected[i][0], events.get(i).getID());
                assertSame(panel.getNodeAtRow(expected[i][1]), events.get(i).getSource());
                assertSame(panel, events.get(i).getPanel());
                // Each event carries the y of the press that caused it.
                assertEquals(16 * expected[i][1] + 8, events.get(i).getY());
            }

            // A press right of the offset (even with another button) starts a resize.
            press(250, 1, 0, MouseEvent.BUTTON3, 1);
            assertEquals(3, events.size());
            panel.mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, 280, 20, 0, false));
            assertEquals(230, panel.getTableOffset());
            // Dragging far left stops at the minimum offset.
            panel.mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, 10, 20, 0, false));
            assertEquals(panel.getMinTableOffset(), panel.getTableOffset());
            panel.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 20, 1, false, MouseEvent.BUTTON1));
            // After the release, dragging no longer resizes, so the offset stays at the minimum,
            // asserted here as 150.
            panel.mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, 300, 20, 0, false));
            assertEquals(150, panel.getTableOffset());
        });
    }

    @Test
    void callsFilterSelectExpandFindAndRoundTrip() throws Exception {
        edt(() -> {
            panel.expandAllNodes(true);
            assertEquals("root a a1 deep a2 b b1 b2 b3 c", rows());
            // A hidden node hides its subtree, but only while filtered.
            XMLNode a = panel.findNode("a");
            obj(a).setVisible(false);
            obj(panel.findNode("b2")).toggleVisible();
            panel.setFiltered(true);
            assertEquals("root b b1 b3 c", rows());
            // Five filtered rows give 16 * 5 + 1 = 81, and unfiltered the ten rows give 161 again.
            assertEquals(81, panel.getPreferredSize().height);
            panel.toggleFiltered();
            assertEquals(161, panel.getPreferredSize().height);
            panel.toggleFiltered();
            // Rows count filtered rows: 1 to 3 are b, b1, b3.
            panel.toggleSelectionRange(3, 1);
            assertEquals(List.of("b", "b1", "b3"), selected());
            panel.setFiltered(false);

            // Selecting all includes nodes in collapsed subtrees, so all ten count.
            panel.selectAllNodes(true);
            assertEquals(10, selected().size());
            panel.expandAllNodes(false);
            assertEquals("root", rows());
            assertNull(panel.getNodeAtRow(1));
            obj(a).setExpanded(true);
            Vector<?> mergeable = panel.getMergeableNodes();
            assertEquals(10, mergeable.size());
            // getSelectedNodes() without an argument returns all ten, and afterwards the selection
            // is empty.
            assertEquals(10, panel.getSelectedNodes().size());
            assertEquals(List.of(), selected());
            mergeable = panel.getMergeableNodes();
            // With nothing selected, the only node returned is a, the one node still expanded
            // after collapsing all.
            assertEquals(1, mergeable.size());
            assertSame(a, mergeable.get(0));
            panel.selectAllNodes(true);
            panel.selectAllNodes(false);
            assertEquals(List.of(), selected());

            // The search finds deep, a's grandchild, even though it lies inside collapsed rows.
            assertSame(a.getChild().getChild(), panel.findNodeByAttribute("id", "7"));
            assertNull(panel.findNode("none"));

            panel.setTableOffset(320);
            // The panel's state is written as an element named after the panel, with tableOffset
            // as its attribute.
            assertEquals("<files tableOffset=\"320\"/>", panel.toString());
            TreePanel other = new TreePanel("other");
            other.fromString(panel.toString());
            assertEquals(320, other.getTableOffset());
            other.fromString("<other tableOffset=\"x\"/>");
            // A non-numeric tableOffset leaves the offset at 150.
            assertEquals(150, other.getTableOffset());
        });
    }

    @Test
    void treeObjectFlagsRuleWhatThePanelMayDo() throws Exception {
        edt(() -> {
            XMLNode root = tree.getRoot(), b = panel.findNode("b");
            // A node that is not expandable ignores presses on its expander.
            obj(root).setExpandable(false);
            press(10, 0, 0, MouseEvent.BUTTON1, 1);
            assertEquals("root", rows());
            obj(root).setExpandable(true);
            obj(root).toggleExpanded();
            obj(b).setSelectable(false);
            // Changes to TreeObject flags show up in the rows after revalidate.
            panel.revalidate();
            assertEquals("root a b c", rows());
            click(2, 0);
            click(2, InputEvent.CTRL_DOWN_MASK);
            // An unselectable node can be selected neither by a plain click nor by a Ctrl click.
            assertEquals(List.of(), selected());
            click(3, InputEvent.SHIFT_DOWN_MASK);
            // A Shift click on c, with b unselectable, selects only c.
            assertEquals(List.of("c"), selected());
            obj(b).setSelectable(true);
            obj(b).toggleSelected();
            assertTrue(obj(b).isSelected());
            obj(b).setSelectable(false);
            obj(b).setSelected(false);
            assertEquals(List.of("c"), selected());
            // Eight hex digits are read as red, green, blue and alpha in that order, and a non-hex
            // digit gives null.
            assertEquals(new Color(0x12, 0x34, 0x56, 0x78), TreeObject.parseColor("12345678"));
            assertNull(TreeObject.parseColor("12345g"));
        });
    }
}
