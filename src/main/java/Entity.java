class Entity {
    // Filled from d.pak entry 0 by RaceTrack.loadSpriteTable: frames as x, y, w, h per entry.
    public static short[][][] frameTable;
    public static byte[][] tileTable;
    public static byte[] offsetsA;
    public static byte[] offsetsB;

    public byte kind;
    public byte frame;
    public byte layer;
    public int xpos;
    public int ypos;
    public short dir;

    public Entity(byte kind, byte frame, byte layer, int xpos, int ypos, short dir) {
        this.kind = kind;
        this.frame = frame;
        this.layer = layer;
        this.xpos = xpos;
        this.ypos = ypos;
        this.dir = dir;
    }
}
