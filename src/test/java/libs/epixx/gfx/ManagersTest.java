/*
 * Checks ImageManager's managed-image cache, its file round trips, pixel transforms and hex
 * codecs, and FontManager's metrics, using PNGs of coloured cells that Screen writes. The pixel
 * checks read back through px, which casts to BufferedImage, so each image under test must be one.
 * The packed flag is a global switch and is reset in a finally block so later tests load from
 * files again.
 */
package libs.epixx.gfx;

import static java.awt.Color.*;
import static libs.epixx.gfx.ImageManager.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import libs.epixx.util.Debugger;

class ManagersTest {
    /**
     * The true flag keeps the alpha byte, which the half-opacity check needs; a non-BufferedImage
     * throws ClassCastException here.
     */
    static Color px(Image i, int x, int y) {
        return new Color(((BufferedImage)i).getRGB(x, y), true);
    }

    /**
     * Comparing one "WxH" string makes a failure show both sides at once.
     */
    static void size(int w, int h, Image i) {
        assertEquals(w + "x" + h, i.getWidth(null) + "x" + i.getHeight(null));
    }

    @Test
    void managedImagesLoadOnceUnloadSaveAndComeFromTheJarWhenPacked() throws Exception {
        // Four 10x10 quadrants: red and green on top, blue and yellow below, so (15,15) is yellow
        // and (15,5) is green.
        String path = Screen.image("managed", 20, 20, 2, RED, GREEN, BLUE, YELLOW);
        Image a = loadManagedImage(path);
        // A second load of the same path returns the cached instance.
        assertSame(a, loadManagedImage(path));
        assertTrue(unloadManagedImage(path));
        // The second unload finds nothing cached and returns false.
        assertFalse(unloadManagedImage(path));
        Image b = loadManagedImage(path);
        assertNotSame(a, b);
        assertEquals(YELLOW, px(b, 15, 15));
        // A missing file gives null rather than an exception.
        assertNull(loadManagedImage(path + ".missing"));

        // an image that is no BufferedImage is saved through a copy
        saveImage(createImage(b, true), path + ".copy.png");
        // (15,5) is the top right quadrant, so the copy keeps the layout.
        assertEquals(GREEN, px(loadImage(path + ".copy.png"), 15, 5));

        // Unpacked, this relative path isn't found; packed, the same path is read from the jar's
        // resources.
        assertNull(loadImage("images/background.png"));
        Debugger.setPacked(true);
        try {
            assertNotNull(loadImage("images/background.png"));
        } finally {
            Debugger.setPacked(false);
        }
    }

    @Test
    void makesClippedFlippedMirroredAlphaScaledRotatedAndTransformedCopies() throws Exception {
        Image o = loadImage(Screen.image("quads", 20, 20, 2, RED, GREEN, BLUE, YELLOW));
        Image clip = clipImage(o, 10, 0, 10, 10);
        size(10, 10, clip);
        assertEquals(GREEN, px(clip, 0, 0));
        // Tiles come row by row: index 1 is top right (green) and index 3 is bottom right
        // (yellow).
        Image[] tiles = clipImage(o, 0, 0, 10, 10, 2, 2);
        assertEquals(GREEN, px(tiles[1], 5, 5));
        assertEquals(YELLOW, px(tiles[3], 5, 5));
        // Flipping swaps top and bottom, bringing blue to (0,0); mirroring swaps left and right,
        // bringing green there.
        assertEquals(BLUE, px(flipImage(o), 0, 0));
        assertEquals(GREEN, px(mirrorImage(o), 0, 0));
        // Half of 255 is 127.5, so the delta of 2 allows either rounding.
        assertEquals(128, px(alphaImage(o, 0.5), 0, 0).getAlpha(), 2);
        assertNull(alphaImage(o, 2));
        Image half = scaleImage(o, 0.5);
        size(10, 10, half);
        // At half size the yellow quadrant spans 5 to 9, so (8,8) falls inside it.
        assertEquals(YELLOW, px(half, 8, 8));
        assertNull(scaleImage(o, 0, 5));
        // a quarter turn clockwise puts the red left half of the top band on top
        Image turned = rotateImage(clipImage(o, 0, 0, 20, 10));
        size(10, 20, turned);
        assertEquals(RED, px(turned, 5, 5));
        assertEquals(GREEN, px(turned, 5, 15));
        // A half turn brings the bottom right yellow quadrant to the top left.
        assertEquals(YELLOW, px(rotateImage(o, 180.0), 5, 5));
        Image t = transformImage(o, 2.0, 1.0, 90.0);
        // Doubled to 40x40 and turned a quarter clockwise, the red quadrant moves to the top
        // right, around (30,10).
        size(40, 40, t);
        assertEquals(RED, px(t, 30, 10));
        assertNull(transformImage(o, 2.0, -1, 0));
    }

    @Test
    void imagesGoToHexStringsAndBack() {
        // The ARGB int 0x80FF0000 comes out in RRGGBBAA order.
        assertEquals("FF000080", pixelToHexString(0x80FF0000));
        // 256 is 0x100; only its low byte is written, as two digits.
        assertEquals("00", integerToHexString(256));
        BufferedImage two = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        two.setRGB(0, 0, 0xFFFF0000);
        two.setRGB(1, 0, 0x8000FF00);
        String hex = imageToHexString(two);
        assertEquals("FF0000FF,00FF0080", hex);
        BufferedImage back = hexStringToImage(hex, 2, 1);
        assertEquals(0xFFFF0000, back.getRGB(0, 0));
        assertEquals(0x8000FF00, back.getRGB(1, 0));
        // Two pixels can't fill a 3x1 image, so the result is null.
        assertNull(hexStringToImage(hex, 3, 1));
    }

    @Test
    void fontManagerMeasuresAsTheCanvasDoes() throws Exception {
        Font f = new Font("SansSerif", Font.BOLD, 14);
        // The metrics come from the shown canvas, so each value is compared with what the canvas
        // would measure.
        FontMetrics m = Screen.seq().getFontMetrics(f);
        assertEquals(m.stringWidth("Hello world"), FontManager.getStringWidth(f, "Hello world"));
        assertEquals(m.getHeight(), FontManager.getMaxHeight(f));
        assertEquals(m.getAscent(), FontManager.getAscent(f));
        assertEquals(0, FontManager.getStringWidth(f, null));
        // A null font still gives a positive height.
        assertTrue(FontManager.getMaxHeight(null) > 0);
    }
}
