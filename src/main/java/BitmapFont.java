/*
 * Loads a packed bitmap font resource into memory and draws its glyphs one character at a time
 * onto a MIDP Graphics. load reads a header (character count, glyph height, bits per pixel), then
 * for each glyph its character code, width and packed bitmap, appending every bitmap to pixelData
 * with glyphOffsets marking where each one starts. Drawing finds the character in the loaded
 * charset, unpacks its bits into the shared pixelBuffer as ARGB pixels using color and
 * outlineColor, and blits that buffer with drawRGB. Until load succeeds, glyph drawing and
 * measuring return 0; a space always measures spaceWidth.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Base-2 log of pixels packed per byte, 4 - bitDepth: 3 for 1-bit fonts (8 pixels a byte), 2
     * for 2-bit fonts (4 pixels a byte).
     */
    private int rowShift;
    private byte[] glyphWidths;
    /**
     * Prefix sums of glyph bitmap sizes, charCount + 1 long, so glyph i occupies pixelData from
     * glyphOffsets[i] up to glyphOffsets[i + 1].
     */
    private int[] glyphOffsets;
    public int spaceWidth;
    public int color;
    public int outlineColor;
    public boolean outline;
    public int height;
    private int bitDepth;
    private byte[] pixelData;
    /**
     * Scratch ARGB buffer reused by every draw; its height * height * 2 size holds a glyph up to
     * twice as wide as it is tall.
     */
    private int[] pixelBuffer;
    private char[] chars;
    private int charCount;
    /**
     * Holds the codes in file order so charIndex can use String.indexOf to map a char to its glyph
     * number.
     */
    private String charset;
    private boolean loaded = false;
    /**
     * pixelMask picks the pixel's slot within its byte, bitShift turns that slot into a bit offset
     * (x1 or x2), and bitMask keeps one value of bitDepth bits.
     */
    private int pixelMask;
    private int bitMask;
    private int bitShift;
    /**
     * Counts every BitmapFont constructed, across all instances.
     */
    private static int instanceCount = 0;

    public BitmapFont() {
        instanceCount++;
    }

    /**
     * Loads a bitmap font from the specified file path.
     * Parses character data and pixel glyphs into memory.
     * Returns true if load successful, false if error.
     */
    public final boolean load(String fileName) {
        // Defaults are set again on each load, before any read, so a failed load still leaves
        // opaque black colours and a space width of 3.
        this.color = 0xff000000;
        this.outlineColor = 0xff000000;
        this.outline = true;
        this.bitDepth = 1;
        this.spaceWidth = 3;

        // A leading slash makes the name absolute, so the resource is looked up from the root of
        // the class path rather than relative to a package.
        if (fileName.charAt(0) != '/') {
            fileName = new StringBuffer().append("/").append(fileName).toString();
        }
        InputStream packStream = null;
        try {
            // Yields null when no such resource exists, which fails the load.
            packStream = "".getClass().getResourceAsStream(fileName);
            System.out.println(new StringBuffer().append("packStream:").append(packStream).toString());
            if (packStream == null) {
                return false;
            }
            // The character count is two bytes, low byte first; a stream that ends early at any
            // header byte fails the load.
            this.charCount = packStream.read();
            if (this.charCount == -1) {
                return false;
            }
            int highByte;
            if ((highByte = packStream.read()) == -1) {
                return false;
            }
            this.charCount |= highByte << 8;
            this.chars = new char[this.charCount];
            this.glyphWidths = new byte[this.charCount];
            this.height = packStream.read();
            if (this.height == -1) {
                return false;
            }
            // Allocated before the bit depth is known; it depends only on height.
            this.pixelBuffer = new int[this.height * this.height * 2];
            this.bitDepth = packStream.read();
            this.rowShift = 4 - this.bitDepth;
            // Any depth other than 1 uses the 2-bit masks.
            if (this.bitDepth == 1) {
                this.pixelMask = 7;
                this.bitMask = 1;
                this.bitShift = 0;
            } else {
                this.pixelMask = 3;
                this.bitMask = 3;
                this.bitShift = 1;
            }
            this.glyphOffsets = new int[this.charCount + 1];
            this.glyphOffsets[0] = 0;
            ByteArrayOutputStream fontData = new ByteArrayOutputStream();
            byte[] codeBuffer = new byte[2];
            // A glyph whose bitmap needs more than 1000 bytes makes read throw, and the catch
            // returns false.
            byte[] bitmapData = new byte[1000];
            for (int i = 0; i < this.charCount; i++) {
                int size;
                // If only one byte of the two-byte code arrives, the second is read alone before
                // the code is used.
                if ((size = packStream.read(codeBuffer, 0, 2)) == -1
                        || (size == 1 && packStream.read(codeBuffer, 1, 1) == -1)) {
                    return false;
                }
                // Character codes are stored low byte first.
                this.chars[i] = (char) ((codeBuffer[0] & 0xff) | ((codeBuffer[1] & 0xff) << 8));
                int glyphWidth;
                if ((glyphWidth = packStream.read()) == -1) {
                    return false;
                }
                this.glyphWidths[i] = (byte) glyphWidth;
                // Bitmap size is one byte more than width * height >> rowShift; a 5x8 glyph at 1
                // bit is 1 + (40 >> 3) = 6 bytes, and at 2 bits 1 + (40 >> 2) = 11 bytes.
                int bitmapSize = 1 + ((this.glyphWidths[i] * this.height) >> this.rowShift);
                int bytesRead = packStream.read(bitmapData, 0, bitmapSize);
                // A stream may return fewer bytes than asked, so reading goes on until the glyph is
                // whole or the stream ends.
                while (bytesRead != -1 && bytesRead < bitmapSize) {
                    int more = packStream.read(bitmapData, bytesRead, bitmapSize - bytesRead);
                    bytesRead = more == -1 ? -1 : bytesRead + more;
                }
                this.glyphOffsets[i + 1] = this.glyphOffsets[i] + bitmapSize;
                fontData.write(bitmapData, 0, bitmapSize);
                // End of stream before the glyph is whole fails the load.
                if (bytesRead == -1) {
                    return false;
                }
            }
            packStream.close();
            // All glyph bitmaps end up in one array; glyphOffsets indexes into it.
            this.pixelData = fontData.toByteArray();
            fontData.close();
            this.charset = new String(this.chars);
            // Set only after every glyph is read, so a load that fails midway leaves the font
            // unusable for drawing.
            this.loaded = true;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (packStream != null) {
                    packStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void setColor(int color) {
        // The top byte is forced to 0xff so text is always opaque whatever alpha the caller
        // passes.
        this.color = color | 0xff000000;
    }

    /**
     * Returns the horizontal advance so callers can lay text out; a space returns spaceWidth
     * without drawing, even before load.
     */
    public final int drawChar(Graphics graphics, char c, int x, int y) {
        if (c == ' ') {
            return this.spaceWidth;
        }
        return drawGlyph(graphics, c, x, y);
    }

    /**
     * Unknown characters and an unloaded font draw nothing and advance 0.
     */
    private int drawGlyph(Graphics graphics, char c, int x, int y) {
        if (!this.loaded) {
            return 0;
        }
        int charIndex;
        if ((charIndex = charIndex(c)) == -1) {
            return 0;
        }
        decodeGlyph(charIndex, this.pixelBuffer);
        byte charWidth = this.glyphWidths[charIndex];
        // processAlpha is true, so the zero pixels decodeGlyph writes are transparent; the scan
        // length equals the glyph width, so pixel (col, row) sits at row * width + col.
        graphics.drawRGB(this.pixelBuffer, 0, charWidth, x, y, charWidth, this.height, true);
        return charWidth;
    }

    /**
     * Gives the same advance drawChar would return for the same character, without drawing.
     */
    public final int charWidth(char c) {
        if (c == ' ') {
            return this.spaceWidth;
        }
        int charIndex;
        // Like drawGlyph, an unloaded font measures 0.
        if (!this.loaded || (charIndex = charIndex(c)) == -1) {
            return 0;
        }
        return this.glyphWidths[charIndex];
    }

    /**
     * Returns the first glyph whose code matches, or -1 when the font has none.
     */
    private int charIndex(char c) {
        return this.charset.indexOf(c);
    }

    /**
     * Unpacks glyph charIndex into ARGB values, one per pixel, filling indices 0 up to height *
     * width - 1.
     */
    private void decodeGlyph(int charIndex, int[] outputBuffer) {
        int pixelIndex = this.height * this.glyphWidths[charIndex];
        if (outputBuffer == null) {
            outputBuffer = new int[pixelIndex];
        }
        // Runs from the last pixel down to 0; each byte holds 8 (1-bit) or 4 (2-bit) consecutive
        // pixels, lowest bits first.
        while (--pixelIndex >= 0) {
            // For a 2-bit font, pixel 10 reads byte 10 >> 2 = 2 of the glyph and takes bits (10 &
            // 3) << 1 = 4 and 5.
            byte b = this.pixelData[this.glyphOffsets[charIndex] + (pixelIndex >> this.rowShift)];
            int pixel;
            // The stored value minus one decides the colour: 1 becomes the text colour, 0 gives -1
            // and stays transparent, and 2 or 3 give the outline colour when outline is on; a
            // 1-bit font only yields 0 or 1.
            if ((pixel = (((b >> ((pixelIndex & this.pixelMask) << this.bitShift)) & this.bitMask) - 1)) == 0) {
                // OR-ing 0xff000000 makes the pixel opaque, as setColor does.
                outputBuffer[pixelIndex] = this.color | 0xff000000;
            } else if (!this.outline || pixel <= 0) {
                outputBuffer[pixelIndex] = 0;
            } else {
                outputBuffer[pixelIndex] = this.outlineColor | 0xff000000;
            }
        }
    }
}
