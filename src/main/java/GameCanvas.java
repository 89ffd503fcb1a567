/*
 * Loads the game once and then drives its clock and drawing. run reads the language, save data,
 * paks, images, sounds, championship settings, sprite table and the stored track in that order. It
 * then loops about every 40 ms: it advances elapsedTime, places the view around the player's car
 * and repaints. paint draws the track and cars once RaceTrack.initialized is set and otherwise a
 * loading bar from loadProgress. Most game state lives in public static fields that other classes
 * read and set directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
    // Loading bar, 0..100
    public static int loadProgress;
    public static boolean running = true;
    public static boolean paused;
    public static int cWidth;
    public static int cHeight;
    public static int screenX;
    public static int screenY;
    public static int screenRight;
    public static int screenBottom;
    public static long elapsedTime;

    public static long[] bestTimes = new long[18];
    public static String[] bestTimeNames = new String[18];
    public static String[] highScoreNames = new String[5];
    public static int[] highScores = new int[5];
    public static boolean championshipActive;
    public static byte championshipLevel;
    public static byte championshipRound;
    public static int[][] championshipTable = new int[6][2];
    public static byte speedLevel;

    // Column 1 is the grid order of the cars
    public static byte[][] slots = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}};
    public static byte playerId;
    public static byte playerIndex;
    public static byte playerLane;
    public static Vehicle playerCar;
    public static boolean oneTargetRace;
    public static boolean practiceMode;
    public static int fuelLevel;

    public static byte charWidth;
    public static byte charHeight;
    public static byte lineHeight;
    public static byte fontHSpacing;
    public static byte fontVSpacing;

    public static byte menuState;
    public static byte nextState;
    public static byte hudPaused;
    public static byte hudPauseBackup;
    public static byte musicPending;
    public static byte musicState;
    public static byte selectedIndex;
    public static byte infoState;

    public GameCanvas() {
        setFullScreenMode(true);
        cWidth = getWidth();
        cHeight = getHeight();
    }

    public void run() {
        // A loading failure is only printed, and the frame loop below still starts.
        try {
            GameData.loadLanguage();
            GameData.openSaveData("saveData");
            GameData.loadPakHeaders();
            GameData.loadImages(this);
            GameData.loadSounds(this);
            GameData.loadChampSettings();
            RaceTrack.loadSpriteTable();
            RaceTrack.initialized = RaceTrack.loadTrack(RaceTrack.trackNumber, this);
            GameData.playSound(null, (byte) 7);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long last = System.currentTimeMillis();
        while(running) {
            long now = System.currentTimeMillis();
            // Wall-clock time is counted only while not paused, but last moves on every pass, so
            // resuming never adds the paused span.
            if(!paused) elapsedTime += now - last;
            last = now;
            if(RaceTrack.initialized) {
                // The view is centred on the player's car and kept inside the track.
                screenX = Math.max(0, Math.min(playerCar.xpos - cWidth / 2, RaceTrack.trackWidth - cWidth));
                // With a 176x220 canvas and the car at (300, 300), screenX is 300 - 88 = 212 and
                // screenY is 300 - 110 = 190. At x 470 on a 480-wide track, 382 exceeds 480 - 176
                // = 304, so screenX becomes 304. If the track is narrower than the canvas, the
                // outer max gives 0.
                screenY = Math.max(0, Math.min(playerCar.ypos - cHeight / 2, RaceTrack.trackHeight - cHeight));
                screenRight = screenX + cWidth;
                screenBottom = screenY + cHeight;
            }
            repaint();
            // serviceRepaints blocks until paint has run, so each pass draws one frame before
            // sleeping.
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    protected void paint(Graphics g) {
        if(RaceTrack.initialized) {
            RaceTrack.drawTrackAndCars(g);
            RaceTrack.drawOverlay(g);
            return;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, cWidth, cHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(10, cHeight / 2 - 5, cWidth - 21, 10);
        // The fill width scales with loadProgress. At 50 on a 176-wide canvas it is 152 * 50 / 100
        // = 76 px, covering x 12 to 87.
        g.fillRect(12, cHeight / 2 - 3, (cWidth - 24) * loadProgress / 100, 7);
    }

    // An AI car gets a lane inside its range roadLanes[0]..roadLanes[1], spread by its id.
    public static final void setRoadLane(Vehicle car) {
        // With roadLanes {1, 2} the range holds 2 lanes, so ids 1, 2 and 3 get lanes 2, 1 and 2.
        car.roadLane = (byte) (car.roadLanes[0] + car.carId % (car.roadLanes[1] - car.roadLanes[0] + 1));
    }

    public static final void startRace() {
        elapsedTime = 0;
        RaceTrack.finished = false;
    }
}
