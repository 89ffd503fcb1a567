/*
 * Loads a tile-based race track and draws it with the MIDP lcdui Graphics API. Its state lives in
 * static fields shared with Entity, Vehicle, GameData and GameCanvas. loadSpriteTable reads the
 * shared frame and tile tables from data stream 0. loadTrack reads one level's stream (a header,
 * the tile map, then records that become cars, items and route nodes) and calls buildTileImages to
 * pre-render theme-coloured tile sheets. drawTrackAndCars handles end-of-race checks for the cars,
 * draws the visible 24-pixel tiles and the start line, and collects on-screen checkpoint tiles
 * into corner fields that drawOverlay and drawShadowRects paint afterwards; loadTrack needs
 * loadSpriteTable's Entity.frameTable.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method here is static, so one track is loaded at a time and all callers share
 * its data.
 */
final public class RaceTrack {
    /**
     * Ids are signed bytes from tileBitMap. The checkpoint range 25..33 contains the finish range
     * 28..33, which splits into trigger ids 28..30 and flag ids 31..33, so one id can pass several
     * of these tests.
     */
    public final static boolean isBridgeTile(final byte tilenumber) { return (tilenumber >= 12 && tilenumber <= 24);}
    public final static boolean isCheckpointTile(final byte tilenumber) { return (tilenumber >= 25 && tilenumber <= 33);}
    public final static boolean isFinishTile(final byte tilenumber) { return (tilenumber >= 28 && tilenumber <= 33);}
    public final static boolean isTriggerTile (final byte tilenumber) { return (tilenumber >= 28 && tilenumber <= 30);}
    public final static boolean isFlagTile (final byte tilenumber) { return (tilenumber >= 31 && tilenumber <= 33);}
    /**
     * Tiles are 24 pixels square and tileBitMap is row-major with tilesPerRow ids per row, so
     * loadTrack must have set tilesPerRow. Example with tilesPerRow 10: pixel (50, 30) is column
     * 2, row 1, index 12, and indexToPixelX/indexToPixelY turn 12 back into (48, 24), the tile's
     * top-left corner.
     */
    public final static short tileIndex(final int px, final int py) { return (short) ( (px / 24) + (py / 24) * tilesPerRow);}
    public final static short indexToPixelX(final short index) { return (short) (((index % tilesPerRow) * 24));}
    public final static short indexToPixelY(short index) { return (short) ((index / tilesPerRow) * 24);}

    /**
     * Fills Entity's frame, tile and offset tables from stream 0, adds generated frame entries and
     * sets Vehicle's area constants; loadTrack later reads frameTable entry 11, so this must run
     * first.
     */
    public static final void loadSpriteTable() throws Exception {
        // Stream 0 holds, in order: a byte entry count N, then for each entry a short frame count
        // followed by four shorts per frame, then 24 rows of nine byte pairs, then four pairs for
        // offsetsA and five for offsetsB.
        DataInputStream input = GameData.openDataStream(0);
        // Four slots beyond N are allocated. The generated entries 17..20 below must lie inside
        // the table, so N must be at least 17.
        Entity.frameTable = new short[input.readByte()+4][][];
        for(short i = 0; i < Entity.frameTable.length-4; i++) {
            // The frame count is read as a short but narrowed to a byte before it sizes the array.
            Entity.frameTable[i] = new short[(byte) input.readShort()][];
            for(int j = 0; j < Entity.frameTable[i].length; j++) {
                Entity.frameTable[i][j] = new short[4];
                Entity.frameTable[i][j][0] = input.readShort();
                Entity.frameTable[i][j][1] = input.readShort();
                Entity.frameTable[i][j][2] = input.readShort();
                Entity.frameTable[i][j][3] = input.readShort();
            }
        }
        Entity.tileTable = new byte[24][];
        for(int x = 0; x < 24; x++) {
            Entity.tileTable[x] = new byte[9*2];
            // length >> 1 is 9, one pass per byte pair of the 18-byte row.
            for(int y = 0; y < Entity.tileTable[x].length >> 1; y++) {
                Entity.tileTable[x][0+y*2] = input.readByte();
                Entity.tileTable[x][1+y*2] = input.readByte();
            }
        }
        Entity.offsetsA = new byte[8];
        for(int x = 0; x < Entity.offsetsA.length >> 1; x++) {
            Entity.offsetsA[0+x*2] = input.readByte(); 
            Entity.offsetsA[1+x*2] = input.readByte();           
        }
        Entity.offsetsB = new byte[10];
        for(int x = 0; x < Entity.offsetsB.length >> 1; x++) {
            Entity.offsetsB[0+x*2] = input.readByte(); 
            Entity.offsetsB[1+x*2] = input.readByte();            
        }
        input.close();            
        
        // Built only when no default entity exists yet; later calls keep the existing one.
        if(Vehicle.defaultEntity == null) Vehicle.defaultEntity = new Entity((byte) 6, (byte) 1, (byte) 7, 0, 0, (short) 0);                
                                                
        // four generated single-frame entries (17..20)
        int framecount = 0;
        // framecount runs 0..3, giving entries 17..20 the values (0,0,9,18), (0,0,18,9),
        // (9,0,9,18) and (0,9,18,9). The first two slots take offsets of 0 or 9, and the last two
        // swap between 9 and 18.
        for(int i = 17; i <= 20; i++) {
            Entity.frameTable[i] = new short[1][];
            Entity.frameTable[i][0] = new short[4];
            Entity.frameTable[i][0][0] = (short) (9 * ( (framecount/2 - (framecount/3)) ));
            Entity.frameTable[i][0][1] = (short) (9 * ( (framecount/3) ));
            Entity.frameTable[i][0][2] = (short) (9 * ( framecount%2 + 1 ));
            Entity.frameTable[i][0][3] = (short) (9 * ( (framecount+1)%2 + 1));    
            framecount++;                
        }                
                        
        // The area is the square of three times slot 3 of frame 6 in entry 0, so that entry needs
        // at least seven frames. Example: a slot value of 8 gives 24*24 = 576, then halfArea 288,
        // quarterArea 144 and eighthArea 72.
        Vehicle.cellArea = 3*Entity.frameTable[0][6][3]*(3*Entity.frameTable[0][6][3]);
        Vehicle.halfArea = Vehicle.cellArea >> 1;
        Vehicle.quarterArea = Vehicle.cellArea >> 2;
        Vehicle.eighthArea = Vehicle.quarterArea >> 1;
    }
    
    /**
     * Set true in drawTrackAndCars when a one-target race ends; while true, that method skips the
     * player's end-of-race block.
     */
    public static boolean finished = false;
    public static boolean initialized = false;

    /**
     * trackNumber counts from 1; levelIndex is one less and indexes LEVELTHEME and the frames of
     * frameTable entry 11.
     */
    public static byte trackNumber;
    public static byte theme;
    public static byte levelIndex;
    /**
     * Height of tile sheet 1 in 24-pixel rows. buildTileImages recomputes it, and drawTrackAndCars
     * remaps any frame row at or past it.
     */
    public static byte rowCount   = 4;
    /**
     * With defaultLane 2, roadLanesBase gives lane 1 and speedLevelToLane[2] gives 2; loadTrack
     * assigns both to every car.
     */
    public static byte defaultLane         = 2;
    public static byte[] roadLanesBase     = {0, 0, 1, 2, 2};
    public static byte[] speedLevelToLane  = {4, 3, 2, 1, 0};
    /**
     * Top speed per car record type, indexed by type minus 1 (types 1..6).
     */
    public static final short maxTSpeed[] = { 1000, 1000, 1000, 1000, 1000, 1000};
    /**
     * Indexed by a car's roadLane, so roadLane must stay within 0..2.
     */
    public static byte[] lanes = {76, 86, 96};
    /**
     * loadTrack reads only roadSpeedBase[defaultLane], which is 96: 96 * -456 / 100 truncates to
     * -437, the start y of every car outside one-target races.
     */
    public final static byte[] roadSpeedBase = {104, 100, 96, 92, 88};

