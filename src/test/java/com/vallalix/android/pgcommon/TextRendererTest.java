/*
 * Tests TextRenderer's measuring and rendering inside a running VerdeActivity. Output is judged by
 * "ink", the bounding box of pixels with non-zero alpha, and by counts of exact pixel colours.
 * Colours are passed as packed RGBA and read back as Android ARGB pixels. Alignment is a flag word
 * where 0x0100 and 0x0200 set horizontal centre and right, and 0x0001 and 0x0002 set vertical
 * centre and bottom. Too-large text shrinks until it fits the box.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.drarovex.activity.VerdeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine renders its text through TextRenderer (NATIVE graphics, asset fonts). */
@RunWith(RobolectricTestRunner.class)
public class TextRendererTest {
    private static final String FONT = "RobotoCondensed";
    /**
     * As an Android ARGB pixel this red reads back as 0xFFFF0000, which is the value counted in
     * rendersWordInFillColourInsideBox.
     */
    private static final int RED = 0xFF0000FF; // packed RGBA
    private static final String SENTENCE = "The quick brown fox jumps over the lazy dog";
    private TextRenderer renderer;

    @Before
    public void startGame() {
        Robolectric.buildActivity(VerdeActivity.class).setup();
        renderer = new TextRenderer();
    }

    /**
     * Fixes font, Regular weight, English, red fill, a zero stroke colour, size 20 and bitmap size
     * arguments 256 and 128. Only text, alignment, wrap and the box vary.
     */
    private Bitmap render(String text, int alignment, boolean wrap, int width, int height) {
        return renderer.renderText(text, FONT, "Regular", "en", RED, 0, alignment, wrap, false,
                20, 0, width, height, 256, 128, 0);
    }

