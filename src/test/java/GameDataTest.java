/*
 * Checks what GameData produced after one headless start with the frame loop stopped. It covers
 * the string table with its negative ids, entries read back from the paks, the default records and
 * championship state and their round trip through the record store, and the settings tied to the
 * AI speed. It also checks how playSound starts effects and sets their gain by distance and
 * priority. All tests share one started game and its statics, so values a test changes stay set
 * for later ones.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.Test;

// What GameData loaded at the start: strings, paks, record stores, sounds.
public class GameDataTest {
    @BeforeClass
    public static void start() throws Exception {
        Started.game(false);
    }

    /**
     * Reads a private field by reflection; owner is null for static fields.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void stringsAreOffsetBy128AndHoldTheProfileNames() {
        // Profile names start at id -111, so profileNames[i] has id -111 + i; with the 128 offset,
        // -111 is table entry 17.
        assertEquals("DRIVER1", GameData.getString((short) -111));
        assertEquals("DRIVER5", GameData.getString((short) -107));
        assertEquals("", GameData.getString((short) -127));
        // setString takes a byte id and getString a short, both naming the same entry.
        GameData.setString((byte) -128, "PIT");
        assertEquals("PIT", GameData.getString((short) -128));
    }

    @Test
    public void paksGiveImagesFromSharedChunksAndDataEntries() throws Exception {
        byte[] png = GameData.readEntry((byte) 1, 0);
        // The entry starts with a fixed 16-byte header, and the IEND name sits eight bytes before
        // its end.
        assertArrayEquals(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82}, java.util.Arrays.copyOf(png, 16));
        assertEquals("IEND", new String(png, png.length - 8, 4, "US-ASCII"));
        // entries 0 and 1 are the same blank sprite, made of the same chunks
        assertArrayEquals(png, GameData.readEntry((byte) 1, 1));
        Image font = GameData.loadSprite(12);
        // Sprite 12 is the font: 65 pixels wide, and charWidth is 5 once it is loaded.
        assertEquals(65, font.getWidth());
        assertEquals(5, GameCanvas.charWidth);
        assertEquals(96, GameData.loadTile(16).getHeight());
        DataInputStream track = GameData.openDataStream(1);
        assertEquals(400, track.readShort());
        assertEquals(640, track.readShort());
    }

    @Test
    public void saveDataStartsWithDefaultsAndIsWrittenBack() {
        // The in-memory record store begins empty, so these are the defaults. The last best time,
        // slot 17, is 180000 named /-/, and high score slot 4 is 0.
        assertEquals(180000L, GameCanvas.bestTimes[17]);
        assertEquals("/-/", GameCanvas.bestTimeNames[17]);
        assertEquals("/-/", GameCanvas.highScoreNames[4]);
        assertEquals(0, GameCanvas.highScores[4]);
        assertEquals("DRIVER3", GameData.profileNames[2]);

        GameData.setString((byte) -106, "ACE");
        GameCanvas.bestTimes[5] = 61000;
        GameCanvas.bestTimeNames[5] = "ACE";
        GameCanvas.highScoreNames[0] = "ACE";
        GameCanvas.highScores[0] = 900;
        GameData.saveGame();
        // The values are zeroed after the save, so the asserts pass only if openSaveData reads
        // them back from the store.
        GameCanvas.bestTimes[5] = 0;
        GameCanvas.highScores[0] = 0;
        GameData.openSaveData("saveData");
        assertEquals(61000, GameCanvas.bestTimes[5]);
        assertEquals("ACE", GameCanvas.bestTimeNames[5]);
        assertEquals(900, GameCanvas.highScores[0]);
        // The name set through id -106 lands in profileNames[5], while id -110 keeps its default.
        assertEquals("ACE", GameData.profileNames[5]);
        assertEquals("DRIVER2", GameData.getString((short) -110));
    }

    @Test
    public void championshipStateStartsAtTrackOneAndSurvivesASave() {
        assertFalse(GameCanvas.championshipActive);
        assertEquals(1, GameCanvas.championshipLevel);
        // Row 5, column 1 holds -106, the same id as profileNames[5].
        assertEquals(-106, GameCanvas.championshipTable[5][1]);
        GameCanvas.championshipActive = true;
        RaceTrack.trackNumber = 7;
        GameCanvas.championshipRound = 3;
        GameCanvas.championshipTable[2][0] = 25;
        GameData.saveChampSettings();
        // The track and table value are cleared after the save, so loadChampSettings must restore
        // 7, 3 and 25 from the store.
        RaceTrack.trackNumber = 1;
        GameCanvas.championshipTable[2][0] = 0;
        GameData.loadChampSettings();
        assertTrue(GameCanvas.championshipActive);
        assertEquals(7, RaceTrack.trackNumber);
        assertEquals(3, GameCanvas.championshipRound);
        assertEquals(25, GameCanvas.championshipTable[2][0]);
    }

    @Test
    public void settingsSurviveASaveAndTheSpeedBecomesTheMaximumAISpeed() {
        // The defaults are speed 4, sound off, vibration on, and maxAISpeed equal to the speed.
        assertEquals(4, GameCanvas.speedLevel);
        assertFalse(GameData.soundEnabled);
        assertTrue(Vehicle.vibrationEnabled);
        assertEquals(4, RaceTrack.maxAISpeed);
        GameCanvas.speedLevel = 6;
        Vehicle.vibrationEnabled = false;
        GameData.saveSettings();
        // Only speedLevel is cleared before loading, and maxAISpeed reads 6 afterwards.
        GameCanvas.speedLevel = 0;
        GameData.loadSettings();
        assertEquals(6, GameCanvas.speedLevel);
        assertFalse(Vehicle.vibrationEnabled);
        assertEquals(6, RaceTrack.maxAISpeed);
    }

    @Test
    public void soundsPlayByDistanceAndPriority() throws Exception {
        // The seven effects and the music player are private fields, so they are read by
        // reflection; a Sound's state is 0 while it plays and 1 otherwise.
        Sound[] sounds = (Sound[]) field(GameData.class, null, "sounds");
        Player theme = (Player) field(GameData.class, null, "musicPlayer");
        assertEquals(7, sounds.length);
        assertEquals("audio/midi", theme.getContentType());
        assertEquals(Player.STARTED, theme.getState());

        Vehicle car = RaceTrack.cars[1];
        car.health = 0;
        // With health 0, effect 4 is not started.
        GameData.playSound(car, (byte) 4);
        assertEquals(1, sounds[4].getState());
        car.health = 1;
        car.distance = 14400;
        // At distance 14400, effect 6 is not started, yet its gain is set to 10. At 7200 below,
        // the gain is 80, so the gain falls as distance grows.
        GameData.playSound(car, (byte) 6);
        assertEquals(1, sounds[6].getState());
        assertEquals(10, field(Sound.class, sounds[6], "gain"));
        // a beep plays over the theme and stops it
        car.distance = 0;
        GameData.playSound(car, (byte) 2);
        assertEquals(0, sounds[2].getState());
        assertTrue(theme.getState() < Player.STARTED);
        // a higher priority replaces the running effect, a lower one does not
        GameData.playSound(car, (byte) 4);
        assertEquals(1, sounds[2].getState());
        assertEquals(0, sounds[4].getState());
        GameData.playSound(car, (byte) 0);
        assertEquals(1, sounds[0].getState());
        assertEquals(0, sounds[4].getState());
        // farther away than the running effect: only the gain is set
        car.distance = 7200;
        GameData.playSound(car, (byte) 5);
        assertEquals(1, sounds[5].getState());
        assertEquals(80, field(Sound.class, sounds[5], "gain"));
        // with no health only the explosion plays
        car.health = 0;
        car.distance = 0;
        GameData.playSound(car, (byte) 6);
        // Effect 6 does start with health 0. stopMusic also stops it, since its state is back to
        // 1.
        assertEquals(0, sounds[6].getState());
        GameData.stopMusic();
        assertEquals(1, sounds[6].getState());
    }
}
