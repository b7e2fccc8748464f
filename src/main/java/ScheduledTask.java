/**
 * ScheduledTask keeps a pool of reusable objects, each of which runs one small timed behaviour
 * chosen by its state: an effect, a spawnPath marker, a flight along a curve, a floating number, a
 * line, or an animated sprite. A live task sits in one of eight doubly linked bucket lists, placed
 * in order of sortKey when it is inserted. Each frame, updateAll advances every bucket, and
 * renderBucket draws one bucket at a time. Spawn methods take a free slot (state -1) from the
 * pool, fill the shared paramBuffer, run setup and link the result. free returns a slot to the
 * pool, and when the sprite lock is held the unlinking is left to a later update.
 */
final class ScheduledTask
{

    /**
     * bucket -1 marks a task that is in no list, so unlink does not touch any neighbours or bucket
     * head.
     */
    ScheduledTask()
    {
        bucket = -1;
    }

    static final void updateAll()
    {
        // Buckets are updated in order 0 to 7, and each list from front to back, so within one
        // frame lower buckets are always updated first.
        for(int i = 0; i < 8; i++)
        {
            ScheduledTask following;
            for(ScheduledTask scheduledTask = buckets[i]; scheduledTask != null; scheduledTask = following)
            {
                // read the successor first: update() may unlink this task
                following = scheduledTask.next;
                scheduledTask.update();
            }

        }

    }

    static final void renderBucket(int bucket)
    {
        // Lists run in ascending sortKey order, so tasks later in the list are drawn over earlier
        // ones.
        for(ScheduledTask t = buckets[bucket]; t != null; t = t.next)
        {
            t.render();
        }

    }

    static final void releaseAll()
    {
        // Only linked tasks are freed here; a pooled task kept out of every bucket stays alive.
        for(int i = 0; i < 8; i++)
        {
            releaseBucket(i);
        }

    }

    static final void releaseBucket(int bucket)
    {
        // Walks by the saved successor: while the sprite lock is held, free() leaves tasks linked
        // for the next update to unlink.
        ScheduledTask following;
        for(ScheduledTask task = buckets[bucket]; task != null; task = following)
        {
            following = task.next;
            free(task);
        }
    }

    // keeps each bucket ordered by sortKey()
    private static void insertIntoBucket(ScheduledTask task, int index)
    {
        task.bucket = index;
        // The task goes in front of the first task whose key is equal or greater, so among equal
        // keys the newest comes first. For example, with keys 5, 9, 9 a new 9 goes between the 5
        // and the first 9. The task must already be unlinked; callers clear bucket, next and prev
        // beforehand.
        ScheduledTask prev = null;
        ScheduledTask current;
        for(current = buckets[index]; current != null && task.sortKey() > current.sortKey(); current = current.next)
        {
            prev = current;
        }

        task.prev = prev;
        task.next = current;
        if(prev == null)
        {
            buckets[index] = task;
        } else
        {
            prev.next = task;
        }
        if(current != null)
        {
            current.prev = task;
        }
    }

    static final void resortBucketOne(int bucket)
    {
        // Only tasks with flags bit 1 are checked. One whose posY is greater than its successor's,
        // or less than its predecessor's, is taken out and reinserted by sortKey into the same
        // bucket.
        for(ScheduledTask t = buckets[1]; t != null; t = t.next)
        {
            if((t.flags & 1) != 0)
            {
                if(t.next != null && t.posY > t.next.posY || t.prev != null && t.posY < t.prev.posY)
                {
                    int index = t.bucket;
                    t.unlink();
                    insertIntoBucket(t, index);
                }
            }
        }

    }

    private final void unlink()
    {
        // While Sprite.isLocked() is true nothing changes, so the task keeps its links and bucket.
        if(Sprite.isLocked())
        {
            return;
        }
        if(bucket >= 0)
        {
            if(prev != null)
            {
                prev.next = next;
            } else
            {
                // When the task is the head, the bucket head moves to its successor.
                buckets[bucket] = next;
            }
            if(next != null)
            {
                next.prev = prev;
            }
        }
        bucket = -1;
        next = null;
        prev = null;
    }

