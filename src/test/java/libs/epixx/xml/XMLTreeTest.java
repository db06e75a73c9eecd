/*
 * Checks XMLTree parsing and printing, entity handling, the sibling ring of XMLNode, attribute
 * accessors and rejection of malformed text. Printing uses two spaces of indent per level and ends
 * every line with a newline, so exact strings can be compared. Children are linked in a ring: the
 * last child's next is the first, and setChild chooses which member of the ring is printed first.
 */
package libs.epixx.xml;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XMLTreeTest {
    @Test
    void parseAndPrintRoundTripWithEntities() {
        // Entities appear both in attribute values and in text content, and must survive parsing
        // and printing unchanged.
        String text = "<list name=\"a &amp; b\">\n  <user q=\"&quot;&lt;x&gt;&apos;\"/>\n  <hero>some &amp; text</hero>\n</list>\n";
        XMLTree tree = new XMLTree(text);
        assertEquals("a & b", tree.getRoot().getAttribute("name"));
        assertEquals("\"<x>'", tree.getRoot().getChild().getAttribute("q"));
        assertEquals(text, tree.toString());
        assertEquals(text, new XMLTree(tree.toString()).toString());
        // A bare & and an unknown entity stay as written, while a numeric reference is decoded to
        // its character.
        assertEquals("fish & chips &bogus; é", XMLTree.parseEntities("fish & chips &bogus; &#233;"));
        assertEquals("&amp;&lt;&gt;&quot;&apos;", XMLTree.addEntities("&<>\"'"));
    }

    @Test
    void childrenFormARingAndATreePrintsOnlyItsRoot() {
        XMLNode root = new XMLTree("<list><a/><b/><c/></list>").getRoot();
        XMLNode a = root.getChild(), b = a.getNext(), c = b.getNext();
        assertSame(a, c.getNext());
        // The root has no siblings, so its next is itself.
        assertSame(root, root.getNext());
        assertEquals(1, root.getHeight());
        assertEquals(2, b.getHeight());
        // An XMLTree built from a node prints only that node's subtree.
        assertEquals("<b/>\n", new XMLTree(b).toString());
        // A null child is ignored and the ring keeps its first child.
        root.setChild(null);
        assertSame(a, root.getChild());
        // Setting b as the child moves the start of the ring, so printing begins at b and wraps
        // around to a.
        root.setChild(b);
        assertEquals("<list>\n  <b/>\n  <c/>\n  <a/>\n</list>\n", root.toString());
        // Removing b closes the ring to c, a, c, with c now first.
        root.removeChild(b);
        assertEquals(2, root.countChildren());
        assertSame(c, root.getChild());
        assertSame(a, c.getNext());
        assertSame(c, a.getNext());
        // addChild inserts before the first child, which places b after a at the end of the ring.
        root.addChild(b);
        assertSame(b, a.getNext());
        c.addAttribute("id", "3");
        assertSame(c, root.findChildByAttribute("id", "3"));
        assertNull(root.findChildByAttribute("id", "4"));
    }

    @Test
    void attributeRules() {
        XMLNode node = new XMLTree("<u n=\"5\" big=\"1387000000000\" bad=\"x\" t=\"true\"/>").getRoot();
        assertEquals(5, node.getIntAttribute("n"));
        // A value that is not a number and a missing attribute both read as 0.
        assertEquals(0, node.getIntAttribute("bad"));
        assertEquals(0, node.getIntAttribute("missing"));
        assertEquals(1387000000000L, node.getLongAttribute("big"));
        assertTrue(node.getBooleanAttribute("t"));
        assertFalse(node.getBooleanAttribute("missing"));
        // addAttribute does not overwrite an existing name, so n keeps 5.
        node.addAttribute("n", "6");
        assertEquals("5", node.getAttribute("n"));
        node.setOrAddAttribute("muted", "true");
        // Repeating setOrAddAttribute updates the existing entry, leaving one muted that is
        // printed last.
        node.setOrAddAttribute("muted", "true");
        node.removeAttribute("n");
        assertNull(node.getAttribute("n"));
        assertEquals("<u big=\"1387000000000\" bad=\"x\" t=\"true\" muted=\"true\"/>\n", node.toString());
    }

    @Test
    void malformedTextHasNoRoot() {
        // Covers empty text, text with no tags, an unclosed tag, mismatched tags, an unquoted
        // value, two roots, an unterminated quote and null.
        for (String text : new String[] { "", "plain text", "<a>", "<a></b>", "<a x=1/>", "<a/><b/>", "<a x=\"1/>", null })
            assertNull(new XMLTree(text).getRoot(), text);
        // An XML declaration and a comment before the root are skipped.
        assertNotNull(new XMLTree("<?xml version=\"1.0\"?>\n<!-- c --><a/>\n").getRoot());
    }
}
