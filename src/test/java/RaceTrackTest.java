/*
 * Checks RaceTrack on one started game whose frame loop is stopped. Each test draws through
 * Started.frame and sets elapsedTime by hand. After every test, reload restores the default slots,
 * player, modes and AI speed and loads track 1 again, so each test starts from the same grid.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The sprite table, track loading, drawing and the race rules of drawTrackAndCars.
public class RaceTrackTest {
    @BeforeClass
    public static void start() throws Exception {
        Started.game(false);
    }

    @After
    public void reload() {
        GameCanvas.slots = new byte[][] {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}};
        GameCanvas.playerId = 0;
        GameCanvas.oneTargetRace = false;
        GameCanvas.paused = false;
        RaceTrack.oneTargetMode = false;
        RaceTrack.maxAISpeed = 4;
        RaceTrack.loadTrack((byte) 1, Started.canvas);
    }

    @Test
    public void spriteTableFillsEntityTablesAndGeneratesEntries17To20() {
        // Entries 17 and 19 are the left and right halves of an 18x18 frame, at x 0 and 9 with
        // size 9x18. Entries 18 and 20 are its top and bottom halves, at y 0 and 9 with size 18x9.
        assertEquals(21, Entity.frameTable.length);
        assertEquals(8, Entity.frameTable[0].length);
        assertEquals(18, Entity.frameTable[11].length);
        assertArrayEquals(new short[] {0, 0, 9, 18}, Entity.frameTable[17][0]);
        assertArrayEquals(new short[] {0, 0, 18, 9}, Entity.frameTable[18][0]);
        assertArrayEquals(new short[] {9, 0, 9, 18}, Entity.frameTable[19][0]);
        assertArrayEquals(new short[] {0, 9, 18, 9}, Entity.frameTable[20][0]);
        assertEquals(24, Entity.tileTable.length);
        assertEquals(10, Entity.offsetsB.length);
        // cellArea is 9 * 12 * 12 = 1296, and each following field halves it: 648, 324, 162.
        assertEquals(9 * 12 * 12, Vehicle.cellArea);
        assertEquals(648, Vehicle.halfArea);
        assertEquals(324, Vehicle.quarterArea);
        assertEquals(162, Vehicle.eighthArea);
        assertNotNull(Vehicle.defaultEntity);
    }

    @Test
    public void everyTrackLoadsAndNineteenIsRefused() {
        for(byte n = 1; n <= 18; n++) assertTrue("track " + n, RaceTrack.loadTrack(n, Started.canvas));
        // Track 18, loaded last in the loop, has theme 0; track 7 has theme 2.
        assertEquals(0, RaceTrack.theme);
        assertFalse(RaceTrack.loadTrack((byte) 19, Started.canvas));
        assertTrue(RaceTrack.loadTrack((byte) 7, Started.canvas));
        assertEquals(2, RaceTrack.theme);
        assertEquals(6, RaceTrack.carsCount);
        assertEquals(8, RaceTrack.nodecount);
        assertEquals(3, RaceTrack.itemCount);
        assertEquals(20, RaceTrack.tilesPerRow);
        assertEquals(480, RaceTrack.trackWidth);
        // scaleX is the width over 40, 480 / 40 = 12. maxDist comes to 24, which equals 480 / 20
        // tiles per row.
        assertEquals(480 / 40, RaceTrack.scaleX);
        assertEquals(0, RaceTrack.angle(RaceTrack.nodes[0]));
        assertEquals(90, RaceTrack.angle(RaceTrack.nodes[2]));
        assertEquals(48, RaceTrack.startX);
        assertEquals(96, RaceTrack.endX);
        Vehicle player = GameCanvas.playerCar;
        assertSame(RaceTrack.cars[0], player);
        assertTrue(player.active && player.visible);
        assertEquals(12 + 11 * 24 - (12 + 10 * 24), Vehicle.maxDist);
        assertEquals(0, player.timer);
    }

    @Test
    public void gridIsReorderedBySlotsAndThePlayerIsFoundById() {
        int x0 = RaceTrack.cars[0].xpos;
        int y0 = RaceTrack.cars[0].ypos;
        // The positions are taken before the reload so the reversed grid can be compared with the
        // default one.
        int y5 = RaceTrack.cars[5].ypos;
        GameCanvas.slots = new byte[][] {{0, 5}, {0, 4}, {0, 3}, {0, 2}, {0, 1}, {0, 0}};
        GameCanvas.playerId = 3;
        RaceTrack.loadTrack((byte) 1, Started.canvas);
        // With column 1 reversed, car 5 takes car 0's old place and car 0 takes car 5's.
        assertEquals(x0, RaceTrack.cars[5].xpos);
        assertEquals(y0, RaceTrack.cars[5].ypos);
        assertEquals(y5, RaceTrack.cars[0].ypos);
        // 18 and 3 fit 3 * (6 - place) for places 0 and 5.
        assertEquals(18, RaceTrack.cars[5].gridOffset);
        assertEquals(3, RaceTrack.cars[0].gridOffset);
        // playerId 3 picks cars[3], so the player is found by id, not by grid place.
        assertSame(RaceTrack.cars[3], GameCanvas.playerCar);
        assertEquals(3, GameCanvas.playerIndex);
        assertEquals(GameData.loadSprite(18).getWidth(), GameData.spriteImages[9].getWidth());
        // Car 2's lane lies in its range 1 to 2 and differs from car 1's.
        assertTrue(RaceTrack.cars[2].roadLane >= 1 && RaceTrack.cars[2].roadLane <= 2);
        assertFalse(RaceTrack.cars[1].roadLane == RaceTrack.cars[2].roadLane);
    }

    @Test
    public void oneTargetModeKeepsOneCarAsThePlayer() {
        GameCanvas.playerId = 2;
        RaceTrack.oneTargetMode = true;
        RaceTrack.loadTrack((byte) 1, Started.canvas);
        // Only one car remains; it is cars[0] and carries the chosen id 2.
        assertEquals(1, RaceTrack.carsCount);
        assertSame(RaceTrack.cars[0], GameCanvas.playerCar);
        assertEquals(2, RaceTrack.cars[0].carId);
        assertEquals(0, GameCanvas.playerIndex);
    }

    @Test
    public void drawingShowsTilesKerbsAndTheStartMarker() {
        Image image = Started.frame(0, 0);
        assertEquals(0x8A8A8A, Started.pixel(image, 84, 84));
        assertEquals(0xD2B26E, Started.pixel(image, 30, 150));
        // In column 48 the kerb shows the light colour at y 74 and the dark colour at y 80.
        assertEquals(RaceTrack.trackLightColor, Started.pixel(image, 48, 74));
        assertEquals(RaceTrack.trackDarkColor, Started.pixel(image, 48, 80));
        // rows below the canvas width are drawn too
        assertEquals(0x8A8A8A, Started.pixel(image, 100, 200));
        image = Started.frame(300, 260);
        assertEquals(0x8A8A8A, Started.pixel(image, 60, 120));
        image = Started.frame(0, 140);
        // With the view at y 140, canvas point (51, 97) is map point (51, 237), a checker square
        // of the start marker; three pixels up is road.
        assertEquals(RaceTrack.checkerBoardColor, Started.pixel(image, 51, 97));
        assertEquals(0x8A8A8A, Started.pixel(image, 51, 94));
        // a checkpoint tile is recorded and covered by the overlay; tile 68 gets its centre line
        RaceTrack.tileBitMap[3 * 20 + 5] = 29;
        RaceTrack.tileBitMap[5 * 20 + 3] = 68;
        image = Started.frame(0, 0);
        assertEquals(120, RaceTrack.cleft);
        assertEquals(72, RaceTrack.ctop);
        assertEquals(0x202020, Started.pixel(image, 130, 80));
        // Tile 68 at column 3, row 5 covers x 72 to 95 and y 120 to 143, and (80, 131) lies on its
        // centre line.
        assertEquals(RaceTrack.trackLightColor, Started.pixel(image, 80, 131));
    }

    @Test
    public void anAICarOnTheLastNodeFinishesWithFourThirdsOfTheTime() {
        Vehicle car = RaceTrack.cars[1];
        car.node = (byte) (RaceTrack.nodecount - 1);
        GameCanvas.elapsedTime = 3000;
        Started.frame(0, 0);
        // At elapsedTime 3000 the car on the last node gets 3000 * 4 / 3 = 4000 and leaves the
        // race.
        assertEquals(4000, car.timer);
        assertFalse(car.active || car.visible);
        GameCanvas.elapsedTime = 6000;
        Started.frame(0, 0);
        // Once it has finished, a frame at 6000 leaves its timer unchanged.
        assertEquals(4000, car.timer);

        RaceTrack.maxAISpeed = 6;
        car = RaceTrack.cars[2];
        car.node = (byte) (RaceTrack.nodecount - 1);
        GameCanvas.playerCar.node = car.node;
        GameCanvas.elapsedTime = 3000;
        Started.frame(0, 0);
        // At maxAISpeed 6 the time is 12000, four times 3000, so the factor follows maxAISpeed.
        // The player on the same node keeps timer 0 and stays active.
        assertEquals(12000, car.timer);
        assertEquals(0, GameCanvas.playerCar.timer);
        assertTrue(GameCanvas.playerCar.active);
    }

    @Test
    public void aOneTargetRaceEndsOnFuelUnlessPaused() {
        GameCanvas.oneTargetRace = true;
        GameCanvas.playerId = 4;
        RaceTrack.finished = true;
        GameCanvas.elapsedTime = 500;
        RaceTrack.loadTrack((byte) 1, Started.canvas);
        // With oneTargetRace set, loadTrack restarts the race: finished is cleared and elapsedTime
        // is 0, as after startRace.
        assertFalse(RaceTrack.finished);
        assertEquals(0, GameCanvas.elapsedTime);
        Vehicle player = GameCanvas.playerCar;
        assertEquals(4, player.carId);
        Started.frame(0, 0);
        assertFalse(RaceTrack.finished);
        // The first frame leaves the race open and sets infoState to 1.
        assertEquals(1, GameCanvas.infoState);
        player.fuel = 5;
        GameCanvas.paused = true;
        Started.frame(0, 0);
        assertFalse(RaceTrack.finished);
        GameCanvas.paused = false;
        Started.frame(0, 0);
        assertTrue(RaceTrack.finished);
        // The race ends on the unpaused frame, which copies the fuel into fuelLevel, sets
        // selectedIndex to 11 and hides the player.
        assertEquals(5, GameCanvas.fuelLevel);
        assertEquals(11, GameCanvas.selectedIndex);
        assertFalse(player.visible);
    }
}
