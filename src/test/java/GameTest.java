/*
 * Runs the game with its frame loop left going and checks it through the live statics the loop
 * keeps updating. Waits of 100 to 300 ms give the 40 ms loop several passes. destroyApp sets
 * running to false, so the exit test must come last. Its saved values are read back from the
 * in-memory store with openSaveData and loadChampSettings.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The MIDlet as the host runs it: start, the view that follows the player's car, pause and exit
// (last, by name).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void start() throws Exception {
        Started.game(true);
    }

    @Test
    public void startLoadsEverythingAndShowsTheStoredTrack() throws Exception {
        // The canvas Started took from the Display is the one Game made current.
        assertSame(Started.canvas, Display.getDisplay(Game.instance).getCurrent());
        assertTrue(RaceTrack.initialized);
        assertEquals(100, GameCanvas.loadProgress);
        assertEquals(1, RaceTrack.trackNumber);
        assertEquals(6, RaceTrack.carsCount);
        assertNotNull(GameData.spriteImages[8]);
        assertEquals(176, GameCanvas.cWidth);
        assertEquals(220, GameCanvas.cHeight);
        // the road of track 1 is on screen
        Image image = Image.createImage(GameCanvas.cWidth, GameCanvas.cHeight);
        Started.canvas.paint(image.getGraphics());
        // Map point (84, 300) is road grey; subtracting the view offset turns it into a canvas
        // point.
        assertEquals(0x8A8A8A, Started.pixel(image, 84 - GameCanvas.screenX, 300 - GameCanvas.screenY));
    }

    @Test
    public void loadingBarShowsTheProgress() {
        Image image = Image.createImage(GameCanvas.cWidth, GameCanvas.cHeight);
        RaceTrack.initialized = false;
        GameCanvas.loadProgress = 50;
        Started.canvas.paint(image.getGraphics());
        // initialized and loadProgress are set back before asserting, so the running loop and
        // later tests see the loaded state.
        RaceTrack.initialized = true;
        GameCanvas.loadProgress = 100;
        // At 50% on 176 px the fill covers x 12 to 87 and y 107 to 113, so x 40 is white and x
        // 140, inside the outline but unfilled, is black.
        assertEquals(0xFFFFFF, Started.pixel(image, 40, 110));
        assertEquals(0x000000, Started.pixel(image, 140, 110));
    }

    @Test
    public void viewFollowsThePlayersCarInsideTheTrack() throws Exception {
        Vehicle car = GameCanvas.playerCar;
        assertEquals(0, GameCanvas.screenX);
        // screenX is clamped at 0 here, and screenY is ypos minus half the 220 canvas height.
        assertEquals(car.ypos - 110, GameCanvas.screenY);
        car.xpos = 300;
        car.ypos = 300;
        Thread.sleep(300);
        assertEquals(300 - 88, GameCanvas.screenX);
        assertEquals(300 - 110, GameCanvas.screenY);
        assertEquals(300 - 88 + 176, GameCanvas.screenRight);
        car.xpos = 470;
        Thread.sleep(300);
        // 470 - 88 = 382 goes past trackWidth - 176, so the right clamp wins.
        assertEquals(RaceTrack.trackWidth - 176, GameCanvas.screenX);
    }

    @Test
    public void whenPausedTheClockStopsAndExitSaves() throws Exception {
        Game.instance.pauseApp();
        // The first sleep lets a pass already underway finish; after that, elapsedTime must not
        // move.
        Thread.sleep(100);
        long paused = GameCanvas.elapsedTime;
        Thread.sleep(300);
        assertEquals(paused, GameCanvas.elapsedTime);
        // startApp on the same instance only clears paused.
        Game.instance.startApp();
        Thread.sleep(300);
        assertTrue(GameCanvas.elapsedTime > paused);

        GameCanvas.speedLevel = 2;
        GameCanvas.bestTimes[0] = 4321;
        RaceTrack.trackNumber = 9;
        Game.instance.destroyApp(true);
        assertFalse(GameCanvas.running);
        // The values are zeroed after destroyApp saved them, so the reload proves they reached the
        // store.
        GameCanvas.speedLevel = 0;
        GameCanvas.bestTimes[0] = 0;
        RaceTrack.trackNumber = 0;
        GameData.openSaveData("saveData");
        GameData.loadChampSettings();
        assertEquals(2, GameCanvas.speedLevel);
        assertEquals(4321, GameCanvas.bestTimes[0]);
        assertEquals(9, RaceTrack.trackNumber);
    }
}