    /**
     * Scales the AI finish timer in drawTrackAndCars once it exceeds 4.
     */
    public static byte maxAISpeed              = 3;
    /**
     * One signed byte per tile, row-major, dataSize bytes long; negative ids are skipped when
     * drawing.
     */
    public static byte []   tileBitMap;
    /**
     * Derived from the raw header width divided by 32, before that width is scaled to pixels.
     */
    public static short     tilesPerRow;
    public static short dataSize;
    /**
     * Track size in pixels after loadTrack scales the header values by 24/mindiv.
     */
    public static short trackWidth;
    public static short trackHeight;
    /**
     * Track size divided by the cell size from frameTable entry 11, set at the end of every
     * loadTrack call.
     */
    public static int scaleX;
    public static int scaleY;
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Reset each frame so the start line is drawn at most once per frame.
     */
    public static boolean markerDrawn;
    /**
     * Top-left corners of node 0's two endpoint tiles in track pixels; the start line is drawn
     * between them.
     */
    public static int startX, startY, endX, endY;
    /**
     * Restored to 6 by every loadTrack call and lowered to 1 in oneTargetMode; cars is sized from
     * it.
     */
    public static  byte maxcars         = 6;
    public static boolean oneTargetMode           = false;
    public static byte carsCount;    
    /**
     * carsCount - 1 after loading, -1 when no car record was read.
     */
    public static byte lastCarIndex; 
    public static Vehicle [] cars;

    /**
     * Slot layout of each node array: endpoint 1 (x, y, value) in slots 0..2 and endpoint 2 in
     * slots 3..5, slotCount in all.
     */
    public  static byte  x1Index                                   = 0;
    public  static byte  y1Index                                   = 1;
    public  static byte  v1Index                                   = 2;
    public  static byte  x2Index                                   = 3;
    public  static byte  y2Index                                   = 4;
    public  static byte  v2Index                                   = 5;
    public  static byte slotCount                              = 6;
    public static byte macroTileID                            = 100;
    /**
     * Node ids at or above this go to snodes at index id - 64; lower ids go to nodes at index id.
     */
    public static byte  subTileID                             = 64;
    /**
     * Indexed by node id, up to maxNodes entries, each allocated on the first record for that id.
     */
    public static short nodes[][];
    public static short snodes[][];
    /**
     * Per node, the nine ints returned by angle2points: four corner points and the angle.
     */
    public static int nodeend[][];
    public static int snodeend[][];
    public static byte nodecount; 
    public static byte maxNodes                               = 100;

    /**
     * Entity objects made from item records (types 81..99); itemCount copies its size after
     * loading.
     */
    public static Vector items;
    public static byte itemCount;

