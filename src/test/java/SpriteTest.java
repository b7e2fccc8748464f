/*
 * Checks how ScheduledTask draws effects and sprites with the frame loop stopped. An effect task
 * lasts as long as its GameCanvas effect slot, and a sprite task can be hidden or held on a frame.
 * A task freed during a paint leaves its bucket only at the next update.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest
{

    @Before
    public void stopLoop() throws Exception
    {
        RunningGame.stopLoop();
        canvas = GloftBUB2.gameCanvas;
        fx = new Sprite("fx");
    }

    @Test
    public void effectTaskLivesAsLongAsItsEffect()
    {
        ScheduledTask.spawnEffect(2, 1, 40, 50, 0, 3);
        ScheduledTask.spawnEffect(3, 2, 80, 50, 0, 3);
        Vector calls = RunningGame.paint().calls;
        // Rows 32 and 48 are animations 2 and 3; the recorded colour is the art's top-left pixel
        // after the palette tint.
        assertEquals("region 0 32 16 16 at 40 50 3 ff6060", calls.elementAt(0));
        assertEquals("region 0 48 16 16 at 80 50 3 60ff60", calls.elementAt(1));
        // The effects still draw at 500 ms and are gone by 600 ms.
        canvas.update(500);
        assertEquals(2, RunningGame.paint().calls.size());
        canvas.update(100);
        assertTrue(RunningGame.paint().calls.isEmpty());

        // with every effect slot taken the task comes back free and unlinked
        for(int i = 0; i < GameCanvas.effects.length; i++)
        {
            ScheduledTask.spawnEffect(0, 0, i, 0, 0, 3);
        }

        ScheduledTask extra = ScheduledTask.spawnEffect(0, 0, 200, 0, 0, 3);
        // Only the effects of the 16 slots draw; the extra one is not among them, and its task
        // object is what the next spawn hands out.
        assertEquals(GameCanvas.effects.length, RunningGame.paint().calls.size());
        assertSame(extra, ScheduledTask.spawnNumber(1, 100, 100, 0));
    }

    @Test
    public void spriteTaskPlaysHoldsAndHides()
    {
        ScheduledTask forward = ScheduledTask.spawnSprite(fx, 2, 50, 60, 1, 0, 0, 2);
        ScheduledTask backward = ScheduledTask.spawnSprite(fx, 3, 90, 60, 4, 0, 20, 2);
        canvas.update(250);
        Vector calls = RunningGame.paint().calls;
        // After 250 ms the first sprite stands on frame 2 of animation 1, tinted 60ff60.
        assertEquals("region 32 16 16 16 at 50 60 3 60ff60", calls.elementAt(0));
        assertEquals("region 48 64 16 16 at 90 60 3 6060ff", calls.elementAt(1));
        ScheduledTask.setEnabled(forward, false);
        ScheduledTask.holdFrame(backward);
        // Held, the second sprite keeps frame 3 through another 100 ms, while the hidden one is
        // not drawn.
        canvas.update(100);
        calls = RunningGame.paint().calls;
        assertEquals(1, calls.size());
        assertEquals("region 48 64 16 16 at 90 60 3 6060ff", calls.elementAt(0));
        ScheduledTask.setEnabled(forward, true);
        // Shown again, the first sprite is on frame 3, so its frames kept advancing while it was
        // hidden.
        assertEquals("region 48 16 16 16 at 50 60 3 60ff60", RunningGame.paint().calls.elementAt(0));
    }

    @Test
    public void taskFreedDuringPaintIsUnlinkedNextFrame()
    {
        ScheduledTask.spawnSprite(fx, 0, 50, 60, 1, 0, 0, 2);
        final ScheduledTask path = ScheduledTask.spawnPath(new Tile(), 1, null);
        RunningGame.Recorder g = new RunningGame.Recorder();
        g.onRegion = new Runnable()
        {
            public void run()
            {
                // Frees the path task mid-paint, while Sprite.locked is true, so it stays linked
                // in bucket 6 until canvas.update.
                ScheduledTask.free(path);
            }
        };
        canvas.paint(g);
        assertFalse(ScheduledTask.isBucketEmpty(6));
        canvas.update(10);
        assertTrue(ScheduledTask.isBucketEmpty(6));
    }

    private GameCanvas canvas;
    private Sprite fx;
}