    static final ScheduledTask pollFirst(int bucket)
    {
        // Takes the head of bucket 6, where spawnPath links its tasks, and returns null when that
        // list is empty.
        ScheduledTask task = buckets[6];
        if(task != null)
        {
            task.unlink();
        }
        return task;
    }

    static final boolean isBucketEmpty(int bucket)
    {
        if(buckets[6] == null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private final void setup(int state, int e[])
    {
        // Each state reads its own layout of e. A state not listed here, or state 1 whose effect
        // could not be created, ends at state -1, which leaves the slot free in the pool.
        this.state = state;
        switch(this.state)
        {
        case 1:
            posX = e[0];
            posY = e[1];
            phase = e[2];
            // e[3] is the effect id, and a negative handle means no effect was made.
            handle = GameCanvas.createEffect(posX, posY, e[3], -1, this.state);
            if(handle < 0)
            {
                handle = -1;
                break;
            }
            return;

        case 2:
            posX = e[0];
            posY = e[1];
            phase = e[2];
            return;

        case 3:
            targetX = e[1];
            targetY = e[2];
            // e[0] picks the start corner: 2 starts at x 0 and any other value at x 240, both at y
            // 320.
            if(e[0] == 2)
            {
                posX = 0;
            } else
            {
                posX = 240;
            }
            posY = 320;
            // The control point lies a quarter of the way from start to target in x, and a quarter
            // back from the target in y. For example, e[0] = 2 and target (100, 80) give start (0,
            // 320) and control (25, 140), since (100 - 0) >> 2 = 25 and 80 - ((80 - 320) >> 2) =
            // 80 + 60 = 140.
            pathStartX = posX + (targetX - posX >> 2);
            pathEndY = targetY - (targetY - posY >> 2);
            // In this state phase holds elapsed milliseconds rather than a layer.
            phase = 0;
            return;

        case 4:
            posX = e[0];
            posY = e[1];
            // phase 1100 gives a large sortKey, so in its bucket the number sorts after tasks with
            // lower layer values and is drawn over them.
            phase = 1100;
            number = e[2];
            targetX = posX;
            targetY = posY;
            GameCanvas.fontSprites[2].measureText(GameCanvas.numberText(number));
            // targetX is kept at least cellSize + 11 from each side of a 240-wide area. For
            // example, text width 40 and sideMargin 4 give cellSize 26, so targetX stays within 37
            // to 203, and posX 10 becomes 37.
            int cellSize = (Sprite.getTextWidth() >> 1) + GameCanvas.sideMargin + 2;
            if(targetX < cellSize + 11)
            {
                targetX = cellSize + 11;
            } else
            if(targetX > 240 - cellSize - 11)
            {
                targetX = 240 - cellSize - 11;
            }
            elapsed = 0;
            return;

        case 5:
            posX = e[0];
            posY = e[1];
            phase = e[2];
            // The line runs from (posX, posY) to (pathStartX, pathEndY), and phase holds its
            // layer.
            pathStartX = e[3];
            pathEndY = e[4];
            extra = e[5];
            extra2 = e[6];
            extraL = e[7];
            return;

        case 100: 
            posX = e[0];
            posY = e[1];
            phase = e[2];
            // Clearing flags makes a reused slot visible, unheld and out of y re-sorting, and both
            // frame events start disarmed.
            flags = 0;
            pendingIndex = -1;
            pendingIndex2 = -1;
            return;
        }
        this.state = -1;
    }

    final void update()
    {
        // flags bit 8, set by holdFrame, stops the view from advancing, though the state logic
        // below still runs.
        if(view != null && (flags & 8) == 0)
        {
            view.update(CanvasBase.frameTime);
        }
        switch(this.state)
        {
        case -1: 
            unlink();
            break;

        case 1:
            // With handle -1 the task has no effect to watch and stays until freed elsewhere.
            if(handle > -1)
            {
                if(!(GameCanvas.isEffectAlive(handle)))
                {
                    free(this);
                    return;
                }
            }
            break;

        case 3:
            // After 1000 ms the flight ends: it spawns an effect with id from
            // CanvasBase.randomInt(2, 5) at the target, in bucket 1, and frees itself.
            phase += CanvasBase.frameTime;
            if(phase > 1000)
            {
                int effect = CanvasBase.randomInt(2, 5);
                spawnEffect(effect, 0, targetX, targetY, 0, 1);
                free(this);
                return;
            }
            // move along the curve from the start through the control point to the target
            int frame = CanvasBase.ease(phase) / 1000;
            CanvasBase.bezier(posX, posY, pathStartX, pathEndY, targetX, targetY, frame);
            posX = CanvasBase.bezierX;
            posY = CanvasBase.bezierY;
            break;

        case 4:
            // The number lives 1500 ms. It stays still for the first 1000, then rises 16 pixels
            // over the last 500. For example, elapsed 1250 gives (250 << 4) / 500 = 8, so targetY
            // = posY - 8.
            elapsed += CanvasBase.frameTime;
            if(elapsed > 1500)
            {
                free(this);
                return;
            }
            if(elapsed > 1000)
            {
                targetY = posY - (elapsed - 1000 << 4) / 500;
            }
            break;

        case 100: 
            if(view == null)
            {
                return;
            }
            // Mode 10 plays once, posts returnCode and frees the task. Mode 20 posts returnCode on
            // each update while the view is on its last frame. Mode 30 posts returnCode once it is
            // done and then zeroes it, so later updates post 0.
            switch(mode)
            {
            case 10:
                syncPending();
                if(view.isDone())
                {
                    GameCanvas.postEvent(returnCode);
                    free(this);
                    return;
                }
                break;

            case 20:
                syncPending();
                if(view.getFrameCount() - 1 == view.getFrame())
                {
                    GameCanvas.postEvent(returnCode);
                    return;
                }
                break;

            case 30:
                syncPending();
                if(view.isDone())
                {
                    GameCanvas.postEvent(returnCode);
                    this.returnCode = 0;
                }
                break;
            }
            break;

        case 101: 
            if(view == null)
            {
                return;
            }
            syncPending();
            // When the current animation reaches its last frame, targetFrame starts as the next
            // animation with direction as its mode, played in reverse when direction is 20.
            if(view.getFrameCount() - 1 == view.getFrame())
            {
                state = 100;
                mode = direction;
                if(mode == 20)
                {
                    view.setAnim(targetFrame, -1);
                } else
                {
                    view.setAnim(targetFrame, 1);
                }
            }
            break;
        }
    }

    private final void syncPending()
    {
        // Each armed event fires once, on the update where the view shows that frame, and is then
        // set back to -1; the second event always posts 0.
        if(pendingIndex == view.getFrame())
        {
            GameCanvas.postEvent(pendingValue);
            pendingValue = 0;
            pendingIndex = -1;
        }
        if(pendingIndex2 == view.getFrame())
        {
            GameCanvas.postEvent(0);
            pendingCount = 0;
            pendingIndex2 = -1;
        }
    }

    public final void render()
    {
        switch(this.state)
        {
        case 1:
            GameCanvas.drawEffect(handle, extra);
            break;

        case 4:
            // During the first second the number blinks: it is hidden while the 256 bit of elapsed
            // is clear (0 to 255 ms, then 512 to 767 ms) and shown otherwise. After 1000 ms it is
            // always drawn.
            if(elapsed <= 1000 && (elapsed & 256) == 0)
            {
                break;
            }
            GameCanvas.fontSprites[2].drawText(CanvasBase.graphics, GameCanvas.numberText(number), targetX, targetY, 3);
            break;

        case 3:
            view.getSprite().setPalette(extra);
            view.setPosition(posX, posY);
            view.draw();
            break;

        case 5:
            CanvasBase.drawLineEffect(posX, posY, pathStartX, pathEndY, extra, extra2, extraL);
            break;

        case 100: 
        case 101: 
            // flags bit 4, set by setEnabled(false), hides the sprite while its updates go on.
            if((this.flags & 4) != 0)
            {
                break;
            }
            view.getSprite().setPalette(extra);
            view.setPosition(posX, posY);
            view.draw();
            break;
        }
    }

    // layer in the high bits, then y, then x
    private final int sortKey()
    {
        // One layer step adds 1 << 20 = 1048576 and one y step adds 1024, so layer outweighs
        // position as long as the coordinate terms stay below those steps.
        return (phase << 20) + (CanvasBase.sortCoord(posY) << 10) + CanvasBase.sortCoord(posX);
    }

    public static final void initPool()
    {
        // Slots 0 to 49 are made up front, and acquire creates later slots when it needs them.
        createPool(0, 50);
    }

    private static final void createPool(int start, int count)
    {
        // Each new slot is free (state -1), unlinked, has no effect handle and has its own
        // AnimPlayer, and any task already in the range is replaced.
        for(int i = start; i < start + count; i++)
        {
            pool[i] = new ScheduledTask();
            pool[i].view = new AnimPlayer();
            pool[i].pendingValue = 0;
            pool[i].pendingCount = 0;
            pool[i].bucket = -1;
            pool[i].next = null;
            pool[i].prev = null;
            pool[i].state = -1;
            pool[i].handle = -1;
        }

    }

    public static final void release(ScheduledTask task)
    {
        free(task);
    }

    public static final void releasePool()
    {
        // free skips null slots and slots that are already free, so unfilled parts of the pool are
        // fine.
        for(int i = 0; i < 300; i++)
        {
            free(pool[i]);
        }

    }

    public static void free(ScheduledTask t)
    {
        // state -1 is the pool's free mark, so freeing twice does nothing the second time.
        if(t == null || t.state == -1)
        {
            return;
        }
        t.state = -1;
        t.unlink();
        if(t.view != null)
        {
            t.view.reset();
        }
        // The effect is stopped and released before the handle is cleared, so a reused slot never
        // carries an old handle.
        if(t.handle >= 0)
        {
            GameCanvas.stopEffect(t.handle);
            GameCanvas.releaseEffect(t.handle);
            t.handle = -1;
        }
    }

    private static ScheduledTask acquire()
    {
        ScheduledTask result = null;
        // Returns the first slot with state -1 and creates slots ten at a time when the scan meets
        // an empty one. For example, with 0 to 49 all busy, reaching slot 50 creates 50 to 59 and
        // returns 50. It returns null when none of the 300 slots is free.
        for(int i = 0; i < 300 && result == null; i++)
        {
            if(pool[i] == null)
            {
                createPool(i, 10);
            }
            ScheduledTask s = pool[i];
            if(s.state == -1)
            {
                result = s;
            }
        }

        return result;
    }

    public static ScheduledTask spawnLine(int startX, int startY, int endX, int endY, int color1, int color2, int type, int layer, int priority)
    {
        ScheduledTask task = acquire();
        // paramBuffer is shared by every spawn, so setup must read it before the next spawn call
        // refills it.
        paramBuffer[0] = startX;
        paramBuffer[1] = startY;
        paramBuffer[2] = layer;
        paramBuffer[3] = endX;
        paramBuffer[4] = endY;
        paramBuffer[5] = color1;
        paramBuffer[6] = color2;
        // extraL is always 32 for lines spawned here.
        paramBuffer[7] = 32;
        task.setup(5, paramBuffer);
        // The link fields are cleared so that insertIntoBucket starts from an unlinked task.
        task.bucket = -1;
        task.next = null;
        task.prev = null;
        insertIntoBucket(task, 4);
        return task;
    }

    public static ScheduledTask spawnNumber(int number, int startX, int startY, int param)
    {
        ScheduledTask task = acquire();
        paramBuffer[0] = startX;
        paramBuffer[1] = startY;
        paramBuffer[2] = number;
        task.setup(4, paramBuffer);
        task.bucket = -1;
        task.next = null;
        task.prev = null;
        // Numbers always go into bucket 1, with layer 1100 set by setup.
        insertIntoBucket(task, 1);
        return task;
    }

    public static ScheduledTask spawnEffect(int effect, int palette, int startX, int startY, int layer, int bucket)
    {
        ScheduledTask task = acquire();
        paramBuffer[0] = startX;
        paramBuffer[1] = startY;
        paramBuffer[2] = layer;
        paramBuffer[3] = effect;
        // The palette is set before setup so that it is in place once the effect exists. Without
        // an effect handle the task is not linked and comes back already free.
        task.extra = palette;
        task.setup(1, paramBuffer);
        if(task.handle >= 0)
        {
            task.bucket = -1;
            task.next = null;
            task.prev = null;
            insertIntoBucket(task, bucket);
        }
        return task;
    }

    public static ScheduledTask spawnPath(Tile tile, int layer, Tile parent)
    {
        ScheduledTask task = acquire();
        paramBuffer[0] = tile.x;
        paramBuffer[1] = tile.y;
        paramBuffer[2] = layer;
        task.setup(2, paramBuffer);
        ScheduledTask temp = GameCanvas.findOverlapping(task);
        task.bucket = -1;
        task.next = null;
        task.prev = null;
        // An overlapping task found by findOverlapping wins unless the tile's recorded layer is
        // above the new layer. In that case the tile takes the new parent and layer, and the old
        // task is freed and replaced.
        if(temp != null && tile.layer <= layer)
        {
            // The returned task is then already free (state -1).
            free(task);
        } else
        {
            tile.parent = parent;
            tile.layer = layer;
            if(temp == null)
            {
                insertIntoBucket(task, 6);
            } else
            {
                free(temp);
                insertIntoBucket(task, 6);
            }
        }
        return task;
    }

    public static ScheduledTask spawnSprite(Sprite view, int extra, int startX, int startY, int anim, int layer, int mode, int priority)
    {
        return spawnSpriteFull(view, extra, startX, startY, anim, layer, mode, priority, 0);
    }

    public static ScheduledTask spawnSpriteFull(Sprite view, int extra, int startX, int startY, int anim, int layer, int mode, int priority, int returnCode)
    {
        ScheduledTask task = acquire();
        paramBuffer[0] = startX;
        paramBuffer[1] = startY;
        paramBuffer[2] = layer;
        task.setup(100, paramBuffer);
        task.extra = extra;
        task.mode = mode;
        task.view.setSprite(view);
        task.view.setPosition(paramBuffer[0], paramBuffer[1]);
        // Mode 20 starts the animation in reverse and any other mode plays it forward.
        if(mode == 20)
        {
            task.view.setAnim(anim, -1);
        } else
        {
            task.view.setAnim(anim, 1);
        }
        task.bucket = -1;
        task.next = null;
        task.prev = null;
        // A negative priority keeps the task out of every bucket, so updateAll and renderBucket
        // never reach it.
        if(priority >= 0)
        {
            insertIntoBucket(task, priority);
        }
        task.returnCode = returnCode;
        return task;
    }

    public static void setReturnCode(ScheduledTask task, int code)
    {
        task.returnCode = code;
    }

    public static final void restart(ScheduledTask scheduledtask, int anim, int mode, int nextAnim, int nextMode)
    {
        if(scheduledtask == null)
        {
            return;
        }
        // Both values are zeroed so that nothing from the previous run is posted.
        scheduledtask.pendingValue = 0;
        scheduledtask.returnCode = 0;
        // The animation plays again from its first frame.
        playAnim(scheduledtask, anim, mode, true);
        advanceView(scheduledtask, anim, 0);
        scheduledtask.mode = mode;
        scheduledtask.targetFrame = nextAnim;
        scheduledtask.direction = nextMode;
        // With a next animation set, the task switches to state 101 to chain into it afterwards.
        // A held frame is also let go.
        if(scheduledtask.targetFrame != -1)
        {
            scheduledtask.state = 101;
        }
        scheduledtask.flags &= ~8;
    }

    public static void attachView(ScheduledTask task, Sprite view, int group, int frame)
    {
        task.view.setSprite(view);
        playAnim(task, group, 10, true);
    }

    public static void startAnim(ScheduledTask task, int anim, int mode)
    {
        playAnim(task, anim, mode, true);
    }

    public static void playAnim(ScheduledTask task, int anim, int mode, boolean restart)
    {
        task.state = 100;
        // Mode 20 means reverse playback.
        task.mode = mode;
        // Asking again for the current animation with restart true first switches the view to anim
        // -1, so the setAnim that follows is a change from another animation.
        if(anim == task.view.getAnim() && restart)
        {
            task.view.setAnim(-1, 1);
        }
        if(mode == 20)
        {
            task.view.setAnim(anim, -1);
        } else
        {
            task.view.setAnim(anim, 1);
        }
    }

    public static void setMode(ScheduledTask task, int mode)
    {
        task.state = 100;
        task.mode = mode;
    }

    public static void setPosition(ScheduledTask task, int x, int y)
    {
        task.posX = x;
        task.posY = y;
    }

    public static int getViewAnim(ScheduledTask task)
    {
        return task.view.getAnim();
    }

    public static Sprite getViewSprite(ScheduledTask task)
    {
        return task.view.getSprite();
    }

    public static int getPosX(ScheduledTask task)
    {
        return task.posX;
    }

    public static int getPosY(ScheduledTask task)
    {
        return task.posY;
    }

    public static void clearNextAnim(ScheduledTask task)
    {
        task.targetFrame = -1;
        task.direction = -1;
    }

    public static void setNextAnim(ScheduledTask task, int nextAnim, int nextMode)
    {
        task.targetFrame = nextAnim;
        task.direction = nextMode;
        task.state = 101;
    }

    public static void setReverseTarget(ScheduledTask task, int targetFrame, int endFrame)
    {
        // Nothing changes when the same target is already set for reverse, so repeated calls do
        // not re-arm the chain.
        if(task.targetFrame != targetFrame || task.direction != 20)
        {
            task.targetFrame = targetFrame;
            task.direction = 20;
            task.state = 101;
        }
    }

    public static void setEnabled(ScheduledTask task, boolean enabled)
    {
        if(task == null)
        {
            return;
        }
        // Only flags bit 4 changes, and it affects drawing in states 100 and 101 alone.
        if(enabled)
        {
            task.flags &= ~4;
        } else
        {
            task.flags |= 4;
        }
    }

    public static final void setFrameEvent(ScheduledTask task, int value, int frame)
    {
        if(task == null)
        {
            return;
        } else
        {
            // The value is cut to 16 bits; for example, 70000 becomes 4464. It is posted once,
            // when the view reaches frame.
            task.pendingValue = (short)value;
            task.pendingIndex = frame;
            return;
        }
    }

    public static void setExtra(ScheduledTask task, int value)
    {
        if(task == null)
        {
            return;
        } else
        {
            task.extra = value;
            return;
        }
    }

    public static void holdFrame(ScheduledTask task)
    {
        if(task == null)
        {
            return;
        } else
        {
            // Bit 8 stops the view from advancing until restart clears it.
            task.flags |= 8;
            return;
        }
    }

    public static void advanceView(ScheduledTask task, int anim, int frame)
    {
        if(task == null)
        {
            return;
        }
        // The direction comes from the task's current mode, then the view jumps straight to frame.
        if(task.mode == 20)
        {
            task.view.setAnim(anim, -1);
        } else
        {
            task.view.setAnim(anim, 1);
        }
        task.view.setFrame(frame);
    }

    /**
     * Heads of the eight lists. spawnNumber uses bucket 1, spawnLine bucket 4 and spawnPath bucket
     * 6, while other spawns take the bucket from their caller.
     */
    static ScheduledTask buckets[] = new ScheduledTask[8];
    /**
     * -1 marks a free slot. The other states are 1 effect, 2 spawnPath, 3 curved flight, 4 number,
     * 5 line, 100 sprite and 101 sprite waiting to chain.
     */
    private int state;
    int posX;
    int posY;
    /**
     * targetFrame and direction hold the next animation and its mode for state 101.
     */
    private int targetFrame;
    private int direction;
    private int mode;
    private int pendingValue;
    private int pendingIndex;
    private int pendingCount;
    private int pendingIndex2;
    private int extra;
    /**
     * phase is the layer used by sortKey in most states, and the elapsed time in state 3.
     */
    private int phase;
    private int elapsed;
    private int pathStartX;
    private int pathEndY;
    private int targetX;
    private int targetY;
    private int number;
    /**
     * Effect handle from GameCanvas, or -1 when the task has none.
     */
    private int handle;
    private ScheduledTask prev;
    ScheduledTask next;
    private int bucket;
    private int returnCode;
    AnimPlayer view;
    private static ScheduledTask pool[] = new ScheduledTask[300];
    private static int paramBuffer[] = new int[8];
    private int extra2;
    private int extraL;
    /**
     * Bit 1 re-sorts the task by y, bit 4 hides it and bit 8 holds its view.
     */
    private int flags;

}
