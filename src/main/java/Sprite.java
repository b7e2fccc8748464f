import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Frames, animations and palettes of one piece of art, or a text colour; also the splash launcher.
final class Sprite
    implements Runnable
{

    /**
     * Used only to launch; this sprite has no art or palettes.
     */
    Sprite(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * A text sprite, drawing in one colour.
     */
    Sprite(int color)
    {
        // One palette and no images: only drawText can use this sprite.
        palettes = new int[] {
            color
        };
    }

    /**
     * Art from the resources: "/name" holds the frame width and height (shorts), the palette
     * count (a byte) and each palette's colour (ints), the animation count (a byte) and each
     * animation's frame count (bytes); "/name.png" holds animation a's frame f at column f, row a.
     */
    Sprite(String name)
    {
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name));
            frameW = in.readShort();
            frameH = in.readShort();
            palettes = new int[in.readByte()];
            for(int i = 0; i < palettes.length; i++)
            {
                palettes[i] = in.readInt();
            }

            frameCounts = new int[in.readByte()];
            for(int i = 0; i < frameCounts.length; i++)
            {
                frameCounts[i] = in.readByte();
            }

            in.close();
            Image art = Image.createImage("/" + name + ".png");
            int w = art.getWidth();
            int h = art.getHeight();
            int argb[] = new int[w * h];
            art.getRGB(argb, 0, w, 0, 0, w, h);
            images = new Image[palettes.length];
            for(int p = 0; p < palettes.length; p++)
            {
                // Each channel is scaled by the palette's, so white art takes the palette's colour.
                int tinted[] = new int[argb.length];
                for(int i = 0; i < argb.length; i++)
                {
                    tinted[i] = argb[i] & 0xff000000;
                    for(int shift = 0; shift < 24; shift += 8)
                    {
                        // Alpha comes from the art unchanged; each colour channel becomes art ×
                        // palette / 255, so 255 under 0x60 gives 0x60 and 128 under 0x80 gives 64.
                        tinted[i] |= (argb[i] >> shift & 0xff) * (palettes[p] >> shift & 0xff) / 255 << shift;
                    }

                }

                // One tinted copy per palette, built once here, so drawFrame only picks
                // images[palette].
                images[p] = Image.createRGBImage(tinted, w, h, true);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The game instance is set up before the splash shows; the thread below hands over to
     * resumeGame after 2 s.
     */
    void launch()
    {
        ((GloftBUB2)midlet).initInstance();
        Form splash = new Form(null);
        try
        {
            splash.append(Image.createImage("/splash.png"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        Display.getDisplay(midlet).setCurrent(splash);
        new Thread(this).start();
    }

    public void run()
    {
        // The splash stays up for a short while before the game takes the screen.
        try
        {
            Thread.sleep(2000);
        }
        catch(InterruptedException e)
        {
        }
        GloftBUB2.instance.resumeGame();
    }

    static boolean isLocked()
    {
        return locked;
    }

    void setPalette(int palette)
    {
        this.palette = palette;
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y)
    {
        // Frame f of animation a is cut at column f, row a and centred on (x, y): 16-pixel frames,
        // animation 1, frame 2 cut from (32, 16).
        g.drawRegion(images[palette], frame * frameW, anim * frameH, frameW, frameH, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    void measureText(String s)
    {
        // Every character advances charWidth: "1234" measures 32.
        textWidth = s.length() * charWidth;
    }

    /**
     * Shared by all sprites: it holds the width of the last measured text.
     */
    static int getTextWidth()
    {
        return textWidth;
    }

    void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        measureText(s);
        if((anchor & Graphics.HCENTER) != 0)
        {
            // Half the width: 32 pixels move x left by 16.
            x -= textWidth >> 1;
        }
        if((anchor & Graphics.VCENTER) != 0)
        {
            y -= PicFont.fontH >> 1;
        }
        // drawChar paints in the Graphics' current colour, so the palette colour is set first.
        g.setColor(palettes[palette]);
        for(int i = 0; i < s.length(); i++)
        {
            PicFont.drawChar(g, s.charAt(i), x + i * charWidth, y);
        }

    }

    private MIDlet midlet;
    private int palettes[];
    private int palette;
    private Image images[];
    private int frameW;
    private int frameH;
    int frameCounts[];
    /**
     * True while the canvas paints the buckets.
     */
    static boolean locked;
    private static int textWidth;
    /**
     * The advance of every character of the font.
     */
    private static final int charWidth = 8;
}
