/*
 * PicFont loads a bitmap font once from a resource into static tables and draws single characters
 * by filling one-pixel-high runs with Graphics.fillRect. Each glyph is fontH rows, and each row is
 * a bit mask, bit i being the pixel at x+i. Fonts of height 16 or less are stored as 16-bit
 * shorts, taller ones as 32-bit ints. loadFont must run before drawChar, which does nothing until
 * a full load succeeds. enableShadow must come after loading, because it sizes its scratch rows
 * from fontH; it turns on a one-pixel outline in shadowColor, drawn behind each glyph.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class PicFont
{

    PicFont()
    {
    }

    /**
     * The stream is closed both inside the try and in finally; the second close swallows its
     * exception. Any failure leaves isLoaded false, so drawing then draws nothing.
     */
    static void loadFont()
    {
        InputStream is = null;
        try
        {
            try
            {
                is = "".getClass().getResourceAsStream("/FL12");
                instance = new PicFont();
                try
                {
                    // header: glyph height, glyph count, then the characters; row bitmaps follow
                    fontH = readInt(is);
                    charSet = new char[readInt(is)];
                    for(int i = 0; i < charSet.length; i++)
                    {
                        charSet[i] = readChar(is);
                    }

                    // Row width follows height. For example, height 12 gives short rows 16 pixels
                    // wide, and 96 characters then need 96 * 12 * 2 = 2304 bytes of bitmap.
                    isShort = fontH <= 16;
                    fontW = (isShort) ? 16 : 32;
                    byte buffer[] = new byte[charSet.length * fontH * ((!isShort) ? 4 : 2)];
                    // InputStream.read may return fewer bytes than asked, so a short read leaves
                    // the font unloaded instead of using partial glyph data.
                    int read = is.read(buffer);
                    if(isLoaded = read == buffer.length)
                    {
                        if(isShort)
                        {
                            short sh[] = new short[buffer.length >> 1];
                            // Each byte pair is joined big-endian into one row, so row k comes
                            // from bytes 2k and 2k+1.
                            for(int i = 0; i < buffer.length - 1; i += 2)
                            {
                                sh[i >> 1] = (short)((buffer[i] & 0xff) << 8 | buffer[i + 1] & 0xff);
                            }
                            fontS = sh;
                        } else
                        {
                            int in[] = new int[buffer.length >> 2];
                            for(int i = 0; i < buffer.length - 1; i += 4)
                            {
                                in[i >> 2] = (buffer[i] & 0xff) << 24 | (buffer[i + 1] & 0xff) << 16 | (buffer[i + 2] & 0xff) << 8 | buffer[i + 3] & 0xff;
                            }
                            fontI = in;
                        }
                    }
                }
                catch(Exception e)
                {
                    System.out.println("PicFont load failed.");
                }
                is.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            try
            {
                is.close();
            }
            catch(Exception exception)
            {
            }
        }
    }

    /**
     * The four bytes are joined big-endian, and a failed read returns 0.
     */
    private static int readInt(InputStream input)
    {
        int i = 0;
        try
        {
            i = input.read() << 24 | input.read() << 16 | input.read() << 8 | input.read();
        }
        catch(Exception exception)
        {
        }
        return i;
    }

    /**
     * Reads one big-endian 16-bit character code.
     */
    private static char readChar(InputStream input)
    {
        char c = '\0';
        try
        {
            c = (char)(input.read() << 8 | input.read());
        }
        catch(Exception exception)
        {
        }
        return c;
    }

    /**
     * For each of fontH rows starting at table index offset, bits are scanned from low to high and
     * consecutive set bits are merged into one fillRect. For example, row bits 01100111 give
     * fillRect(x, y, 3, 1) and fillRect(x + 5, y, 2, 1).
     */
    private static void drawRows(Graphics g, int offset, int x, int y)
    {
        int rowBits;
        for(int row = offset; row < offset + fontH; row++)
        {
            rowBits = (isShort) ? fontS[row] : fontI[row];
            int pixelCount = 0;
            int pixelStart = 0;
            for(int i = 0; i < fontW; i++)
            {
                if((rowBits & 1 << i) != 0)
                {
                    if(pixelCount++ == 0)
                    {
                        pixelStart = i;
                    }
                    // A run that reaches the last bit has no clear bit after it to close it, so it
                    // is drawn here.
                    if(i >= fontW - 1)
                    {
                        g.fillRect(x + pixelStart, y, pixelCount, 1);
                    }
                } else
                {
                    if(pixelCount > 0)
                    {
                        g.fillRect(x + pixelStart, y, pixelCount, 1);
                    }
                    pixelCount = 0;
                }
            }

            y++;
        }

    }

    public static void drawChar(Graphics g, char c, int x, int y)
    {
        if(!isLoaded)
        {
            return;
        }
        int chIndex = -1;
        for(int i = 0; i < charSet.length; i++)
        {
            if(charSet[i] != c)
            {
                continue;
            }
            chIndex = i;
            break;
        }

        // Glyph i starts at row i * fontH of the table; for example, index 3 at height 12 starts
        // at row 36. An unknown character keeps -1 and nothing is drawn.
        int ch = (chIndex > 0) ? chIndex * fontH : chIndex;
        if(ch < 0)
        {
            return;
        }
        // The outline is built only for 16-bit rows, since its rows are two bits wider: 18 bits
        // fit in an int, but a 32-bit row shifted by two would not.
        if(useShadow & isShort)
        {
            int destRow = 0;
            // outline: each glyph row combined with copies shifted left, right, up and down
            int left[] = new int[fontH + 2];
            int right[] = new int[fontH + 2];
            int up[] = new int[fontH + 2];
            int down[] = new int[fontH + 2];
            for(int srcRow = ch; srcRow < ch + fontH; srcRow++)
            {
                // the row as 16 unsigned bits, so shifts add no sign bits beyond the glyph
                int glyphRow = fontS[srcRow] & 0xffff;
                // The outline is drawn from (x - 1, y - 1), so a copy shifted one bit and one row
                // lines up with the glyph. The unshifted copy lands one pixel left, the copy
                // shifted by 2 one pixel right, and the copies at destRow and destRow + 2 one row
                // above and one row below.
                left[destRow + 1] = glyphRow;
                right[destRow + 1] = glyphRow << 2;
                up[destRow] = glyphRow << 1;
                down[destRow + 2] = glyphRow << 1;
                destRow++;
            }

            for(int row = 0; row < fontH + 2; row++)
            {
                shadow[row] = left[row] | right[row] | up[row] | down[row];
            }

            int printX = x - 1;
            int printY = y - 1;
            // The caller's colour is saved and restored, so the glyph itself is drawn in whatever
            // colour was set before the call.
            int color = g.getColor();
            g.setColor(shadowColor);
            for(int row = 0; row < fontH + 2; row++)
            {
                int rowBits = shadow[row];
                int pixelStart = 0;
                int pixelCount = 0;
                for(int bit = 0; bit < fontW + 2; bit++)
                {
                    if((rowBits & 1 << bit) != 0)
                    {
                        if(pixelCount++ == 0)
                        {
                            pixelStart = bit;
                        }
                        // The outline rows are fontW + 2 bits wide, so the closing check is at bit
                        // fontW + 1.
                        if(bit >= fontW - 1 + 2)
                        {
                            g.fillRect(printX + pixelStart, printY, pixelCount, 1);
                        }
                    } else
                    {
                        if(pixelCount > 0)
                        {
                            g.fillRect(printX + pixelStart, printY, pixelCount, 1);
                        }
                        pixelCount = 0;
                    }
                }

                printY++;
            }

            g.setColor(color);
        }
        // The glyph is drawn after its outline so that it sits on top.
        drawRows(g, ch, x, y);
    }

    public static void enableShadow()
    {
        // The scratch rows have fontH + 2 entries, one extra row above and one below the glyph.
        // The rows are reused by each drawChar call.
        shadow = new int[fontH + 2];
        useShadow = true;
    }

    public static void setShadowColor(int color)
    {
        shadowColor = color;
    }

    /**
     * fontI and fontS hold all glyph rows back to back, glyph i taking rows i * fontH to i * fontH
     * + fontH - 1; only the one that matches isShort is filled.
     */
    private static int fontI[];
    private static short fontS[];
    static int fontH;
    private static int fontW;
    private static char charSet[];
    private static boolean isShort;
    private static boolean isLoaded;
    private static boolean bFreeze = false;
    private static boolean added = false;
    public static PicFont instance;
    private static boolean useShadow = false;
    private static int shadow[];
    private static int shadowColor = 0;

}