    /**
     * Indexed by theme. The -3 of themes 1 and 2 lowers Vehicle.formCounter to 6750 and
     * Vehicle.TIC to 3, against 9000 and 15 for theme 0.
     */
    public static final byte laneXoffset[] = {0, -3, -3};
    /**
     * One theme per track, indexed by levelIndex, hence the 18-track limit in loadTrack. The theme
     * indexes the palettes and laneXoffset and picks the tile ids 16+theme, 10+theme and 13+theme
     * in buildTileImages.
     */
    public static final byte[] LEVELTHEME = {1, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    /**
     * Palettes have six entries indexed by theme, though LEVELTHEME only holds 0..2.
     * buildTileImages reads the light, border and dash palettes, and trackDarkColor takes its
     * value from themeDashPalette.
     */
    public static final int[] themeGreyPalette = new int[] {
        0x00808080,
        0x00808080,
        0x00808080,
        0x00808080,
        0x00808080,
        0x00808080,
    };
    public static final int[] themeDarkPalette = new int[] {
        0x00553311,
        0x00773311,
        0x009999aa,
        0x00aa9977,
        0x00777711,
        0x00000000,
    };
    public static final int[] themeBorderPalette = new int[] {
        0x00000000,
        0x00000000,
        0x00000000,
        0x00000000,
        0x00000000,
        0x00aaaaaa,
    };
    public static final int[] themeLightPalette = new int[] {
        0x00ffffff,
        0x00ffffff,
        0x00ffffff,
        0x00ffffff,
        0x00ffffff,
        0x00ffffff,
    };
    public static final int[] themeDashPalette = new int[] {
        0x00cc0000,
        0x00cc0000,
        0x00cc0000,
        0x00cc0000,
        0x00cc0000,
        0x00cc0000,
    };
    /**
     * Set by buildTileImages from the current theme and used by every tile drawing method here.
     */
    public static int trackLightColor;
    public static int trackDarkColor;
    public static int trackBorderColor;
    public static int checkerBoardColor;
    /**
     * drawBevel reads only indices 0..3: A gives 0,0,1,1 and B gives 0,1,1,2.
     */
    public final static byte trackBevelOffsetsA[] = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7};
    public final static byte trackBevelOffsetsB[] = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7};
    /**
     * Screen-relative corners of the checkpoint tiles found by the latest drawTrackAndCars call;
     * each starts at a large sentinel every frame.
     */
    public static int cleft;
    public static int ctop;
    public static int cright;
    public static int cbottom;        
    /**
     * Copy of the corners used by drawShadowRects; it is refreshed from cleft, cright and cbottom
     * whenever lastrowsaved is false.
     */
    public static int lastcleft;
    public static int lastcright;
    public static int lastcbottom;          
    /**
     * Cleared every frame by drawTrackAndCars. drawLeft and drawRight are set there by finish
     * tiles; the four flags choose which overlay and shadow edges are drawn or trimmed.
     */
    public static boolean drawTop;
    public static boolean drawBottom;
    public static boolean drawLeft;
    public static boolean drawRight;
    public static boolean lastrowsaved;             
    /**
     * Draws a two-colour diagonal band four lines thick, in two halves: from (x, y) towards (x+w,
     * y+h), then on to (x+2w, y+2h). inverse moves the spread of the four lines from x to y, and
     * isCorner swaps which half is light and which is dark.
     */
    public static final void drawBevel(Graphics g, int x, int y, int w, int h, boolean inverse, boolean isCorner) {
            if(isCorner) g.setColor(trackLightColor);
            else g.setColor(trackDarkColor);
            for(int i = 0; i < 4; i++) {
                // Each pass draws one of four parallel lines, shifted by i and by the offset
                // tables. Example: drawBevel(g, 0, 24, 6, -6, false, false) at i = 0 draws (0, 23)
                // to (5, 18).
                if(!inverse && !isCorner) g.drawLine(x+i, y-1, x+w-1+trackBevelOffsetsA[i], y+h+trackBevelOffsetsB[i]);
                if(!inverse && isCorner) g.drawLine(x+i, y, x+w-1+trackBevelOffsetsA[i], y+h-trackBevelOffsetsB[i]-1);
                if(inverse && !isCorner) g.drawLine(x, y+i, x+w-1-trackBevelOffsetsA[i], y+h+trackBevelOffsetsB[i]-1);
                if(inverse && isCorner) g.drawLine(x, y-1-i, x+w-1-trackBevelOffsetsA[i], y+h-trackBevelOffsetsB[i]);
            }
            if(isCorner) g.setColor(trackDarkColor);
            else g.setColor(trackLightColor);
            for(int i = 0; i < 4; i++) {
                // The second half starts where the first ended. In the same example, i = 0 draws
                // from (6, 17) to (11, 12).
                if(!inverse && !isCorner) g.drawLine(x+w+trackBevelOffsetsA[i], y+h+trackBevelOffsetsB[i]-1, x+w*2-1, y+h*2+i);
                if(!inverse && isCorner) g.drawLine(x+w+trackBevelOffsetsA[i], y+h-trackBevelOffsetsB[i], x+w*2-1, y+h*2-1-i);
                if(inverse && !isCorner) g.drawLine(x+w-trackBevelOffsetsA[i], y+h+trackBevelOffsetsB[i], x+w*2-1-i, y+h*2-1);
                if(inverse && isCorner) g.drawLine(x+w-trackBevelOffsetsA[i], y+h-trackBevelOffsetsB[i]-1, x+w*2-1-i, y+h*2);
            }
    }    
    /**
     * Sorts the segment from endpoint 1 to endpoint 2 into four angles. If both coordinates match,
     * the horizontal test wins and 0 is returned. A sloped segment is 45 when x rises from
     * endpoint 1 to 2 and 135 otherwise, whatever y does.
     */
    public final static short angle(short[] n) {
        if(n[y1Index] == n[y2Index]) return 0; // horizontal
        if(n[x1Index] == n[x2Index]) return 90; // vertical
        if(n[x1Index] < n[x2Index]) return 45; 
        return 135; 
    }
    /**
     * Returns four corners of a quad around the segment, plus the angle in index 8. For 0 and 90
     * the ends reach 36 pixels past each endpoint and the sides lie 12 pixels off the segment. For
     * 45 and 135 the corners are offsets of 12 and 24 from the endpoints. Any other angle leaves
     * the eight corner values at 0.
     */
    public final static int[] angle2points(short[] node, short netAngle) {
        int[] points = new int[9];            
        points[8] = netAngle;
        // Example: endpoints (100, 50) and (200, 50) at angle 0 give (64, 62), (64, 38), (236, 38)
        // and (236, 62).
        if(netAngle == 0) {
                points[0] = node[x1Index]-36;
                points[1] = node[y1Index]+12;
                points[2] = node[x1Index]-36;
                points[3] = node[y1Index]-12;
                points[4] = node[x2Index]+36;
                points[5] = node[y2Index]-12;
                points[6] = node[x2Index]+36;
                points[7] = node[y2Index]+12;
        } else if(netAngle == 90) {
                points[0] = node[x1Index]-12;
                points[1] = node[y1Index]-36;
                points[2] = node[x1Index]+12;
                points[3] = node[y1Index]-36;
                points[4] = node[x2Index]+12;
                points[5] = node[y2Index]+36;
                points[6] = node[x2Index]-12;
                points[7] = node[y2Index]+36;
        } else if(netAngle == 45) {
                points[0] = node[x1Index]-24;
                points[1] = node[y1Index]-12;
                points[2] = node[x1Index]-12;
                points[3] = node[y1Index]-24;
                points[4] = node[x2Index]+24;
                points[5] = node[y2Index]+12;
                points[6] = node[x2Index]+12;
                points[7] = node[y2Index]+24;
        } else if(netAngle == 135) {
                points[0] = node[x2Index]-24;
                points[1] = node[y2Index]+12;
                points[2] = node[x1Index]+12;
                points[3] = node[y1Index]-24;
                points[4] = node[x1Index]+24;
                points[5] = node[y1Index]-12;
                points[6] = node[x2Index]-12;
                points[7] = node[y2Index]+24;
        }
        return points;
    }    
    /**
     * Builds the current theme's tile sheets: loads sheet 1 and images 9 and 10, sets GameCanvas
     * character metrics from sprite image 8, then renders the bridge sheet (image 0) and the three
     * wire sheets (images 6, 7 and 8) that drawTrackAndCars reads. levelIndex must be set before
     * the call.
     */
    public static final void buildTileImages() throws IOException {      
       
        theme = LEVELTHEME[levelIndex];        
        trackLightColor = themeLightPalette[theme];
        trackDarkColor = themeDashPalette[theme];
        trackBorderColor = themeBorderPalette[theme];
        checkerBoardColor = 0x00ffffff;
        
        // Sheet 1 is the base for every generated sheet below and is also drawn directly for many
        // tile ids.
        GameData.tileImages[1] = GameData.loadTile(16 + theme);
        
        // rowCount must follow sheet 1's height, since drawTrackAndCars remaps any frame row at or
        // past it.
        rowCount = (byte) (GameData.tileImages[1].getHeight()/24);
        GameData.tileImages[9] = GameData.loadTile(10+theme);
        GameData.tileImages[10] = GameData.loadTile(13+theme);
        GameData.tileImages[0] = null;
        GameData.tileImages[6] = null;
        GameData.tileImages[7] = null;
        GameData.tileImages[8] = null;
        GameData.spriteImages[8] = GameData.loadSprite(1+11);
        
        // The strip holds 13 glyphs side by side. lineHeight adds the fontVSpacing value from
        // before this call, since that field is only recalculated two lines below.
        GameCanvas.charWidth = (byte) (GameData.spriteImages[8].getWidth()/13);
        GameCanvas.charHeight = (byte) (GameData.spriteImages[8].getHeight());    
        GameCanvas.lineHeight = (byte) (GameCanvas.charHeight + GameCanvas.fontVSpacing);
        GameCanvas.fontHSpacing = (byte) (GameCanvas.charWidth/5);
        GameCanvas.fontVSpacing = (byte) (GameCanvas.charHeight/5);          
        
        // precalc altered tiles
        GameData.tileImages[0] = Image.createImage(24*4, 24);
        // Image 0 is a row of four 24-pixel cells; images 6, 7 and 8 are four cells by two rows,
        // one cell for each frame 0..7.
        GameData.tileImages[6] = Image.createImage(24*4, 24*2);
        GameData.tileImages[7] = Image.createImage(24*4, 24*2);
        GameData.tileImages[8] = Image.createImage(24*4, 24*2);
        Graphics gbridge = GameData.tileImages[0].getGraphics();
        Graphics gwirewall = GameData.tileImages[6].getGraphics();
        Graphics gwiremask = GameData.tileImages[7].getGraphics();
        Graphics gwireimage = GameData.tileImages[8].getGraphics();
                                
        // Each bridge cell starts as a copy of sheet 1's second tile (column 1, row 0): the sheet
        // is drawn 24 pixels to the left under a one-cell clip.
        for(int i = 0; i < 4; i++) {
            final int wx = i*24;
            gbridge.setClip(wx, 0, 24, 24);            
            gbridge.drawImage(GameData.tileImages[1], wx-24, 0, Graphics.LEFT|Graphics.TOP);            
        }
        
        gwiremask.setClip(0, 0, 24*4, 24*2);            
        gwireimage.setClip(0, 0, 24*4, 24*2);            
        
        for(int i = 0; i < 8; i++) {                        
            final int x, y;
            // The wire image sheet uses sheet 1's second tile as the base for cells 0..3 and its
            // first tile for cells 4..7.
            if(i < 4) { x = i*24; y = 0;
                gwireimage.setClip(x, 0, 24, 24);
                gwireimage.drawImage(GameData.tileImages[1], x-24, 0, Graphics.LEFT|Graphics.TOP);
            } else { 
                x = (i-4)*24; y = 24;
                gwireimage.setClip(x, 24, 24, 24);
                gwireimage.drawImage(GameData.tileImages[1], x, 24, Graphics.LEFT|Graphics.TOP);
            }
            // The wall and mask clips go back to the whole cell on every pass, so a narrower clip
            // set inside a case does not carry into the next cell. Wall cells start from sheet 1's
            // second tile, mask cells from its first.
            gwirewall.setClip(x, y, 24, 24);
            gwiremask.setClip(x, y, 24, 24);
            gwirewall.drawImage(GameData.tileImages[1], x-24, y, Graphics.LEFT|Graphics.TOP);
            gwiremask.drawImage(GameData.tileImages[1], x, y, Graphics.LEFT|Graphics.TOP);
            // Each frame lays a half or a quarter of image 9 over the wall and mask cells, and
            // part of image 10 over the image cell. The offsets and clips decide which side of the
            // cell is covered. The cases are out of order, but each i from 0 to 7 has one.
            switch(i) {
                case 0:
                    gwirewall.drawImage(GameData.tileImages[9], x, y+12, Graphics.LEFT|Graphics.TOP);
                    gwiremask.setClip(x, y, 24, 12); 
                    gwiremask.drawImage(GameData.tileImages[9], x, y, Graphics.LEFT|Graphics.TOP);
                    gwireimage.setClip(x, y, 24, 24); 
                    gwireimage.drawImage(GameData.tileImages[10], x+12, y+12, Graphics.LEFT|Graphics.TOP);
                break;
                case 2:
                    gwirewall.setClip(x, y, 24, 12);
                    gwirewall.drawImage(GameData.tileImages[9], x, y-12, Graphics.LEFT|Graphics.TOP);
                    gwiremask.setClip(x, y+12, 24, 12); 
                    gwiremask.drawImage(GameData.tileImages[9], x, y, Graphics.LEFT|Graphics.TOP);
                    
                    gwireimage.setClip(x, y, 24, 24); 
                    gwireimage.drawImage(GameData.tileImages[10], x+12, y-12, Graphics.LEFT|Graphics.TOP);                                        
                break;
                case 4:
                    gwirewall.setClip(x+12, y, 12, 24);
                    gwirewall.drawImage(GameData.tileImages[9], x-12, y, Graphics.LEFT|Graphics.TOP);
                    gwiremask.setClip(x, y, 12, 24);
                    gwiremask.drawImage(GameData.tileImages[9], x-24, y, Graphics.LEFT|Graphics.TOP);
                    
                    gwireimage.setClip(x, y, 12, 12); 
                    gwireimage.drawImage(GameData.tileImages[10], x, y, Graphics.LEFT|Graphics.TOP);                    
                break;
                case 6:
                    gwirewall.drawImage(GameData.tileImages[9], x+12, y-24, Graphics.LEFT|Graphics.TOP);
                    gwiremask.setClip(x, y, 12, 24);
                    gwiremask.drawImage(GameData.tileImages[9], x, y-24, Graphics.LEFT|Graphics.TOP);
                    
                    gwireimage.setClip(x, y+12, 12, 12); 
                    gwireimage.drawImage(GameData.tileImages[10], x, y, Graphics.LEFT|Graphics.TOP);
                break;
                case 1:
                    gwirewall.drawImage(GameData.tileImages[9], x-24, y-36, Graphics.LEFT|Graphics.TOP);
                    gwiremask.setClip(x, y+12, 24, 12);
                    gwiremask.drawImage(GameData.tileImages[9], x-24, y-24, Graphics.LEFT|Graphics.TOP);
                    gwireimage.setClip(x, y, 24, 24); 
                    gwireimage.drawImage(GameData.tileImages[10], x-12, y-12, Graphics.LEFT|Graphics.TOP);
                break;
                case 7:
                    gwirewall.drawImage(GameData.tileImages[9], x-36, y, Graphics.LEFT|Graphics.TOP);
                    gwiremask.setClip(x+12, y, 12, 24);
                    gwiremask.drawImage(GameData.tileImages[9], x-24, y, Graphics.LEFT|Graphics.TOP);
                    gwireimage.setClip(x+12, y, 12, 12); 
                    gwireimage.drawImage(GameData.tileImages[10], x, y, Graphics.LEFT|Graphics.TOP); 
                break;                
                case 3:
                    gwirewall.setClip(x, y+12, 24, 12);
                    gwirewall.drawImage(GameData.tileImages[9], x-24, y-12, Graphics.LEFT|Graphics.TOP);
                    gwiremask.setClip(x, y, 24, 12);
                    gwiremask.drawImage(GameData.tileImages[9], x-24, y-24, Graphics.LEFT|Graphics.TOP);
                    gwireimage.setClip(x, y, 24, 24);
                    gwireimage.drawImage(GameData.tileImages[10], x-12, y+12, Graphics.LEFT|Graphics.TOP);
                break;
                case 5:
                    gwirewall.setClip(x, y, 12, 24);
                    gwirewall.drawImage(GameData.tileImages[9], x-12, y-24, Graphics.LEFT|Graphics.TOP);
                    gwiremask.setClip(x+12, y, 12, 24);
                    gwiremask.drawImage(GameData.tileImages[9], x, y-24, Graphics.LEFT|Graphics.TOP);
                    gwireimage.setClip(x+12, y+12, 12, 12);
                    gwireimage.drawImage(GameData.tileImages[10], x, y, Graphics.LEFT|Graphics.TOP);
                break;
            }
        }                
        // These loops redraw sheet 1 through clips one pixel high, one row per pass. A diagonal
        // triangle of each bridge cell then shows sheet 1's first tile over the base: lower-right
        // in cell 0, upper-left in cell 1, upper-right in cell 2 and lower-left in cell 3.
        gbridge.setClip(0, 0, 24*4, 24);
        for(int i = 1; i < 24; i++) { gbridge.setClip(i, (24-i), 23, 1); gbridge.drawImage(GameData.tileImages[1], 0, 0, Graphics.LEFT|Graphics.TOP); }
        for(int i = 1; i < 24; i++) { gbridge.setClip(24, i-1, 24-i, 1); gbridge.drawImage(GameData.tileImages[1], 24, 0, Graphics.LEFT|Graphics.TOP); }
        for(int i = 1; i < 24; i++) { gbridge.setClip(i+48, i-1, 23, 1); gbridge.drawImage(GameData.tileImages[1], 48, 0, Graphics.LEFT|Graphics.TOP); }
        for(int i = 1; i < 24; i++) { gbridge.setClip(72, i, i, 1); gbridge.drawImage(GameData.tileImages[1], 72, 0, Graphics.LEFT|Graphics.TOP); }
                    
        gbridge.setClip(0, 0, 24*4, 24);
        
        // Bevels follow those diagonals, two calls per cell 12 pixels apart. Cells 0 and 1 use
        // negative h (rising lines), cells 2 and 3 positive h, and the corner colouring is used in
        // cells 1 and 2.
        drawBevel(gbridge, 0, 24, 6, -6, false, false);
        drawBevel(gbridge, 12, 12, 6, -6, false, false);
        drawBevel(gbridge, 24, 24, 6, -6, true, true);
        drawBevel(gbridge, 36, 12, 6, -6, true, true);

        drawBevel(gbridge, 48, 0, 6, 6, false, true);
        drawBevel(gbridge, 60, 12, 6, 6, false, true);
        drawBevel(gbridge, 72, 0, 6, 6, true, false);
        drawBevel(gbridge, 84, 12, 6, 6, true, false);        
    }  
    /**
     * Loads track levelid, counted from 1, from data stream 1+levelIndex, rebuilds tile images,
     * then creates cars, items and route nodes from the record list. Any exception inside the try
     * is swallowed and the result stays false.
     */
    public static final boolean loadTrack (byte levelid, GameCanvas hostCanvas) {
        // A previous load in oneTargetMode leaves maxcars at 1, and cars is sized from it, so it
        // is restored first.
        maxcars = 6;
        GameCanvas.loadProgress = 0;
        // serviceRepaints blocks until the queued repaint is done, so the progress screen shows
        // before the blocking reads begin.
        hostCanvas.repaint();
        hostCanvas.serviceRepaints();
        trackNumber = levelid;
        levelIndex = (byte) (trackNumber-1);
        boolean loaded = false;
                
        // Only tracks 1..18 exist, matching the 18 LEVELTHEME entries. This return comes before
        // the try, so the steps after the catch are skipped too.
        if(trackNumber > 18) return false;        
        try {
            
            // Level streams start at id 1; stream 0 holds the sprite table.
            DataInputStream input = GameData.openDataStream(1+levelIndex);
            dataSize = input.readShort();            
            trackWidth = input.readShort();
            trackHeight = input.readShort();
            // Example: a raw width of 320 with mindiv 32 gives tilesPerRow 10 and a trackWidth of
            // 320*24/32 = 240 pixels, ten 24-pixel tiles.
            tilesPerRow = (short) (trackWidth/32);
            byte mindiv = input.readByte();
            // This header byte is read only to skip it.
            input.readByte();
            trackWidth = (short) (trackWidth*24/mindiv);
            trackHeight = (short) (trackHeight*24/mindiv);
           
            tileBitMap = new byte[dataSize];
            
            int readSize = 0;
            int pointer = 0;
            // read may return fewer bytes than asked, so the loop keeps filling from pointer until
            // dataSize bytes have arrived or the stream ends (-1). In that case the tail of
            // tileBitMap stays zero.
            do { 
                int remain = dataSize - pointer;
                readSize = input.read(tileBitMap, pointer, remain);
                pointer += readSize;
            } while((readSize != -1) && (pointer < dataSize));  
            
            // Runs after the map and before the records, since the player car record loads more
            // images into GameData.
            buildTileImages();
            GameCanvas.loadProgress = 40;
            hostCanvas.repaint();
            hostCanvas.serviceRepaints();
            
            // The items Vector is reused and emptied, while cars and both node tables are replaced
            // with new arrays.
            if (items == null) items = new Vector();
              else items.removeAllElements();
              itemCount = 0; 
            carsCount = 0;
            cars = new Vehicle[maxcars];
            nodes = new short[maxNodes][];
            snodes = new short[maxNodes][]; 
            nodecount = 0;
            GameCanvas.loadProgress = 39;
            hostCanvas.repaint();
            hostCanvas.serviceRepaints();
            // Each record starts with a type byte and a tile column and row, turned into that
            // tile's pixel corner. Car records (types 1..6) and node records (21..29) carry extra
            // bytes; other types carry none.
            final short spritecount = input.readShort();
                    final short ccX = 12;
                    final short ccY = 12;
            for(short i = 0; i < spritecount; i++) {
                System.out.print(("spritecount\t\t\t\t\t\t" + spritecount));
                // Progress climbs from 40 towards 90. Example: with 10 records, record 5 sets 65.
                GameCanvas.loadProgress = 40 + i*50/spritecount; 
                byte type = input.readByte(); 
                short x = (short) (input.readByte()*24); 
                short y = (short) (input.readByte()*24);               
                // Types 1..6 are cars. Type minus 1 is both the car id and the index into
                // maxTSpeed, and ccX and ccY place the car at the tile's centre.
                if( (type-1) >= 0 && (type-1) <= 5) {
                    System.out.print(" carscount\t\t\t\t\t\t\t\t\t " + carsCount);
                    short dir = input.readShort(); 
                    byte dmg = input.readByte();
                    Vehicle car = new Vehicle(hostCanvas, (byte) (type-1), (byte) 0, (byte) (type-1), x+ccX, y+ccY, maxTSpeed[type-1], dir); 
                    // Cars are stored in record order, so the stream may hold at most maxcars car
                    // records.
                    cars[carsCount] = car;
                    carsCount++;
                    car.damage = dmg;                                        
                    // With the default tables both branches give roadLanes {1, 2}.
                    if(carsCount-1 == GameCanvas.playerId) {
                        car.roadLanes[0] = roadLanesBase[defaultLane];
                        car.roadLanes[1] = speedLevelToLane[2];
                    } else {
                        car.roadLanes[0] = roadLanesBase[defaultLane];
                        car.roadLanes[1] = speedLevelToLane[2];                                                  
                    }
                    
                    if(carsCount-1 == GameCanvas.playerId)  car.roadLane = GameCanvas.playerLane;  
                    else GameCanvas.setRoadLane(car);
                    

                    // In one-target races y depends on the lane. Example with lanes[0] = 76: the
                    // player gets (76 + 4) * -456 / 100 = -364 and other cars 76 * -456 / 100 =
                    // -346.
                    if(!GameCanvas.oneTargetRace) car.y = (short) (roadSpeedBase[defaultLane] * -456 / 100);
                    else {
                        if(carsCount-1 == GameCanvas.playerId) car.y = (short) ((lanes[car.roadLane] + 2*speedLevelToLane[defaultLane]) * -456 / 100);
                        else  car.y = (short) ((lanes[car.roadLane] + 2*speedLevelToLane[4]) * -456 / 100);
                    }
                    // In a one-target race the player is the car whose id equals playerId;
                    // otherwise it is the type 1 car. Its images are loaded here.
                    if( ( (type-1) == GameCanvas.playerId && GameCanvas.oneTargetRace ) || ( (type-1) == 0 && !GameCanvas.oneTargetRace ) ) {
                        GameCanvas.playerCar = car;
                        GameData.spriteImages[10] = GameData.loadTile(0+GameCanvas.playerId);
                        GameData.spriteImages[9] = GameData.loadSprite(15+GameCanvas.playerId);
                    }
                    car.lapY = car.y;
                    car.Y2 = (short) (car.y - 120);
                    car.turn = 0;
                    car.oldturn = car.y;
                    car.node = 0;
                    car.oldNode = car.node;
                    // kind keeps the raw record type (1..6), unlike the id given to the
                    // constructor, which is type minus 1.
                    car.kind = type;
                    car.lap = 0;
                    // These statics are rewritten for each car record with the same theme-based
                    // values, as worked out at laneXoffset.
                    Vehicle.formCounter = (short) (9000 + laneXoffset[theme]*750);
                    Vehicle.TIC = (byte) (15 + laneXoffset[theme]*4);
                    Vehicle.setState(car, (byte) 1);
                }
                else if(type > 80 && type < 100) {
                    // Type 81 gives kind 13 and frame 12, type 99 gives kind 31 and frame 30.
                    // Items keep the tile's top-left corner, not its centre.
                    byte kind = (byte) (13 + (type-81));
                    byte frame = (byte) (kind - 13 + 12);
                    Entity item = new Entity(kind, frame, (byte) 7, x, y, (short) 0);                        
                    items.addElement(item);                        
                } else if(type > 20 && type < 30) {
                    // The node's value goes to slot v1 or v2. The position saved is the centre of
                    // the record's tile.
                    final short nodeId = input.readByte(); 
                    final short nodeValue = input.readByte();
                    final short centerX = (short) (x+12);
                    final short centerY = (short) (y+12);                    
                    // nodecount goes up only for ids below subTileID, once per id, when its slot
                    // array is first allocated.
                    if(nodeId >= subTileID) {
                        if(snodes[nodeId-subTileID] == null) snodes[nodeId-subTileID] = new short[slotCount];
                    } else {
                        if(nodes[nodeId] == null) { nodecount++; nodes[nodeId] = new short[slotCount]; }
                    }
                    
                    // Types 21, 23, 26 and 27 fill endpoint 1; types 22, 24, 25 and 28 fill
                    // endpoint 2; type 29 only allocates. For node 0 the tile's top-left corner is
                    // also kept in startX/startY or endX/endY.
                    if(type == 21 || type == 23 || type == 27 || type == 26) {
                        if(nodeId  >= subTileID) {
                            snodes[nodeId-subTileID][x1Index] = centerX;
                            snodes[nodeId-subTileID][y1Index] = centerY;
                            snodes[nodeId-subTileID][v1Index] = nodeValue;
                        } else {
                            nodes[nodeId][x1Index] = centerX;
                            nodes[nodeId][y1Index] = centerY;
                            nodes[nodeId][v1Index] = nodeValue;
                        }
                        if(nodeId  == 0) {
                            startX = x;
                            startY = y;
                        }
                    }                    
                    if(type == 22 || type == 24 || type == 25 || type == 28) {
                        if(nodeId  >= subTileID) {
                            snodes[nodeId-subTileID][x2Index] = centerX;
                            snodes[nodeId-subTileID][y2Index] = centerY;
                            snodes[nodeId-subTileID][v2Index] = nodeValue;
                        } else {
                            nodes[nodeId][x2Index] = centerX;
                            nodes[nodeId][y2Index] = centerY;
                            nodes[nodeId][v2Index] = nodeValue;
                        }
                        if(nodeId  == 0) {
                            endX = x;
                            endY = y;
                        }
                    }
                }                
            }
            // nodecount counts distinct ids, and this loop reads nodes[0..nodecount-1], so ids
            // must run from 0 with no gaps. snodeend has the same length, so a sub-node whose
            // index is nodecount or more gets no entry.
            nodeend = new int[nodecount][];
            snodeend = new int[nodecount][];
            for(byte n = 0; n < nodecount; n++) { nodeend[n] = angle2points(nodes[n], angle(nodes[n])); if(snodes[n] != null) snodeend[n] = angle2points(snodes[n], angle(snodes[n])); }                        
            itemCount =(byte) items.size();
            input.close();
            // The grid reorder reads cars[0..5], so outside oneTargetMode the track must define
            // all six cars.
            if(! oneTargetMode ) {
                // Start data is copied out first, because writing it back in place would overwrite
                // values not yet moved.
                int [] xpositions = new int[6];
                int [] ypositions = new int[6];
                byte[] nodeIds = new byte[6];
                byte[] oldNodes = new byte[6];
                short[] dist = new short[6];
                for (int i=0; i<6 ;i++) {
                    xpositions[i] = cars[i].xpos;
                    ypositions[i] = cars[i].ypos;
                    nodeIds[i] = cars[i].node;
                    oldNodes[i] = cars[i].oldNode;
                    dist[i] = cars[i].dist;
                }
                // reorder the starting grid by slot
                for (int i=0; i<6 ;i++) {
                    // The car at index slots[i][1] takes the start data of car i in record order,
                    // and gridOffset falls from 18 for slot 0 to 3 for slot 5.
                    byte carIndex = GameCanvas.slots[i][1];
                    cars[carIndex].xpos = xpositions[i];
                    cars[carIndex].ypos = ypositions[i];
                    cars[carIndex].dist = dist[i];
                    cars[carIndex].node = nodeIds[i];
                    cars[carIndex].oldNode = oldNodes[i];
                    cars[carIndex].gridOffset = (short) ( (6-i)*3 );          
                }
            }   
            // initCar runs after the reorder, so it sees each car's final grid position.
            for (byte i=0; i<carsCount ;i++) Vehicle.initCar(cars[i]);
            // playerCar here is the car chosen during record parsing.
            Vehicle.maxDist = GameCanvas.playerCar.dist;
            GameCanvas.loadProgress = 100;
            hostCanvas.repaint();
            hostCanvas.serviceRepaints();
            // The carId search can replace the player chosen while parsing; the first match wins.
            for (byte i=0; i<carsCount ;i++)
            {
                if (cars[i].carId == GameCanvas.playerId) { GameCanvas.playerCar = cars[i]; GameCanvas.playerIndex = i; break; }       
            }
            // oneTargetMode keeps only cars[0] and makes it the player, whatever its record type.
            if(oneTargetMode)
            {
                maxcars = 1;
                carsCount = 1;
                GameCanvas.playerCar = cars[0];
                cars[0].carId = GameCanvas.playerId;
                GameCanvas.playerIndex = 0; 
            }
            if(GameCanvas.oneTargetRace) GameCanvas.startRace();
            loaded = true;
        } catch(Exception e) {}
        // This code runs whether or not the try completed. With no cars, lastCarIndex is -1 and
        // the reset loop does nothing.
        lastCarIndex = (byte) (carsCount-1);
        for(byte i = 0; i < carsCount; i++) Vehicle.resetCar(cars[i]);
        // The cell size is frame levelIndex of frameTable entry 11, so that entry needs at least
        // 18 frames. Example: trackWidth 240 and cellWidth 4 give scaleX 60.
        cellWidth = Entity.frameTable[11][levelIndex][2];
        cellHeight = Entity.frameTable[11][levelIndex][3];
        scaleX = trackWidth / cellWidth;
        scaleY = trackHeight / cellHeight;
        return loaded;
    }
    /**
     * Checks the cars for end-of-race states, then draws each visible tile and records the
     * checkpoint area for drawOverlay. Tile positions become screen coordinates by subtracting
     * GameCanvas.screenX and screenY.
     */
    public static final void drawTrackAndCars(Graphics g) 
    {
        for(byte i = 0; i < carsCount; i++) { final Vehicle car = cars[i];
            // The player's block runs only while finished is false, and it only acts in a
            // one-target race.
            if( car == GameCanvas.playerCar && car.active && !finished) { 
                if(GameCanvas.oneTargetRace) {                    
                    GameCanvas.fuelLevel = car.fuel;
                    // While the car still has fuel and the game is not paused, the race ends here:
                    // fuel is refilled, menu, HUD and music state move on, and finished keeps this
                    // branch from running again.
                    if(car.fuel > 0 &&  ! GameCanvas.paused ) {
                        car.fuel = car.maxFuel;
                        GameCanvas.menuState = GameCanvas.nextState;
                        GameCanvas.hudPaused = GameCanvas.hudPauseBackup;
                        finished = true;
                        GameCanvas.musicPending = GameCanvas.musicState;
                        GameCanvas.selectedIndex = 11;
                    }                   
                    if(GameCanvas.practiceMode)  GameCanvas.infoState = 0; 
                    else GameCanvas.infoState = 1;                    
                    // In a one-target race the player car is hidden on every pass through this
                    // branch, whatever the fuel check decided.
                    GameCanvas.playerCar.visible = false;
                }
            } else if( car.active && car != GameCanvas.playerCar && car.node == (nodecount - 1) ) {                
                // The arithmetic is done in long. Example with elapsedTime 300: the default
                // maxAISpeed 3 gives 4*300/3 = 400, and maxAISpeed 6 gives 4*300*3/3 = 1200.
                if(maxAISpeed > 4) car.timer = (4L*GameCanvas.elapsedTime*(maxAISpeed/2))/3L;
                else car.timer = (4L*GameCanvas.elapsedTime)/3L;
                Vehicle.setState(car, (byte) 2);
                car.fuel = car.maxFuel;
                car.visible = false;
            }
        }        
        // The corners start at sentinels so the first checkpoint tile found replaces them, and the
        // flags are cleared so the later overlay and shadow calls see only this frame's tiles.
        markerDrawn = false; 
        
        cleft = 999999999; 
        ctop = 999999999;
        cright = -999999999;
        cbottom = -999999999;
        lastcleft = 999999999;
        lastcright = -999999999;
        lastcbottom = -999999999;          
        drawTop = false;
        drawBottom = false;
        drawLeft = false;
        drawRight = false;
        lastrowsaved = false;
        
        // The scan starts at the top-left corner of the tile holding the screen's top-left pixel.
        // Example with tilesPerRow 10 and screen (50, 30): index 12, so ox1 48, oy1 24 and jx 2,
        // and the first tile sits 2 pixels left of the screen and 6 above it.
        final short ox1 = indexToPixelX(tileIndex(GameCanvas.screenX, GameCanvas.screenY));
        final short oy1 = indexToPixelY(tileIndex(GameCanvas.screenX, GameCanvas.screenY));                 
        final int jx = ox1/24;
        
        // tx starts at the first visible tile of each row and moves with ix, so each column step
        // reads the next byte of tileBitMap.
        for(short iy = oy1, jy = (short) (iy/24); iy < GameCanvas.screenBottom; iy += 24, jy++) {
            for(short ix = ox1, tx = (short) (jx + jy*tilesPerRow); ix < GameCanvas.screenRight; ix += 24, tx++) 
            {                
                // Negative ids draw nothing and skip the start-line check.
                byte tileid = tileBitMap[tx];
                if(tileid >= 0) {
                    // pick the source image and the frame inside it
                    int img = 1;
                    int frame = tileid;
                    // Sheets hold four frames per row. Ids 16..37 and 62..69 use image 0 (62
                    // becomes frame 46). Ids 38..45, 46..53 and 54..61 use images 6, 7 and 8 as
                    // frames 0..7. Any other id uses image 1 with the id as frame.
                    if( (tileid >= 16 && tileid <= 37) || (tileid >= 62 && tileid <= 69) ) {
                        img = 0; frame -= 16;
                    } else if(tileid >= 38 && tileid <= 45) {
                        img = 6; frame -= 38;
                    } else if(tileid >= 46 && tileid <= 53) {
                        img = 7; frame -= 46;
                    } else if(tileid >= 54 && tileid <= 61) {
                        img = 8; frame -= 54;
                    }
                    // Example: id 41 is image 6 frame 3, row 0, column 3; id 10 is image 1 frame
                    // 10, row 2, column 2.
                    byte row = (byte) (frame >> 2);
                    byte column = (byte) (frame - (row << 2));
                    
                    // A row at or past rowCount falls back to row 0, swapping columns 0/1 with
                    // 2/3. With rowCount 3, id 13 (row 3, column 1) draws row 0, column 3.
                    if(row >= rowCount) {
                        row = 0;
                        if(column >= 2) column -= 2;
                        else column += 2;
                    }
                    final short rx = (short) (ix-GameCanvas.screenX);
                    final short ry = (short) (iy-GameCanvas.screenY);
                      
                    short crx = rx;
                    short cry = ry;
                    short cw = 24;
                    short ch = 24;
                    // This branch runs only for ids mapped to image 0 at frame 4 or higher, i.e.
                    // 20..37 and 62..69, and id 24 draws nothing here. All other ids are blitted
                    // from their sheet in the else branch.
                    if(img == 0 && frame >= 4) {
                        if(tileid != 24) {
                            switch(tileid) {
                            // Ids 20..23 draw sheet 1's first tile with a dashed edge of 6-pixel
                            // light and dark segments: 2 pixels wide on the left, 3 on the right
                            // (from 22 pixels in), 2 on top or 3 on the bottom.
                            case 20:
                                g.setClip(rx, ry, 24, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setColor(trackLightColor);
                                g.fillRect(rx, ry, 2, 6);
                                g.fillRect(rx, ry+12, 2, 6);
                                g.setColor(trackDarkColor);
                                g.fillRect(rx, ry+6, 2, 6);
                                g.fillRect(rx, ry+18, 2, 6);
                                break;
                            case 21:
                                g.setClip(rx, ry, 24, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setColor(trackDarkColor);
                                g.fillRect(rx+24-3+1, ry, 3, 6);
                                g.fillRect(rx+24-3+1, ry+12, 3, 6);
                                g.setColor(trackLightColor);
                                g.fillRect(rx+24-3+1, ry+6, 3, 6);
                                g.fillRect(rx+24-3+1, ry+18, 3, 6);
                                break;
                            case 22:
                                g.setClip(rx, ry, 24, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setColor(trackDarkColor);
                                g.fillRect(rx, ry, 6, 2);
                                g.fillRect(rx+12, ry, 6, 2);
                                g.setColor(trackLightColor);
                                g.fillRect(rx+6, ry, 6, 2);
                                g.fillRect(rx+18, ry, 6, 2);
                                break;
                            case 23:
                                g.setClip(rx, ry, 24, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setColor(trackLightColor);
                                g.fillRect(rx, ry+24-3+1, 6, 3);
                                g.fillRect(rx+12, ry+24-3+1, 6, 3);
                                g.setColor(trackDarkColor);
                                g.fillRect(rx+6, ry+24-3+1, 6, 3);
                                g.fillRect(rx+18, ry+24-3+1, 6, 3);
                                break;
                            // These ids only extend the recorded area; drawOverlay paints them.
                            // Each corner pair is copied from one tile, not kept as separate
                            // extremes. Example with tiles at (0,0), (24,0) and (0,24): cleft/ctop
                            // end at (0,0) and cright/cbottom at (0,24).
                            case 25: case 26: case 27: case 28: case 29: case 30: case 31: case 32: case 33:
                                if(cleft > rx || ctop > ry) { cleft = rx; ctop = ry; }
                                if(cright < rx || cbottom < ry) { cright = rx; cbottom = ry; }
                                break;
                            // Ids 34..37 split the tile into halves, one showing sheet 1's second
                            // tile (drawn at rx - 24) and the other its first. The clip is then
                            // reset so the 2-pixel dashed seam can straddle the middle line.
                            case 34:
                                g.setClip(rx, ry, 12, 24);
                                g.drawImage(GameData.tileImages[1], rx-24, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(rx+12, ry, 12, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight);
                                g.setColor(trackLightColor);
                                g.fillRect(rx+12-1, ry, 2, 6);
                                g.fillRect(rx+12-1, ry+12, 2, 6);
                                g.setColor(trackDarkColor);
                                g.fillRect(rx+12-1, ry+6, 2, 6);
                                g.fillRect(rx+12-1, ry+18, 2, 6);
                                break;
                            case 35:
                                g.setClip(rx, ry, 12, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(rx+12, ry, 12, 24);
                                g.drawImage(GameData.tileImages[1], rx-24, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight);
                                g.setColor(trackDarkColor);
                                g.fillRect(rx+12-1+1, ry, 2, 6);
                                g.fillRect(rx+12-1+1, ry+12, 2, 6);
                                g.setColor(trackLightColor);
                                g.fillRect(rx+12-1+1, ry+6, 2, 6);
                                g.fillRect(rx+12-1+1, ry+18, 2, 6);
                                break;
                            case 36:
                                g.setClip(rx, ry+12, 24, 12);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(rx, ry, 24, 12);
                                g.drawImage(GameData.tileImages[1], rx-24, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight);
                                g.setColor(trackDarkColor);
                                g.fillRect(rx, ry+12-1, 6, 2);
                                g.fillRect(rx+12, ry+12-1, 6, 2);
                                g.setColor(trackLightColor);
                                g.fillRect(rx+6, ry+12-1, 6, 2);
                                g.fillRect(rx+18, ry+12-1, 6, 2);
                                break;
                            case 37:
                                g.setClip(rx, ry, 24, 12);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(rx, ry+12, 24, 12);
                                g.drawImage(GameData.tileImages[1], rx-24, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight);
                                g.setColor(trackLightColor);
                                g.fillRect(rx, ry+12-1+1, 6, 2);
                                g.fillRect(rx+12, ry+12-1+1, 6, 2);
                                g.setColor(trackDarkColor);
                                g.fillRect(rx+6, ry+12-1+1, 6, 2);
                                g.fillRect(rx+18, ry+12-1+1, 6, 2);
                                break;
                            // Ids 62..65 match 20..23 but with a solid light edge.
                            case 62:
                                g.setClip(rx, ry, 24, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setColor(trackLightColor);
                                g.fillRect(rx, ry, 2, 24);
                                break;
                            case 63:
                                g.setClip(rx, ry, 24, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setColor(trackLightColor);
                                g.fillRect(rx+24-3+1, ry, 3, 24);
                                break;
                            case 64:
                                g.setClip(rx, ry, 24, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setColor(trackLightColor);
                                g.fillRect(rx, ry, 24, 2);
                                break;
                            case 65:
                                g.setClip(rx, ry, 24, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setColor(trackLightColor);
                                g.fillRect(rx, ry+24-3+1, 24, 3);
                                break;
                            // Ids 66..69 match 34..37 but with a solid light seam.
                            case 66:
                                g.setClip(rx, ry, 12, 24);
                                g.drawImage(GameData.tileImages[1], rx-24, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(rx+12, ry, 12, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight);
                                g.setColor(trackLightColor);
                                g.fillRect(rx+12-1, ry, 2, 24);
                                break;
                            case 67:
                                g.setClip(rx, ry, 12, 24);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(rx+12, ry, 12, 24);
                                g.drawImage(GameData.tileImages[1], rx-24, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight);
                                g.setColor(trackLightColor);
                                g.fillRect(rx+12-1+1, ry, 2, 24);
                                break;
                            case 68:
                                g.setClip(rx, ry+12, 24, 12);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(rx, ry, 24, 12);
                                g.drawImage(GameData.tileImages[1], rx-24, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight);
                                g.setColor(trackLightColor);
                                g.fillRect(rx, ry+12-1, 24, 2);
                                break;
                            case 69:
                                g.setClip(rx, ry, 24, 12);
                                g.drawImage(GameData.tileImages[1], rx, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(rx, ry+12, 24, 12);
                                g.drawImage(GameData.tileImages[1], rx-24, ry, Graphics.LEFT | Graphics.TOP);
                                g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight);
                                g.setColor(trackLightColor);
                                g.fillRect(rx, ry+12-1+1, 24, 2);
                                break;
                            default:
                                break;
                            }
                            // Finish ids 28 and 30 make drawOverlay drop its left column, and 31
                            // and 33 its right one; 29 and 32 change neither.
                            if(tileid == 28 || tileid == 30) drawLeft = true;
                            if(tileid == 31 || tileid == 33) drawRight = true;
                        }
                    } else {
                        // clip tiles that stick out over the left or top edge
                        if(rx < 0) {
                            crx = 0;
                            cw = (short) (24 + rx);
                        }
                        if(ry < 0) {
                            cry = 0;
                            ch = (short) (24 + ry);
                        }
                        g.setClip(crx, cry, cw, ch);
                        // Shifting by the column and row places that cell of the sheet at the tile
                        // position.
                        g.drawImage(GameData.tileImages[img], rx-column*24, ry-row*24, Graphics.LEFT | Graphics.TOP);
                        g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight); 
                    } 
                                        
                    // Checked at every tile until drawn. The test needs startX <= endX and startY
                    // <= endY to match, since it looks for a tile corner inside the box spanned by
                    // node 0's endpoint tiles.
                    if(!markerDrawn) { 

                        g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight);                            
                        final int xStart = startX-GameCanvas.screenX;
                        final int yStart = startY-GameCanvas.screenY;
                        final int xEnd = endX-GameCanvas.screenX;
                        final int yEnd = endY-GameCanvas.screenY;
                        if(crx >= xStart && crx <= xEnd && cry >= yStart && cry <= yEnd) {                             
                            markerDrawn = true;            
                            // A horizontal line gets a checker of 3-pixel squares in
                            // checkerBoardColor over the nine pixel rows above yStart, in steps of
                            // 6 from xStart + 3 to 18 pixels past xEnd. A vertical line gets black
                            // squares around xStart. A diagonal line sets markerDrawn but draws
                            // nothing.
                            if(yStart == yEnd) {
                                g.setColor(checkerBoardColor);                           
                                for(int x = xStart + 3; x < xEnd + 24-6; x += 6) {
                                    g.fillRect(x + 6, yStart-3, 3, 3);
                                    g.fillRect(x + 0, yStart-3, 3, 3); 
                                    g.fillRect(x + 6, yStart-3-6, 3, 3);
                                    g.fillRect(x + 0, yStart-3-6, 3, 3); 
                                    g.fillRect(x + 3, yStart-3-3, 3, 3);
                                }
                            } else if(xStart == xEnd) {
                                g.setColor(0x00000000);
                                for(int y = yStart + 3; y < yEnd + 24-6; y += 6) {
                                    g.fillRect(xStart - 3, y, 3, 3);
                                    g.fillRect(xStart, y + 3, 3, 3);
                                    g.fillRect(xStart + 3, y, 3, 3); 
                                }
                            }
                        }
                    }        
                }
            } 
        } 
        
        // The shadow strip here is 6 pixels lower than in drawOverlay, which passes 0.
        drawShadowRects(g, (byte) 6);
        g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight);
    }        

    /**
     * Paints tileImages[2] over the checkpoint area recorded by the last drawTrackAndCars call, in
     * screen coordinates. Then it draws the top and bottom edges when their flags are set, and the
     * shadow strip.
     */
    public static final void drawOverlay(Graphics g) {
        int left = cleft;
        int right = cright;
        int top = ctop;
        // Moves the column range one tile inward at each end flagged by a finish tile.
        if(drawLeft) left += 24;
        if(drawRight) right -= 24;
        // With no checkpoint tile, ctop is still the positive sentinel and cbottom the negative
        // one, so nothing is drawn.
        for(; top <= cbottom; top += 24) {
            for(int x = left; x <= right; x += 24) {
                g.setClip(x, top, 24, 24);
                g.drawImage(GameData.tileImages[2], x, top, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, GameCanvas.cWidth, GameCanvas.cHeight);
        // Each column along the top gets a 3-pixel dark strip and a border-colour outline:
        // horizontal lines at ctop - 4 and ctop, and vertical lines from ctop - 4 to ctop + 2 on
        // both sides of the tile.
        if(drawTop) {
            int x = cleft;
            int xEnd = cright;
            int y = ctop;
            for(; x <= xEnd; x += 24) {
                g.setColor(trackDarkColor);
                g.fillRect(x, y, 24, 3);
                int x2 = x + 24 - 1;
                int y2 = y - 6 + 3;
                g.setColor(trackBorderColor);
                g.drawLine(x, y2 - 1, x2, y2 - 1);
                g.drawLine(x, y2 + 3, x2, y2 + 3);
                g.drawLine(x, y2 - 1, x, y + 2);
                g.drawLine(x2, y2 - 1, x2, y + 2);
            }
        }
        // The bottom strip fills pixel rows cbottom + 21 to cbottom + 23, the last three of the
        // lowest recorded row.
        if(drawBottom) {
            int x = cleft;
            int y = cbottom + 24;
            for(; x <= cright; x += 24) {
                g.setColor(trackDarkColor);
                g.fillRect(x, y - 3, 24, 3);
            }
        }
        drawShadowRects(g, (byte) 0);
    }

    /**
     * Draws tileImages[3] as 24 by 6 strips along the row below the checkpoint area, shifted down
     * by r pixels.
     */
    public static final void drawShadowRects(Graphics g, byte r) {
        if(drawBottom || lastrowsaved) {
            // Unless a saved row is in use, the current corners are copied so the strip sits at
            // cbottom + 24, the first row below the area.
            if(!lastrowsaved) {
                lastcleft = cleft;
                lastcright = cright;
                lastcbottom = cbottom+24;
            }
            int x = lastcleft;
            int right = lastcright;
            // Example: lastcleft 48, lastcright 96 and drawLeft set give strips at x = 72 and 96.
            if(drawLeft) x += 24;
            if(drawRight) right -= 24;
            int y = lastcbottom; 
            while(x <= right)
            {                
                g.setClip(x, y+r, 24, 6);                    
                g.drawImage(GameData.tileImages[3], x, y+r, Graphics.LEFT | Graphics.TOP);                         
                x += 24;
            }                
        }
    }
}
