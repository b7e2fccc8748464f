/*
 * Checks PicFont's glyph drawing through a recording Graphics. A glyph comes out as one-pixel-high
 * runs, each with a black outline run one pixel wider on each side. A character outside the font
 * draws nothing, and the caller's colour is kept. A font file cut short leaves nothing drawn.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class PicFontTest
{

    @Test
    public void drawsRunsWithAnOutlineAndOnlyKnownCharacters() throws Exception
    {
        RunningGame.start();
        RunningGame.Recorder g = new RunningGame.Recorder();
        g.setColor(0xffffff);
        PicFont.drawChar(g, 'A', 10, 20);
        assertTrue(g.calls.isEmpty());
        PicFont.drawChar(g, '0', 10, 20);
        // row 1 " #### " with its outline above, row 2 "##  ##" as two runs, one pixel wider
        assertTrue(g.calls.contains("rect 11 20 4 1 0"));
        assertTrue(g.calls.contains("rect 11 21 4 1 ffffff"));
        assertTrue(g.calls.containsAll(Arrays.asList(new String[] {
            "rect 10 22 2 1 ffffff", "rect 14 22 2 1 ffffff", "rect 9 22 8 1 0"
        })));
        assertEquals(0xffffff, g.getColor());
    }

    @Test
    public void shortFontFileStaysUnloaded() throws Exception
    {
        RunningGame.start();
        try
        {
            // Only the first 100 bytes are written; the finally block puts the whole file back so
            // later tests see the full font.
            RunningGame.writeFont(100);
            PicFont.loadFont();
            RunningGame.Recorder g = new RunningGame.Recorder();
            PicFont.drawChar(g, '0', 10, 20);
            assertTrue(g.calls.isEmpty());
        }
        finally
        {
            RunningGame.writeFont(Integer.MAX_VALUE);
            PicFont.loadFont();
        }
    }
}
