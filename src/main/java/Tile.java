// A grid cell of a path search.
final class Tile
{
    int x;
    int y;
    /**
     * The best cost that reached this cell so far.
     */
    int layer;
    /**
     * The cell it was reached from at that cost.
     */
    Tile parent;
}
