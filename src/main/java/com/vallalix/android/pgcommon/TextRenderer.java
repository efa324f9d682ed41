/*
 * Draws a string into an Android Bitmap with a chosen font, colors, alignment and box size, and
 * measures text width and height with the same fonts. The constructor scans the system fonts.xml
 * once to map Japanese, Chinese and Korean language tags to font files. paintForFont picks a
 * typeface from that map, then from an app asset, then by family name, and caches one TextPaint
 * per font, weight and language. renderText lays the text out through LayoutBuilder and moves line
 * breaks so words are not split. If the result overflows the box, or wraps while wrapping is off,
 * it binary-searches a smaller size. Cached paints are shared and changed in place, so each caller
 * sets size and stroke before use.
 */
package com.vallalix.android.pgcommon;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.vallalix.android.common.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Bidi;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TextRenderer {
    private static class RGBA {
        public int r, g, b, a;
        
        public RGBA(int r, int g, int b, int a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
    }
    
    /**
     * Unpacks red from the top byte down to alpha in the low byte, e.g. 0xFF000080 gives r=255,
     * g=0, b=0, a=128.
     */
    private static RGBA colorFromPacked(int color) {
        int r = (color >> 24) & 0xFF;
        int g = (color >> 16) & 0xFF;
        int b = (color >> 8) & 0xFF;
        int a = color & 0xFF;
        return new RGBA(r, g, b, a);
    }
    
    /**
     * Maps the caller's format code to a bitmap config: 0 is 32-bit ARGB, 1 is alpha-only, and any
     * other value throws.
     */
    private static Bitmap.Config textureFormatFromNativeEnum(int textureFormat) {
        switch (textureFormat) {
            case 0:
                return Bitmap.Config.ARGB_8888;
            case 1:
                return Bitmap.Config.ALPHA_8;
            default:
                throw new RuntimeException("Invalid native texture format " + textureFormat);
        }
    }

    private static final String TAG = "TextRenderer";

    /**
     * Paints are reused across calls, and callers overwrite their size, stroke width, style and
     * color each time.
     */
    private HashMap<FontCacheKey,TextPaint> paintCache = new HashMap<FontCacheKey,TextPaint>();
    /**
     * Language tag to chosen font file. Stays empty when fonts.xml can't be read or parsed.
     */
    private HashMap<String,FontLocator> languageFonts;

    /**
     * Where a language font lives. ttcIndex is meaningful only when isTtc is true, which only the
     * three-argument constructor sets.
     */
    private static class FontLocator {
        public String filepath;
        public int ttcIndex;
        public int weight;
        public boolean isTtc;
        
        public FontLocator(String filepath, int ttcIndex, int weight) {
            this.filepath = filepath;
            this.ttcIndex = ttcIndex;
            this.isTtc = true;
            this.weight = weight;
        }
        
        public FontLocator(String filepath, int weight) {
            this.filepath = filepath;
            this.isTtc = false;
            this.weight = weight;
        }
    }
    
    public TextRenderer() {
        createLanguageFonts();
    }

    private void createLanguageFonts() {
        // Only these tags are looked up in fonts.xml; families for other languages are ignored.
        HashSet<String> supportedLanguages = new HashSet<String>(Arrays.asList("ja", "zh-Hans", "zh-Hant", "ko"));
        
        // Should probably enumerate all fonts, but who has time for that... just see if there's a reasonable font file
        languageFonts = new HashMap<String,FontLocator>();
        FileInputStream fontsStream = null;
        try {
            // Not every device has fonts.xml
            File fontsXML = new File("/system/etc/fonts.xml");
            // Leaves languageFonts empty, so typefaceForLanguage returns null and paintForFont
            // falls back to other sources.
            if (!fontsXML.canRead()) {
                return;
            }
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            fontsStream = new FileInputStream(fontsXML);
            parser.setInput(fontsStream, null);
            int eventType = parser.getEventType();
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("family")) {
                        String languageString = parser.getAttributeValue(null, "lang");
                        if (languageString != null) {
                            FontLocator locator = null;
                            // A family's lang attribute can list several space-separated tags, and
                            // each supported one maps to the same locator.
                            String[] languages = languageString.split(" ");
                            for (int i = 0, length = languages.length; i < length; i += 1) {
                                String language = languages[i];
                                if (supportedLanguages.contains(language)) {
                                    // The first supported language of the family extracts the locator
                                    if (locator == null) {
                                        // Skips ahead to the next start tag, taken to be the
                                        // family's first font element; its index and weight
                                        // attributes describe the file.
                                        while ((eventType = parser.next()) != XmlPullParser.START_TAG) {
                                            // loop
                                        }
                                        // It's a start-tag... but is it font?
                                        String indexStr = parser.getAttributeValue(null, "index");
                                        String weightStr = parser.getAttributeValue(null, "weight");
                                        // A font with no weight attribute counts as weight 0, so
                                        // any weighted font for the same language replaces it.
                                        int weight = weightStr == null ? 0 : Integer.parseInt(weightStr);
                                        // The element's text content is the file name, resolved
                                        // under /system/fonts.
                                        while ((eventType = parser.next()) != XmlPullParser.TEXT) {
                                            // loop
                                        }
                                        // Get the filename
                                        String fontFile = "/system/fonts/" + parser.getText();
                                        // Does the file exist?
                                        if (!new File(fontFile).canRead()) {
                                            // Bail on this family
                                            break;
                                        }
                                        // An index attribute marks a collection file, so the face
                                        // number must be kept for Typeface.Builder.
                                        if (indexStr != null) {
                                            locator = new FontLocator(fontFile, Integer.parseInt(indexStr), weight);
                                        } else {
                                            locator = new FontLocator(fontFile, weight);
                                        }
                                    }
                                    FontLocator currentLocator = languageFonts.get(language);
                                    // Keeps the heaviest family per language. On equal weight the
                                    // first family seen stays.
                                    if (currentLocator == null || currentLocator.weight < locator.weight) {
                                        languageFonts.put(language, locator);
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Runs after the inner reads too, so parsing resumes from wherever they left the
                // parser.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Failed to parse fonts.xml");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to read fonts.xml");
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse fonts.xml");
        } finally {
            // Closes the stream on every exit path, including the early return when fonts.xml is
            // unreadable (stream still null).
            IOUtils.closeQuietly(fontsStream);
        }
    }
    
    /**
     * Collection fonts honor the requested weight. Single-file fonts load as they are and ignore
     * it.
     */
    private Typeface typefaceForLanguage(String language, int weight) {
        FontLocator locator = languageFonts.get(language);
        if (locator == null) {
            return null;
        }
        if (locator.isTtc) {
            try {
                // setWeight can make build throw IllegalArgumentException, which triggers the
                // retry without a weight below.
                return (new Typeface.Builder(locator.filepath)).setTtcIndex(locator.ttcIndex).setWeight(weight).build();
            } catch (IllegalArgumentException e) {
                // Fall back to the default weight
                return (new Typeface.Builder(locator.filepath)).setTtcIndex(locator.ttcIndex).build();
            }
        }
        return Typeface.createFromFile(locator.filepath);
    }
    
    /**
     * Loads an APK asset named from both arguments, e.g. "Sans" and "Bold" give "Sans-Bold.ttf".
     * Returns null when the asset can't be loaded.
     */
    private Typeface typefaceForApplicationFont(String fontName, String fontWeight) {
        String fileName = fontName + "-" + fontWeight + ".ttf";
        AssetManager assetManager = VerdeActivity.getActivity().getApplication().getAssets();
        try {
            return Typeface.createFromAsset(assetManager, fileName);
        } catch (RuntimeException e) {
            // File was not found
            return null;
        }
    }

    /**
     * Checks every line but the last, whose end is the text end. A line whose last character isn't
     * whitespace was broken inside a word. Returns that character's index, or -1.
     */
    private int locationBrokenInWord(String string, Layout layout, int startLoc) {
        for (int i = 0, numLines = layout.getLineCount() - 1; i < numLines; i += 1) {
            int endLoc = layout.getLineEnd(i) - 1;
            // Lines ending before startLoc were already fixed by an earlier pass, so the search
            // resumes past them.
            if (endLoc < startLoc) {
                continue;
            }
            if (endLoc < 0 || endLoc >= string.length()) {
                continue;
            }
            char c = string.charAt(endLoc);
            if (!Character.isWhitespace(c)) {
                // Line breaks mid-word. Return the location of the break.
                return endLoc; 
            }
        }
        return -1;
    }
    
    // Unless character wrap is enabled, replaces the whitespace before each mid-word line break
    // with a newline until no line breaks inside a word. Returns null if that is not possible.
    private StaticLayout adjustTextToFixWordBreaks(String string, LayoutBuilder builder, int mustFitHeight, boolean enableCharacterWrap) {
        // Index from which to look for the next mid-word break. It grows after each fix so fixed
        // lines are not rechecked.
        int minIdx = 0;
        String nextString = string;
        while (true) {
            StaticLayout layout = builder.layoutForText(nextString);
            if (enableCharacterWrap) {
                return layout;
            }
            // With character wrap off, each pass rebuilds the layout from the edited string and
            // looks for the next split word.
            minIdx = locationBrokenInWord(nextString, layout, minIdx);
            if (minIdx == -1) {
                return layout;
            }

            // Find the nearest preceding whitespace character
            int brokenIdx = minIdx;
            // E.g. "hello wonderful" broken after index 10 walks back to the space at 5, giving
            // "hello\nwonderful".
            do {
                brokenIdx -= 1;
            } while (brokenIdx > 0 && !Character.isWhitespace(nextString.charAt(brokenIdx)));
            // No usable whitespace means the word alone is wider than the line, or the break
            // before it is already forced. Another newline can't help, so the method gives up.
            if (brokenIdx > 0 && nextString.charAt(brokenIdx) != '\n' && nextString.charAt(brokenIdx) != '\r') {
                // nextString = nextString[0..brokenIdx] + "\n" + nextString[brokenIdx+1..-1]
                nextString = nextString.substring(0, brokenIdx) + "\n" + nextString.substring(brokenIdx + 1);
                minIdx = brokenIdx + 1;
            } else {
                return null;
            }
        }
    }

    /**
     * The first request for a key builds and caches the paint. Later requests return the same
     * object, including its size and color from the last caller.
     */
    private TextPaint paintForFont(String fontName, String fontWeight, String language) {
        FontCacheKey key = new FontCacheKey(fontName, fontWeight, language);
        if (paintCache.containsKey(key)) {
            return paintCache.get(key);
        }
        
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        
        Typeface typeface;
        int style;
        int weight;
        
        // Medium counts as regular and SemiBold as bold. Any other weight string throws before
        // anything is cached.
        switch (fontWeight) {
            case "Medium":
            case "Regular":
                style = Typeface.NORMAL;
                weight = 400;
                break;
            case "Italic":
            case "MediumItalic":
                style = Typeface.ITALIC;
                weight = 400;
                break;
            case "Bold":
            case "SemiBold":
                style = Typeface.BOLD;
                weight = 700;
                break;
            case "SemiBoldItalic":
            case "BoldItalic":
                style = Typeface.BOLD_ITALIC;
                weight = 700;
                break;
            default:
                throw new RuntimeException("Invalid font weight " + fontWeight);
        }
        // A system language font comes first, then an app asset, then a platform family by name
        // with the derived style.
        typeface = typefaceForLanguage(language, weight);
        if (typeface == null) {
            typeface = typefaceForApplicationFont(fontName, fontWeight);
        }
        if (typeface == null) {
            typeface = Typeface.create(fontName, style);
        }
        paint.setTypeface(typeface);
        paintCache.put(key, paint);
        return paint;
    }
    
    /**
     * The base level is non-zero when the first strong character is right-to-left. Text with no
     * strong characters counts as left-to-right.
     */
    private boolean isRTLText(String string) {
        Bidi bidi = new Bidi(string, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        return bidi.getBaseLevel() != 0;
    }
    
    /**
     * Line widths are rounded up so a fractional glyph edge still fits inside the returned width.
     */
    private int getMaxLineWidthInLayout(StaticLayout layout) {
        int maxWidth = 0;
        for (int i = 0; i < layout.getLineCount(); i += 1) {
            maxWidth = Math.max(maxWidth, (int)Math.ceil(layout.getLineWidth(i)));
        }
        return maxWidth;
    }

    private TextPaint paintForFontAndSizes(String fontName, String fontWeight, String language, float fontSize, float strokeSize) {
        TextPaint paint = paintForFont(fontName, fontWeight, language);
        paint.setTextSize(fontSize);
        paint.setStrokeWidth(strokeSize);
        return paint;
    }
    
    /**
     * Width of the text on one line, rounded up. Newlines and the wrap width play no part here.
     */
    public int measureTextWidth(String text, String fontName, String fontWeight, String language, float fontSize, float strokeSize) {
        TextPaint paint = paintForFontAndSizes(fontName, fontWeight, language, fontSize, strokeSize);
        return (int)Math.ceil(StaticLayout.getDesiredWidth(text, paint));
    }

    /**
     * Height comes from the top of the line past the last one, which is the layout's total height
     * because padding and extra spacing are off in LayoutBuilder.
     */
    public int measureTextHeight(String text, String fontName, String fontWeight, String language, float fontSize, float strokeSize, int width) {
        TextPaint paint = paintForFontAndSizes(fontName, fontWeight, language, fontSize, strokeSize);
        LayoutBuilder builder = new LayoutBuilder(paint, width, Layout.Alignment.ALIGN_NORMAL);
        StaticLayout layout = builder.layoutForText(text);
        return layout.getLineTop(layout.getLineCount());
    }

    /**
     * alignment packs horizontal alignment in bits 8–15 and vertical in bits 0–7. 0/1/2 mean
     * left/center/right and top/middle/bottom. E.g. 0x0201 is right and middle.
     */
    public Bitmap renderText(String text, String fontName, String fontWeight, String language, int fillColor, int strokeColor,
            int alignment, boolean enableWrap, boolean enableCharacterWrap, float fontSize, float strokeSize, int width, int height, int textureWidth, int textureHeight, int textureFormat) {
        int horizontalAlignment = (alignment >> 8) & 0xFF;
        int verticalAlignment = alignment & 0xFF;
        Layout.Alignment hAlignment = Layout.Alignment.ALIGN_NORMAL;
        switch (horizontalAlignment) {
            case 0:
                // Left for either direction: OPPOSITE is the left side of right-to-left text, as
                // case 2 flips NORMAL for the right side.
                hAlignment = isRTLText(text) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                break; // Left
            case 1:
                hAlignment = Layout.Alignment.ALIGN_CENTER;
                break; // Center
            case 2:
                // NORMAL and OPPOSITE follow the paragraph direction, so right is OPPOSITE for
                // left-to-right text and NORMAL for right-to-left text.
                hAlignment = isRTLText(text) ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
                break; // Right
            default:
                throw new RuntimeException("Invalid horizontal alignment " + horizontalAlignment);
        }
        
        // Initial coordinate system is top-left
        TextPaint paint = paintForFont(fontName, fontWeight, language);
        paint.setTextSize(fontSize);
        paint.setStrokeWidth(strokeSize);

        // The builder keeps a reference to this paint, so later setTextSize calls change every
        // layout it builds afterwards.
        LayoutBuilder builder = new LayoutBuilder(paint, width, hAlignment);
        // A null layout means the words could not be kept whole at this size, which forces the
        // shrink search.
        StaticLayout layout = adjustTextToFixWordBreaks(text, builder, height, enableCharacterWrap);
        boolean mustFit = false;
        if (layout == null) {
            mustFit = true;
        }
        int textHeight = 0;
        int maxWidth = 0;
        // Search bounds: the requested size fits nowhere, and 1 is the smallest size tried.
        float fontMaxSize = fontSize;
        float fontMinSize = 1;
        if (layout != null) {
            maxWidth = layout.getWidth();
            textHeight = layout.getLineTop(layout.getLineCount());

            // Sort out whether we must shrink the font. If so, mustFit = true
            if (textHeight > height || (!enableWrap && layout.getLineCount() > 1)) {
                mustFit = true;
            }
        }
        // Binary search for the largest font size that fits
        while (mustFit) {
            float testSize = (fontMaxSize + fontMinSize) / 2;
            // Once the range is narrower than 0.1, the last size known to fit (or 1) is used for a
            // final pass that ends the loop. E.g. 20 tries 10.5 first, then 15.25 if 10.5 fitted.
            if (testSize - fontMinSize < 0.1f) {
                testSize = fontMinSize;
                mustFit = false;
            }

            paint.setTextSize(testSize);

            layout = adjustTextToFixWordBreaks(text, builder, height, enableCharacterWrap);
            // On the final pass a layout is required, so word splitting is accepted rather than
            // returning nothing.
            if (layout == null && !mustFit) {
                Log.e(TAG, "Forced to use layout with ugly line breaks because of constraints");
                layout = builder.layoutForText(text);
            }
            if (layout != null) {
                maxWidth = layout.getWidth();
                textHeight = layout.getLineTop(layout.getLineCount());
            }

            if (mustFit) {
                // A size that fits raises the lower bound. A size that overflows, wraps when it
                // must not, or can't keep words whole lowers the upper bound.
                if (layout != null && textHeight <= height && (enableWrap || layout.getLineCount() <= 1)) {
                    fontMinSize = testSize;
                } else {
                    fontMaxSize = testSize;
                }
            }
        }

        int translateX = 0;
        if (hAlignment == Layout.Alignment.ALIGN_CENTER) {
            translateX = (Math.max(getMaxLineWidthInLayout(layout), width) - maxWidth) / 2;
        } else if (hAlignment == Layout.Alignment.ALIGN_OPPOSITE) {
            translateX = Math.max(getMaxLineWidthInLayout(layout), width) - maxWidth;
        }
        int translateY = 0;
        switch (verticalAlignment) {
            case 0:
                // Align top; ignore
                break;
            case 1:
                // Integer division. When the final layout is taller than height, the offset is
                // negative and the text moves up.
                translateY = ((height - textHeight) / 2);
                break; // Align middle
            case 2:
                translateY = height - textHeight;
                break; // Align bottom
            default:
                throw new RuntimeException("Invalid vertical alignment " + verticalAlignment);
        }

        // Draw the stroke first, then the fill on top of it
        Bitmap.Config config = textureFormatFromNativeEnum(textureFormat);
        // The bitmap takes the texture size, which can differ from the layout box; anything drawn
        // outside it is clipped.
        Bitmap bmp = Bitmap.createBitmap(textureWidth, textureHeight, config);
        Canvas canvas = new Canvas(bmp);
        canvas.translate(translateX, translateY);
        RGBA color = colorFromPacked(strokeColor);
        // A fully transparent stroke color skips the stroke pass. The fill is always drawn last so
        // it covers the inner half of the stroke.
        if (color.a > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setARGB(color.a, color.r, color.g, color.b);
            layout.draw(canvas);
        }
        paint.setStyle(Paint.Style.FILL);
        color = colorFromPacked(fillColor);
        paint.setARGB(color.a, color.r, color.g, color.b);
        layout.draw(canvas);
        return bmp;
    }
    
    /**
     * Holds the paint, width and alignment fixed so each size or string change needs only
     * layoutForText.
     */
    private class LayoutBuilder {
        private TextPaint mPaint;
        private int mWidth;
        private Layout.Alignment mHAlignment;

        public LayoutBuilder(TextPaint paint, int width, Layout.Alignment hAlignment) {
            mPaint = paint;
            mWidth = width;
            mHAlignment = hAlignment;
        }

        /**
         * Simple breaking, no extra line spacing and no font padding keep line tops equal to glyph
         * heights, which the fit test in renderText depends on.
         */
        public StaticLayout layoutForText(String text) {
            return StaticLayout.Builder.obtain(text, 0, text.length(), mPaint, mWidth)
                    .setAlignment(mHAlignment)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                    .setLineSpacing(0, 1)
                    .setIncludePad(false)
                    .build();
        }
    }

    /**
     * Cache key for paintForFont. All three fields must be non-null, since equals and hashCode
     * call methods on them.
     */
    private static class FontCacheKey {
        private String fontName;
        private String fontWeight;
        private String language;
        
        public FontCacheKey(String fontName, String fontWeight, String language) {
            this.fontName = fontName;
            this.fontWeight = fontWeight;
            this.language = language;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof FontCacheKey) {
                FontCacheKey other = (FontCacheKey) o;
                return other.fontName.equals(fontName) && other.fontWeight.equals(fontWeight) && other.language.equals(language);
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            // Shifts the name and weight hashes left before XOR, so swapping two values usually
            // yields a different hash.
            return ((fontName.hashCode() << 8) ^ fontWeight.hashCode()) << 8 ^ language.hashCode();
        }
    }
}
