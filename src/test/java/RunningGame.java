/*
 * Starts the MIDlet once per JVM in a windowless MicroEmulator and lets tests stop its frame loop
 * so they can drive frames themselves. It also writes a copy of the font file that can be cut
 * short. It paints the game canvas into a Graphics that records each rectangle, line and region as
 * a text line, with the colour in hex.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the game once in MicroEmulator with no window, and records what a paint draws.
final class RunningGame
{

    static synchronized void start() throws Exception
    {
        if(GloftBUB2.instance == null)
        {
            // PicFont reads /FL12 through java.base, which the pom patches with this folder.
            writeFont(Integer.MAX_VALUE);
            Headless.main(new String[] {
                "--usesystemclassloader", "GloftBUB2"
            });
            // Waits up to 10 s, in 100 ms steps, for the splash thread to hand over and a frame
            // loop to start.
            for(int i = 0; i < 100 && CanvasBase.loop == null; i++)
            {
                Thread.sleep(100);
            }

        }
    }

    // Stops the frame loop so that a test makes the frames, and empties the buckets.
    static void stopLoop() throws Exception
    {
        start();
        Thread loop = CanvasBase.loop;
        // Clearing loop makes run return at its next frame; the join waits for that frame, so no
        // update races the test's own calls.
        CanvasBase.onPause();
        if(loop != null)
        {
            loop.join();
        }
        ScheduledTask.releaseAll();
        GameCanvas.eventCount = 0;
    }

    static void writeFont(int length) throws Exception
    {
        InputStream in = new FileInputStream("target/classes/FL12");
        byte font[] = new byte[in.available()];
        in.read(font);
        new File("target/font").mkdirs();
        FileOutputStream out = new FileOutputStream("target/font/FL12");
        // Integer.MAX_VALUE copies the whole file; a smaller length cuts it short.
        out.write(font, 0, Math.min(length, font.length));
        out.close();
    }

    static Recorder paint()
    {
        Recorder g = new Recorder();
        GloftBUB2.gameCanvas.paint(g);
        // The first call is paint's background fill, dropped so that calls holds only what the
        // buckets drew.
        g.calls.removeElementAt(0);
        return g;
    }

    static final class Recorder
        extends Graphics
    {

        public void setColor(int color)
        {
            this.color = color;
        }

        public int getColor()
        {
            return color;
        }

        public void fillRect(int x, int y, int w, int h)
        {
            calls.addElement("rect " + x + " " + y + " " + w + " " + h + " " + Integer.toHexString(color));
        }

        public void drawLine(int x0, int y0, int x1, int y1)
        {
            calls.addElement("line " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + Integer.toHexString(color));
        }

        public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
        {
            int pixel[] = new int[1];
            // The top-left pixel of the source region is recorded, which shows the palette tint it
            // was drawn in.
            image.getRGB(pixel, 0, 1, sx, sy, 1, 1);
            calls.addElement("region " + sx + " " + sy + " " + w + " " + h + " at " + x + " " + y + " " + anchor + " " + Integer.toHexString(pixel[0] & 0xffffff));
            if(onRegion != null)
            {
                // Lets a test act in the middle of a paint, while Sprite.locked is true.
                onRegion.run();
            }
        }

        int color;
        Vector calls = new Vector();
        Runnable onRegion;
    }
}
