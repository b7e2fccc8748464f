/*
 * Drives ScheduledTask through GameCanvas frames with the loop stopped and checks what each paint
 * records. It covers score popups, dashed lines, the path queue's order, sprite modes and the
 * codes they post, queued animations, bucket draw order, and pool growth and release. Each test
 * starts from empty buckets and a zero event count, and time moves only through canvas.update.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class ScheduledTaskTest
{

    @Before
    public void stopLoop() throws Exception
    {
        RunningGame.stopLoop();
        canvas = GloftBUB2.gameCanvas;
        fx = new Sprite("fx");
    }

    @Test
    public void scorePopupBlinksRisesAndEnds()
    {
        ScheduledTask left = ScheduledTask.spawnNumber(1234, 5, 100, 0);
        ScheduledTask.spawnNumber(1234, 235, 100, 0);
        // Before any time has passed, neither popup draws anything.
        assertTrue(RunningGame.paint().calls.isEmpty());
        canvas.update(300);
        Vector calls = RunningGame.paint().calls;
        // "1234" is 32 pixels wide, centred on x 37 and 203 (kept 8 + 2 + 11 pixels off each
        // edge), and on y 100: the "1" row "####" stands at row 3 of the 12, outlined in black
        assertTrue(calls.contains("rect 21 97 4 1 ffff00"));
        assertTrue(calls.contains("rect 187 97 4 1 ffff00"));
        assertTrue(calls.contains("rect 23 94 2 1 0"));
        // At 600 ms in all, the popup is in a hidden phase of its blink.
        canvas.update(300);
        assertTrue(RunningGame.paint().calls.isEmpty());
        // At 1250 ms it shows again, 8 pixels higher than at 300 ms.
        canvas.update(650);
        calls = RunningGame.paint().calls;
        assertTrue(calls.contains("rect 21 89 4 1 ffff00"));
        // At 1550 ms it is past its 1.5 s life, and the next spawn gets the left popup's object
        // back.
        canvas.update(300);
        assertTrue(RunningGame.paint().calls.isEmpty());
        assertSame(left, ScheduledTask.spawnNumber(1, 100, 100, 0));
    }

    @Test
    public void lineTaskDrawsDashesUntilReleased()
    {
        ScheduledTask first = ScheduledTask.spawnLine(10, 20, 110, 20, 0xff0000, 0x0000ff, 0, 0, 0);
        ScheduledTask.spawnLine(0, 0, 0, 40, 0x00ff00, 0xffffff, 0, 1, 0);
        // The 100-pixel line comes as four 25-pixel dashes and the 40-pixel one as two, with the
        // colours taking turns; toHexString drops leading zeros, so blue prints as ff.
        String lines[] = {
            "line 10 20 35 20 ff0000", "line 35 20 60 20 ff", "line 60 20 85 20 ff0000", "line 85 20 110 20 ff",
            "line 0 0 0 20 ff00", "line 0 20 0 40 ffffff"
        };
        assertEquals(java.util.Arrays.asList(lines), RunningGame.paint().calls);
        ScheduledTask.release(first);
        // Only the second line's dashes remain once the first is released.
        assertEquals(java.util.Arrays.asList(lines).subList(4, 6), RunningGame.paint().calls);
    }

    @Test
    public void pathQueueKeepsTheCheapestTaskOfEachTile()
    {
        Tile a = tile(3, 1);
        Tile parent = tile(9, 9);
        ScheduledTask.spawnPath(a, 5, null);
        ScheduledTask.spawnPath(tile(1, 2), 5, null);
        ScheduledTask.spawnPath(tile(2, 1), 5, null);
        ScheduledTask.spawnPath(tile(0, 0), 7, null);
        // no cheaper: dropped
        ScheduledTask.spawnPath(a, 5, parent);
        assertNull(a.parent);
        // cheaper: replaces the tile's task
        ScheduledTask.spawnPath(a, 2, parent);
        assertSame(parent, a.parent);
        assertEquals(2, a.layer);
        // Pairs of x and y in the order pollFirst must give: the tile at cost 2, then the cost-5
        // tiles in the order spawned, then cost 7.
        int order[] = {
            3, 1, 2, 1, 1, 2, 0, 0
        };
        for(int i = 0; i < order.length; i += 2)
        {
            assertFalse(ScheduledTask.isBucketEmpty(6));
            ScheduledTask t = ScheduledTask.pollFirst(6);
            assertEquals(order[i], ScheduledTask.getPosX(t));
            assertEquals(order[i + 1], ScheduledTask.getPosY(t));
        }

        assertTrue(ScheduledTask.isBucketEmpty(6));
    }

    @Test
    public void spriteModesPostTheirCodes()
    {
        ScheduledTask once = ScheduledTask.spawnSpriteFull(fx, 0, 50, 60, 1, 0, 10, 2, 7);
        ScheduledTask.setFrameEvent(once, 300, 3);
        ScheduledTask.spawnSpriteFull(fx, 0, 80, 60, 2, 0, 30, 2, 9);
        ScheduledTask.spawnSpriteFull(fx, 0, 110, 60, 3, 0, 20, 2, 5);
        // Twelve frames of 50 ms, 600 ms in all.
        for(int i = 0; i < 12; i++)
        {
            canvas.update(50);
        }

        // mode 20 on its last frame, the frame event at frame 3, then the ends of modes 10 and 30
        assertEquals(4, GameCanvas.eventCount);
        assertArrayEquals(new int[] {5, 300, 7, 9}, copyOf(GameCanvas.events, 4));
        // Only two of the three sprites still draw at this point.
        assertEquals(2, RunningGame.paint().calls.size());
        // One more frame posts a fifth code, 0.
        canvas.update(50);
        assertEquals(5, GameCanvas.eventCount);
        assertEquals(0, GameCanvas.events[4]);
    }

    @Test
    public void queuedAnimationFollowsTheCurrentOne()
    {
        ScheduledTask next = ScheduledTask.spawnSprite(fx, 0, 50, 60, 1, 0, 0, 2);
        ScheduledTask.setNextAnim(next, 4, 0);
        ScheduledTask back = ScheduledTask.spawnSprite(fx, 0, 90, 60, 1, 0, 0, 2);
        ScheduledTask.setReverseTarget(back, 2, 0);
        for(int i = 0; i < 6; i++)
        {
            canvas.update(100);
        }

        Vector calls = RunningGame.paint().calls;
        // drawFrame reads column frame times 16 and row anim times 16, so region 16 64 is
        // animation 4's frame 1 and 64 32 is animation 2's frame 4; anchor 3 is HCENTER with
        // VCENTER.
        assertEquals("region 16 64 16 16 at 50 60 3 ffffff", calls.elementAt(0));
        assertEquals("region 64 32 16 16 at 90 60 3 ffffff", calls.elementAt(1));
        // restart plays animation 3 from its first frame
        ScheduledTask.restart(next, 3, 0, -1, 0);
        assertEquals("region 0 48 16 16 at 50 60 3 ffffff", RunningGame.paint().calls.elementAt(0));
    }

    @Test
    public void bucketsDrawInOrderOfLayerThenYThenX()
    {
        // Triples of layer, y and x, all spawned into bucket 3.
        int tasks[] = {
            1, 10, 10, 0, 50, 90, 0, 50, 20, 0, 30, 200
        };
        for(int i = 0; i < tasks.length; i += 3)
        {
            ScheduledTask.spawnSprite(fx, 0, tasks[i + 2], tasks[i + 1], 0, tasks[i], 0, 3);
        }

        // This one is in bucket 0 with layer 5 and still draws first, because paint renders
        // buckets 0 to 7 in turn; inside bucket 3 the order is layer, then y, then x.
        ScheduledTask.spawnSprite(fx, 0, 7, 7, 0, 5, 0, 0);
        Vector calls = RunningGame.paint().calls;
        String at[] = {
            "7 7", "200 30", "20 50", "90 50", "10 10"
        };
        for(int i = 0; i < at.length; i++)
        {
            // The call itself is the failure message; the index is above 0 because each call
            // starts with region.
            assertTrue((String)calls.elementAt(i), ((String)calls.elementAt(i)).indexOf("at " + at[i] + " ") > 0);
        }

    }

    @Test
    public void poolGrowsAndReleaseEmptiesTheBuckets() throws Exception
    {
        Vector tasks = new Vector();
        for(int i = 0; i < 60; i++)
        {
            // Sixty path tasks are live at once, and each must be a distinct object.
            ScheduledTask t = ScheduledTask.spawnPath(tile(i, 0), 1, null);
            assertFalse(tasks.contains(t));
            tasks.addElement(t);
        }

        ScheduledTask.spawnLine(0, 0, 10, 0, 0, 0, 0, 0, 0);
        ScheduledTask.releaseBucket(6);
        assertTrue(ScheduledTask.isBucketEmpty(6));
        // The line in another bucket survives releaseBucket(6) and draws its single dash.
        assertEquals(1, RunningGame.paint().calls.size());
        // released while a paint holds the lock: freed now, unlinked by the next update
        Sprite.locked = true;
        Thread release = new Thread()
        {
            public void run()
            {
                ScheduledTask.releaseAll();
            }
        };
        release.start();
        release.join(2000);
        Sprite.locked = false;
        // This is read before the update: releaseAll must return while the lock is held, not wait
        // for a paint to end.
        boolean ended = !release.isAlive();
        // The update unlinks what was freed under the lock, so the next paint is empty.
        canvas.update(0);
        assertTrue(ended);
        assertTrue(RunningGame.paint().calls.isEmpty());
    }

    private static Tile tile(int x, int y)
    {
        Tile t = new Tile();
        t.x = x;
        t.y = y;
        return t;
    }

    private static int[] copyOf(int a[], int n)
    {
        int b[] = new int[n];
        System.arraycopy(a, 0, b, 0, n);
        return b;
    }

    private GameCanvas canvas;
    private Sprite fx;
}
