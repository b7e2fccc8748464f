import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The game's screen: runs the frame loop, paints the draw buckets and keeps the effects.
final class GameCanvas
    extends CanvasBase
    implements Runnable
{

    GameCanvas(GloftBUB2 midlet, Display display)
    {
        this.display = display;
        setFullScreenMode(true);
    }

    void init()
    {
        // The task pool must exist before anything spawns a task.
        ScheduledTask.initPool();
        PicFont.loadFont();
        // The outline buffer is sized from the loaded font's height.
        PicFont.enableShadow();
        fontSprites = new Sprite[] {
            new Sprite(0xffffff), new Sprite(0xff4040), new Sprite(0xffff00)
        };
        // All effect slots share this one sprite, so drawEffect sets its palette just before each
        // draw.
        effectSprite = new Sprite("fx");
        effects = new AnimPlayer[16];
        for(int i = 0; i < effects.length; i++)
        {
            effects[i] = new AnimPlayer();
        }

    }

    void activate()
    {
        display.setCurrent(this);
        // onPause and onDestroy null loop, so activating again starts a fresh thread; the old one
        // returns at its next frame.
        if(loop == null)
        {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while(true)
        {
            // A loop replaced by a newer one may still be in a frame: they take turns here.
            synchronized(this)
            {
                if(loop != Thread.currentThread())
                {
                    return;
                }
                long now = System.currentTimeMillis();
                // The gap includes the 40 ms sleep and the previous frame's paint.
                update((int)(now - last));
                last = now;
            }
            repaint();
            // Waits until paint has finished before sleeping.
            serviceRepaints();
            try
            {
                Thread.sleep(40);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    // One frame of the game, ms after the one before.
    void update(int ms)
    {
        frameTime = ms;
        for(int i = 0; i < effects.length; i++)
        {
            // Effects advance before the tasks, so a task checking isEffectAlive sees this frame's
            // state.
            effects[i].update(frameTime);
        }

        ScheduledTask.updateAll();
    }

    protected void paint(Graphics g)
    {
        graphics = g;
        g.setColor(0x204080);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Tasks freed while the buckets are walked stay linked until the next update.
        Sprite.locked = true;
        for(int i = 0; i < 8; i++)
        {
            ScheduledTask.renderBucket(i);
        }

        Sprite.locked = false;
    }

    static int createEffect(int x, int y, int type, int param, int state)
    {
        for(int i = 0; i < effects.length; i++)
        {
            // A slot is free while it holds no sprite.
            if(effects[i].getSprite() == null)
            {
                effects[i].setSprite(effectSprite);
                // Direction 1: the effect plays forward from frame 0, once.
                effects[i].setAnim(type, 1);
                effects[i].setPosition(x, y);
                return i;
            }
        }

        // -1 when all 16 slots are taken.
        return -1;
    }

    static boolean isEffectAlive(int handle)
    {
        return effects[handle].getAnim() >= 0 && !effects[handle].isDone();
    }

    static void drawEffect(int handle, int palette)
    {
        effectSprite.setPalette(palette);
        effects[handle].draw();
    }

    static void stopEffect(int handle)
    {
        // The slot stays taken but isEffectAlive turns false; releaseEffect frees it.
        effects[handle].setAnim(-1, 1);
    }

    static void releaseEffect(int handle)
    {
        effects[handle].reset();
    }

    static void postEvent(int code)
    {
        // The latest codes, in the order posted, for the game to read.
        events[eventCount++ & 31] = code;
    }

    static ScheduledTask findOverlapping(ScheduledTask task)
    {
        // Only bucket 6 is searched, by exact position.
        for(ScheduledTask t = ScheduledTask.buckets[6]; t != null; t = t.next)
        {
            if(t != task && t.posX == task.posX && t.posY == task.posY)
            {
                return t;
            }
        }

        return null;
    }

    static String numberText(int n)
    {
        return String.valueOf(n);
    }

    private Display display;
    static Sprite fontSprites[];
    /**
     * Pixels kept clear at each side of the screen.
     */
    static int sideMargin = 8;
    /**
     * 32 entries to match the & 31 wrap in postEvent.
     */
    static int events[] = new int[32];
    static int eventCount;
    private static Sprite effectSprite;
    static AnimPlayer effects[];
}
