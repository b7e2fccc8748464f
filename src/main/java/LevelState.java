/**
 * LevelState holds the mutable data for one level, with no logic of its own: timing and animation
 * counters, the tile grid and its geometry, camera and bounds, scoring, lives and energy, and the
 * ScheduledTask slots it refers to. The constructor sets defaults: offsetX 0, speedScale 1,
 * durationMs 1000 and timeAccum 0.
 */
final class LevelState
{
    int frameCount;
    int stepIndex;
    int durationMs;
    int timeAccum;
    int offsetX;
    int speedScale;
    int animSpeed;
    int animTime;
    int animFrame;
    int spawnCounter;
    Tile firstTile;
    Tile[] tiles;
    short columns;
    short rows;
    int originX;
    int originY;
    short tileX;
    short tileY;
    boolean paused;
    ScheduledTask[] spriteSlots;
    int headSprite;
    int tailSprite;
    int[] levelData;
    boolean finished;
    int lifetime;
    int bonusTimer;
    int bonusCount;
    int cooldown;
    int cooldownMax;
    int energy;
    int score;
    int lives;
    int tileWidth;
    int tileHeight;
    short viewportW;
    short viewportH;
    int maxX;
    int maxY;
    boolean hasData;
    int cameraX;
    int cameraY;
    int minX;
    int minY;
    boolean loopable;
    ScheduledTask activeTask;
    ScheduledTask previousTask;

    LevelState()
    {
        offsetX = 0;
        speedScale = 1;
        durationMs = 1000;
        timeAccum = 0;
    }
}
