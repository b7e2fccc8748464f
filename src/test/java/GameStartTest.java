import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameStartTest
{

    @Test
    public void startsPausesResumesAndExits() throws Exception
    {
        // Starts the game only once per test run; later calls return at once.
        RunningGame.start();
        // the splash has handed on; a test that ran before may have paused the loop
        GloftBUB2.instance.startApp();
        GameCanvas canvas = GloftBUB2.gameCanvas;
        assertNotNull(canvas);
        assertSame(canvas, Display.getDisplay(GloftBUB2.instance).getCurrent());
        Thread loop = CanvasBase.loop;
        assertTrue(loop.isAlive());

        // the loop updates the tasks: a score popup ends after 1.5 s on its own
        ScheduledTask popup = ScheduledTask.spawnNumber(10, 120, 100, 0);
        Thread.sleep(2000);
        // The ended popup's task went back to the pool and is handed out first.
        assertSame(popup, ScheduledTask.spawnNumber(20, 120, 100, 0));

        GloftBUB2.instance.pauseApp();
        // pauseApp clears loop; the thread returns at its next frame check.
        loop.join(2000);
        assertFalse(loop.isAlive());
        GloftBUB2.instance.startApp();
        assertSame(canvas, GloftBUB2.gameCanvas);
        assertTrue(CanvasBase.loop.isAlive());

        // A task in bucket 6, so destroyApp's release can be seen.
        ScheduledTask.spawnPath(new Tile(), 1, null);
        GloftBUB2.instance.destroyApp(true);
        assertTrue(ScheduledTask.isBucketEmpty(6));
        assertNull(CanvasBase.loop);
        // After destroyApp the pool still hands back the same task first.
        assertSame(popup, ScheduledTask.spawnNumber(30, 120, 100, 0));
    }
}
