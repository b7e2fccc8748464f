/*
 * GloftBUB2 is the MIDlet entry point, and it turns the platform's lifecycle calls into game
 * calls. The first start runs a Sprite launch. Later starts and resumes create or reactivate the
 * single static GameCanvas. Pause and destroy go to static CanvasBase handlers.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBUB2
    extends MIDlet
{

    public GloftBUB2()
    {
    }

    public void storeInstance()
    {
        instance = this;
    }

    public final void startApp()
    {
        // startCount tells the first start apart from later ones, since startApp runs again after
        // each pause; after the first start, each later one goes to startGame instead.
        if(startCount == 0)
        {
            (new Sprite(this)).launch();
            startCount++;
        } else
        {
            startGame();
        }
    }

    public final void pauseApp()
    {
        CanvasBase.onPause();
    }

    public final void destroyApp(boolean flag)
    {
        // onDestroy runs only if a game canvas was ever created.
        if(gameCanvas != null)
        {
            CanvasBase.onDestroy();
        }
    }

    public void startGame()
    {
        // The canvas is built and initialised only once and then reused, while activate runs on
        // every start or resume.
        if(gameCanvas == null)
        {
            gameCanvas = new GameCanvas(this, Display.getDisplay(this));
            gameCanvas.init();
        }
        gameCanvas.activate();
    }

    public void initInstance()
    {
        storeInstance();
    }

    public void resumeGame()
    {
        startGame();
    }

    public static GloftBUB2 instance;
    public static GameCanvas gameCanvas;
    public static int startCount = 0;
}