    /** Bounds of the pixels with any alpha in rows top..bottom-1 (empty when there are none). */
    private static Rect ink(Bitmap bitmap, int top, int bottom) {
        // The rectangle starts inverted (left = width, top = height, right = bottom = 0), so it
        // counts as empty and the first union replaces it with that pixel. If there is no ink at
        // all it stays inverted.
        Rect ink = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // The top byte of an ARGB pixel is its alpha, and >>> keeps it unsigned.
                if (bitmap.getPixel(x, y) >>> 24 != 0) ink.union(x, y, x + 1, y + 1);
            }
        }
        return ink;
    }

    private static Rect ink(Bitmap bitmap) {
        return ink(bitmap, 0, bitmap.getHeight());
    }

    /**
     * Counts exact ARGB matches only, so antialiased edge pixels of a colour are not included.
     */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }

    @Test
    public void rendersWordInFillColourInsideBox() {
        // Width at size 20, and height when wrapped at the 200 px box width. The ink must fall
        // within these measures.
        int width = renderer.measureTextWidth("Dragons", FONT, "Regular", "en", 20, 0);
        int height = renderer.measureTextHeight("Dragons", FONT, "Regular", "en", 20, 0, 200);
        Bitmap bitmap = render("Dragons", 0, true, 200, 60);
        assertEquals(256, bitmap.getWidth());
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
        Rect ink = ink(bitmap);
        // At its own size, top left, within its measured extent.
        assertTrue(ink.toString(), ink.left < 4 && ink.right <= width && ink.right > width - 4);
        assertTrue(ink.toString(), ink.bottom <= height && ink.height() > height / 2);
        assertTrue(count(bitmap, 0xFFFF0000) > 20);
    }

    @Test
    public void fontsComeFromAssetsThenFamilyName() {
        // Bold weight and the "monospace" family each give a different width from the Regular
        // asset font.
        int regular = renderer.measureTextWidth("Dragons", FONT, "Regular", "en", 20, 0);
        assertNotEquals(regular, renderer.measureTextWidth("Dragons", FONT, "Bold", "en", 20, 0));
        assertNotEquals(regular, renderer.measureTextWidth("Dragons", "monospace", "Regular", "en", 20, 0));
        // No /system/etc/fonts.xml on the host: Japanese falls back to the asset font.
        assertEquals(regular, renderer.measureTextWidth("Dragons", FONT, "Regular", "ja", 20, 0));
    }

    @Test
    public void textTooLongForBoxShrinksToLargestSizeThatFits() {
        // At size 20 the sentence wrapped at 100 px needs more than 40 px, so the 40 px box below
        // forces it to shrink.
        assertTrue(renderer.measureTextHeight(SENTENCE, FONT, "Regular", "en", 20, 0, 100) > 40);
        Rect wrapped = ink(render(SENTENCE, 0, true, 100, 40));
        // A bottom between 30 and 40 shows the largest size that still fits. A right edge of 101
        // allows one pixel of antialiasing.
        assertTrue(wrapped.toString(), wrapped.bottom <= 40 && wrapped.bottom > 30 && wrapped.right <= 101);
        // Without wrap it shrinks until the sentence is one line across the width.
        Rect oneLine = ink(render(SENTENCE, 0, false, 100, 40));
        // Ink more than ten times wider than tall can only be a single line.
        assertTrue(oneLine.toString(), oneLine.right <= 101 && oneLine.width() > 10 * oneLine.height());
        // Room enough: it wraps at its own size.
        Rect roomy = ink(render(SENTENCE, 0, true, 100, 128));
        // The 128 px box is tall enough that no shrinking is needed, and the wrapped lines reach
        // below 100 px.
        assertTrue(roomy.toString(), roomy.bottom > 100 && roomy.right <= 101);
    }

    @Test
    public void lineBrokenInsideWordMovesWholeWordToNextLine() {
        // The height of one line at size 20, used below to split the bitmap into line bands.
        int line = renderer.measureTextHeight("go", FONT, "Regular", "en", 20, 0, 100);
        // Plain layout breaks after the slash: "go and/" / "or more". The fix moves the word:
        // "go" / "and/or " / "more", at full size.
        Bitmap bitmap = render("go and/or more", 0, true, 80, 100);
        // The three bands hold "go", "and/or " and "more", so only the first line stays narrower
        // than 30 px.
        assertTrue(ink(bitmap, 0, line).right < 30);
        assertTrue(ink(bitmap, line, 2 * line).right > 40);
        assertTrue(ink(bitmap, 2 * line, 3 * line).right > 30);
        // A word wider than the box cannot move: the font shrinks until it fits whole.
        Rect word = ink(render("Hi Supercalifragilistic", 0, true, 100, 100), line / 2, 100);
        // The long word is drawn whole within the 100 px width, and the ink from half a line down
        // ends before two full-size lines.
        assertTrue(word.toString(), word.right <= 100 && word.bottom < 2 * line);
    }

    @Test
    public void alignmentMovesInk() {
        // The low byte selects vertical alignment and the next byte horizontal alignment, so
        // 0x0000 is top left.
        Rect left = ink(render("Dragons", 0x0000, true, 200, 60));
        Rect center = ink(render("Dragons", 0x0100, true, 200, 60));
        Rect right = ink(render("Dragons", 0x0200, true, 200, 60));
        assertTrue(left.left < 4);
        // Centred ink in a 200 px box has its centre near 100, within 3 px; vertically centred ink
        // in a 60 px box has its centre near 30, within 4 px.
        assertEquals(100, center.centerX(), 3);
        assertTrue(right.right > 195 && right.right <= 200);
        assertTrue(left.top < 8);
        assertEquals(30, ink(render("Dragons", 0x0001, true, 200, 60)).centerY(), 4);
        Rect bottom = ink(render("Dragons", 0x0002, true, 200, 60));
        assertTrue(bottom.bottom > 55 && bottom.bottom <= 60);
        // Hebrew: left and right stay left and right.
        String hebrew = "\u05e9\u05dc\u05d5\u05dd";
        // Right-to-left Hebrew still goes to the left edge with 0x0000 and to the right edge with
        // 0x0200.
        Rect rtlLeft = ink(renderer.renderText(hebrew, FONT, "Regular", "he", RED, 0, 0x0000, true, false, 20, 0, 200, 60, 256, 64, 0));
        Rect rtlRight = ink(renderer.renderText(hebrew, FONT, "Regular", "he", RED, 0, 0x0200, true, false, 20, 0, 200, 60, 256, 64, 0));
        assertTrue(rtlLeft.left < 4);
        assertTrue(rtlRight.right > 195 && rtlRight.right <= 200);
    }

    @Test
    public void packedRgbaColoursStrokeUnderFillAndFormats() {
        // Fill 0x204060FF becomes pixel 0xFF204060. The stroke 0x00FF0080 becomes 0x8000FF00,
        // while the stroke 0x00FF0000 has zero alpha and draws nothing.
        Bitmap plain = renderer.renderText("Dragons", FONT, "Bold", "en", 0x204060FF, 0x00FF0000, 0, true, false, 20, 4, 200, 60, 256, 64, 0);
        Bitmap stroked = renderer.renderText("Dragons", FONT, "Bold", "en", 0x204060FF, 0x00FF0080, 0, true, false, 20, 4, 200, 60, 256, 64, 0);
        assertTrue(count(stroked, 0xFF204060) > 50);
        assertTrue(count(stroked, 0x8000FF00) > 50);
        assertEquals(0, count(plain, 0x8000FF00));
        // The stroke extends outside the glyphs, so the stroked ink contains the plain ink and is
        // wider. Many pure-fill pixels remain, so the fill is drawn over the stroke.
        assertTrue(ink(stroked).contains(ink(plain)) && ink(stroked).width() > ink(plain).width());
        // Format 1 gives an ALPHA_8 bitmap with the same ink bounds as the ARGB rendering.
        Bitmap alpha = renderer.renderText("Dragons", FONT, "Bold", "en", 0x204060FF, 0x00FF0080, 0, true, false, 20, 4, 200, 60, 256, 64, 1);
        assertEquals(Bitmap.Config.ALPHA_8, alpha.getConfig());
        assertEquals(ink(stroked), ink(alpha));
    }

    @Test
    public void invalidWeightAlignmentOrFormatThrows() {
        // "Heavy" is not an accepted weight, 0x0300 and 0x0003 are not accepted alignments, and 2
        // is not an accepted format; each throws.
        assertThrows(RuntimeException.class, () -> renderer.measureTextWidth("x", FONT, "Heavy", "en", 20, 0));
        assertThrows(RuntimeException.class, () -> render("x", 0x0300, true, 100, 40));
        assertThrows(RuntimeException.class, () -> render("x", 0x0003, true, 100, 40));
        assertThrows(RuntimeException.class, () -> renderer.renderText("x", FONT, "Regular", "en", RED, 0, 0, true, false, 20, 0, 100, 40, 128, 64, 2));
    }
}
