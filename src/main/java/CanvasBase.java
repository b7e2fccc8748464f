import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The frame loop's shared state and the drawing and maths helpers of the tasks.
abstract class CanvasBase
    extends Canvas
{

    static void onPause()
    {
        // The loop ends at its next frame once it is no longer the current one.
        loop = null;
    }

    static void onDestroy()
    {
        loop = null;
        ScheduledTask.releasePool();
    }

    static int randomInt(int min, int max)
    {
        // Both ends are included, so max must be at least min: randomInt(1, 6) gives 1 to 6.
        return min + random.nextInt(max - min + 1);
    }

    static int ease(int t)
    {
        // Eases out: for t in 0..1000 ms the result divided by 1000 runs from 0 to 1000.
        return t * (2000 - t);
    }

    static void bezier(int x0, int y0, int cx, int cy, int x1, int y1, int t)
    {
        // The quadratic curve from (x0,y0) through control (cx,cy) to (x1,y1), at t of 1000.
        int u = 1000 - t;
        // The weights sum to 1000000: at t = 500 they are a quarter, a half and a quarter.
        bezierX = (u * u * x0 + 2 * u * t * cx + t * t * x1) / 1000000;
        bezierY = (u * u * y0 + 2 * u * t * cy + t * t * y1) / 1000000;
    }

    static int sortCoord(int v)
    {
        // Clamped into 10 bits, so that sortKey() can pack layer, y and x into one int.
        return (v < 0) ? 0 : (v > 1023) ? 1023 : v;
    }

    static void drawLineEffect(int x0, int y0, int x1, int y1, int color1, int color2, int dashLength)
    {
        // Dashes of dashLength pixels along the longer axis, in the two colours by turns.
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Dashes split the line evenly, so each is at most dashLength long: 100 pixels at 25 give
        // 5 dashes of 20. The +1 keeps one dash on a zero-length line; dashLength must not be 0.
        int dashes = Math.max(Math.abs(dx), Math.abs(dy)) / dashLength + 1;
        for(int i = 0; i < dashes; i++)
        {
            graphics.setColor(((i & 1) == 0) ? color1 : color2);
            graphics.drawLine(x0 + dx * i / dashes, y0 + dy * i / dashes, x0 + dx * (i + 1) / dashes, y0 + dy * (i + 1) / dashes);
        }

    }

    /**
     * Milliseconds since the previous frame, set by the frame loop before the updates.
     */
    static int frameTime;
    /**
     * The Graphics being painted, set before the buckets render.
     */
    static Graphics graphics;
    /**
     * The thread running the frame loop; null while paused.
     */
    static Thread loop;
    /**
     * The point found by the last bezier() call.
     */
    static int bezierX;
    static int bezierY;
    private static Random random = new Random();
}
