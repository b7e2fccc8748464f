// Plays one sprite's animations, a frame every frameDuration ms, once through.
final class AnimPlayer
{

    AnimPlayer()
    {
        // -1 marks no animation: update, getFrameCount and draw do nothing until setAnim picks
        // one, and GameCanvas treats -1 as a stopped effect.
        anim = -1;
    }

    void setSprite(Sprite sprite)
    {
        this.sprite = sprite;
    }

    Sprite getSprite()
    {
        return sprite;
    }

    void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    void setAnim(int id, int direction)
    {
        // The animation already playing goes on as it is.
        if(id == anim && direction == this.direction)
        {
            return;
        }
        anim = id;
        this.direction = direction;
        // anim is set first because getFrameCount reads it; a negative direction starts on the
        // last frame, so an animation of 5 frames starts at frame 4.
        frame = (direction < 0) ? getFrameCount() - 1 : 0;
        // Time left over from the previous animation is dropped.
        time = 0;
        done = false;
    }

    int getAnim()
    {
        return anim;
    }

    void update(int ms)
    {
        if(sprite == null || anim < 0)
        {
            return;
        }
        // Past the last frame (the first, backward) the animation is done and holds that frame.
        for(time += ms; time >= frameDuration && !done; time -= frameDuration)
        {
            // Each 100 ms of stored time moves one frame: 250 ms steps twice and keeps 50 ms for
            // the next update.
            int next = frame + direction;
            done = next < 0 || next >= getFrameCount();
            if(!done)
            {
                frame = next;
            }
        }

    }

    int getFrame()
    {
        return frame;
    }

    void setFrame(int frame)
    {
        this.frame = frame;
    }

    int getFrameCount()
    {
        // anim must be below the sprite's animation count, or the array lookup throws.
        return (sprite == null || anim < 0) ? 0 : sprite.frameCounts[anim];
    }

    boolean isDone()
    {
        return done;
    }

    void draw()
    {
        if(sprite != null && anim >= 0)
        {
            sprite.drawFrame(CanvasBase.graphics, anim, frame, x, y);
        }
    }

    void reset()
    {
        // A null sprite marks the slot free for GameCanvas.createEffect.
        sprite = null;
        anim = -1;
    }

    private Sprite sprite;
    private int anim;
    private int direction;
    private int frame;
    private int time;
    private boolean done;
    private int x;
    private int y;
    private static final int frameDuration = 100;
}
