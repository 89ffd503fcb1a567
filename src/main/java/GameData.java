/*
 * Loads and stores the game's shared resources as static state: strings from a language file,
 * images and data entries cut from three resource packs, three record stores for profiles and
 * records, championship progress and options, and sound effects plus a looping MIDI theme.
 * loadLanguage must run before openSaveData, because the save record's profile names are read from
 * and written back into the string table. loadPakHeaders must run before any loadSprite, loadTile
 * or openDataStream call, since readEntry finds entries through the offset tables it fills. Each
 * record store method opens its store, reads or rewrites record 1, closes it, and swallows any
 * exception.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class GameData {
    /**
     * Thirty-seven allowed characters: underscore first, then the 26 capital letters, then the
     * digits 0 to 9.
     */
    public static final char[] SAFE_CHARS = {
        '_', 'A', 'B', 'C', 'D', 
        'E', 'F', 'G', 'H', 'I', 
        'J', 'K', 'L', 'M', 'N', 
        'O', 'P', 'Q', 'R', 'S', 
        'T', 'U', 'V', 'W', 'X', 
        'Y', 'Z', '0', '1', '2', 
        '3', '4', '5', '6', '7', 
        '8', '9'
    };
    
    
    /**
     * Each store handle is reopened and closed inside a single load or save call, not kept open
     * between calls.
     */
    private static RecordStore saveStore;
    private static RecordStore champStore;
    private static RecordStore settingsStore;
    
    public static Image[] tileImages;
    public static Image[] spriteImages;
    public static Image titleImage;
    public static Image fontImage;
    public static Image iconImage;
    public static Image frameImage;
    public static Image signImage;
    public static Image panelImage;
    public static Image arrowImage;
    public static Image digitImage;
    public static Image shadowImage;
    /**
     * Replaced by loadLanguage with the MIDlet-Version property or its own fallback string.
     */
    public static String version = "1.0.7";
    /**
     * Filled by loadLanguage and indexed through getString and setString with an offset of 128.
     */
    private static String[] strings;
    public static final int[] colors = {0xFF0000, 0x2188DE, 0x312ED1, 0xFF7F00, 0x000000, 0xFFE900};
    /**
     * Six profile names, taken from the first six strings of save record 1 and mirrored into
     * string ids -111 to -106.
     */
    public static String[] profileNames;
    private static String storeName;
    /**
     * Pack 0 holds raw data entries read by openDataStream; packs 1 and 2 hold image entries read
     * by loadSprite and loadTile.
     */
    private static final String[] pakPaths = {"/d.pak", "/g1.pak", "/g2.pak"};
    /**
     * Shared by openPak, loadPakHeaders and readEntry, so only one pack can be read at a time;
     * readEntry closes whichever stream openPak last stored here.
     */
    private static InputStream pakStream = null;
    private static int[] entryCounts;
    /**
     * Per pack, the end offset of each entry within the pack file; an entry starts where the
     * previous one ends, and entry 0 starts right after the header.
     */
    private static int[][] offsets;
    /**
     * Per pack, the header length in bytes: 3 plus 5 per entry, which is where entry 0 begins.
     */
    private static int[] headerSizes;
    public static boolean musicOn = true;
    public static boolean sfxOn = true;
    /**
     * -1 before anything has played, 0 to 6 for the last started effect, 7 once the music theme
     * has been started.
     */
    private static byte currentSound = -1;
    private static Player musicPlayer;
    public static boolean soundEnabled = true;
    private static Sound[] sounds;
    // Per sound: gain, priority, data length, duration
    private static int[] soundParams = {
        160, 10, 28, 750, 
        160, 10, 19, 600, 
        160, 12, 15, 300, 
        160, 13, 16, 300, 
        160, 14, 26, 500, 
        160, 15, 22, 500, 
        160, 16, 37, 600, 
        60, 30, 0, 195500
    };
    
    /**
     * Distance of the current effect's source, compared against a new effect's distance when
     * deciding whether to replace it.
     */
    private static int lastSoundDistance = 0;
    /**
     * Resource names by sound id; the first seven are loaded as effects and the eighth is streamed
     * as MIDI music.
     */
    private static String[] soundFiles;

    /**
     * Loads sprite and tile images in batches, setting GameCanvas.loadProgress and forcing a
     * repaint after each batch so the loading screen steps through 55, 65 and 70. Sprite slots 8
     * to 10 and every tile slot other than 2 are left null here.
     */
    public static final void loadImages(GameCanvas view) throws IOException {
       GameData.spriteImages = new Image[12];
       GameData.spriteImages[0] = loadSprite(0);
       GameData.spriteImages[1] = loadSprite(1);
       GameData.spriteImages[2] = loadSprite(2);
       GameCanvas.loadProgress = 55;
       view.repaint();
       view.serviceRepaints();
       GameData.spriteImages[3] = loadSprite(3);
       GameData.spriteImages[4] = loadSprite(4);
       GameData.spriteImages[5] = loadSprite(5);
       GameCanvas.loadProgress = 65;
       view.repaint();
       view.serviceRepaints();
       // Sprite slots 6, 7 and 11 come from the tile pack, with tile entries 7 and 6 placed in
       // swapped order.
       GameData.spriteImages[6] = loadTile(7);
       GameData.spriteImages[7] = loadTile(6);
       GameData.spriteImages[11] = loadTile(19);
       GameCanvas.loadProgress = 70;
       view.repaint();
       view.serviceRepaints();
       // Image 2 covers the checkpoint box in drawOverlay; buildTileImages fills the theme sheets.
       GameData.tileImages = new Image[11];
       GameData.tileImages[2] = loadTile(8);
    }

    /**
     * Reads a 32-bit string count followed by that many UTF strings from lang.dat, then takes the
     * version from the MIDlet-Version application property, falling back to a fixed string if that
     * lookup throws.
     */
    public static final void loadLanguage() throws Exception {
        InputStream in = new Object().getClass().getResourceAsStream("/lang.dat");
        DataInputStream data = new DataInputStream(in);
        int count = data.readInt();
        strings = new String[count];

        for(short i = 0; i < count; ++i) {
            strings[i] = data.readUTF();
        }

        data.close();

        try {
            version = Game.instance.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            version = "1.0.3";
        }
    }

    // String ids are offset by 128 so that negative ids can be used
    public static final String getString(short id) {
        // For example id -111 reads index 17; valid ids run from -128 up to the string count minus
        // 129.
        return strings[128 + id];
    }

    public static final void setString(byte id, String value) {
        strings[128 + id] = value;
    }

    /**
     * Stores the record store name used by loadSaveData and saveGame, then loads the save record
     * and the options; strings must already be loaded because the default profile names come from
     * the string table.
     */
    public static final void openSaveData(String name) {
        storeName = name;
        profileNames = new String[6];
        loadSaveData();
        loadSettings();
    }

    /**
     * Record 1 layout: six profile names as UTF, 18 pairs of a long best time and a UTF name, then
     * five pairs of a UTF name and an int score. An empty store first gets a default record with
     * profile names from string ids -111 to -106, every best time 180000 and placeholder names
     * with zero scores, so the read below finds record 1.
     */
    private static final void loadSaveData() {
        try {
            saveStore = RecordStore.openRecordStore(storeName, true);
            if(saveStore.getNumRecords() == 0) {
                String[] names = new String[]{getString((short)-111), getString((short)-110), getString((short)-109), getString((short)-108), getString((short)-107), getString((short)-106)};
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                int i;
                for(i = 0; i < 6; ++i) {
                    out.writeUTF(names[i]);
                }

                for(i = 0; i < 18; ++i) {
                    out.writeLong(180000L);
                    out.writeUTF("/-/");
                }

                for(i = 0; i < 5; ++i) {
                    out.writeUTF("/-/");
                    out.writeInt(0);
                }

                byte[] initial = bytes.toByteArray();
                saveStore.addRecord(initial, 0, initial.length);
            }

            byte[] record = saveStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);

            int i;
            byte n;
            for(n = 0; n < 6; ++n) {
                profileNames[n] = in.readUTF();
            }

            for(i = 0; i < 18; ++i) {
                GameCanvas.bestTimes[i] = in.readLong();
                GameCanvas.bestTimeNames[i] = in.readUTF();
            }

            for(i = 0; i < 5; ++i) {
                GameCanvas.highScoreNames[i] = in.readUTF();
                GameCanvas.highScores[i] = in.readInt();
            }

            // Writes the stored names back into the string table; saveGame reads names through
            // getString, so it writes back whatever ids -111 to -106 hold at that time.
            for(n = 0; n < 6; ++n) {
                setString((byte)(-111 + n), profileNames[n]);
            }

            in.close();
            bytes.close();
            saveStore.closeRecordStore();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Rewrites record 1 in the same layout loadSaveData reads, taking profile names from the
     * string table rather than profileNames, so a rename must go through setString to be saved.
     * setRecord needs record 1 to exist, which loadSaveData ensures.
     */
    public static final void saveGame() {
        try {
            saveStore = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            String[] names = new String[]{getString((short)-111), getString((short)-110), getString((short)-109), getString((short)-108), getString((short)-107), getString((short)-106)};

            byte n;
            for(n = 0; n < 6; ++n) {
                out.writeUTF(names[n]);
            }

            for(n = 0; n < 18; ++n) {
                out.writeLong(GameCanvas.bestTimes[n]);
                out.writeUTF(GameCanvas.bestTimeNames[n]);
            }

            for(int i = 0; i < 5; ++i) {
                out.writeUTF(GameCanvas.highScoreNames[i]);
                out.writeInt(GameCanvas.highScores[i]);
            }

            byte[] record = bytes.toByteArray();
            saveStore.setRecord(1, record, 0, record.length);
            saveStore.closeRecordStore();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Record layout: an active flag, four bytes read into trackNumber, levelIndex,
     * championshipLevel and championshipRound, then six pairs of ints for the championship table.
     * A new store gets trackNumber 1 and championshipLevel 1, the current level index and round,
     * and table rows whose first column is 0.
     */
    public static final void loadChampSettings() {
        try {
            champStore = RecordStore.openRecordStore("champSettings", true);
            if(champStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(GameCanvas.championshipActive);
                out.writeByte(1);
                out.writeByte(RaceTrack.levelIndex);
                out.writeByte(1);
                out.writeByte(GameCanvas.championshipRound);

                int i;
                for(i = 0; i < 6; ++i) {
                    GameCanvas.championshipTable[i][0] = 0;
                    // The second column holds a string id for getString, so row i starts out
                    // naming profile i.
                    GameCanvas.championshipTable[i][1] = -111 + i;
                    out.writeInt(GameCanvas.championshipTable[i][0]);
                    out.writeInt(GameCanvas.championshipTable[i][1]);
                }

                byte[] initial = bytes.toByteArray();
                champStore.addRecord(initial, 0, initial.length);
            }

            byte[] record = champStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            GameCanvas.championshipActive = in.readBoolean();
            RaceTrack.trackNumber = in.readByte();
            RaceTrack.levelIndex = in.readByte();
            GameCanvas.championshipLevel = in.readByte();
            GameCanvas.championshipRound = in.readByte();

            for(int i = 0; i < 6; ++i) {
                GameCanvas.championshipTable[i][0] = in.readInt();
                GameCanvas.championshipTable[i][1] = in.readInt();
            }

            in.close();
            bytes.close();
            champStore.closeRecordStore();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Writes the fields in the order loadChampSettings reads them; since setRecord replaces record
     * 1, loadChampSettings must have created it first.
     */
    public static final void saveChampSettings() {
        try {
            champStore = RecordStore.openRecordStore("champSettings", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(GameCanvas.championshipActive);
            out.writeByte(RaceTrack.trackNumber);
            out.writeByte(RaceTrack.levelIndex);
            out.writeByte(GameCanvas.championshipLevel);
            out.writeByte(GameCanvas.championshipRound);

            for(int i = 0; i < 6; ++i) {
                out.writeInt(GameCanvas.championshipTable[i][0]);
                out.writeInt(GameCanvas.championshipTable[i][1]);
            }

            byte[] record = bytes.toByteArray();
            champStore.setRecord(1, record, 0, record.length);
            champStore.closeRecordStore();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Record layout: one byte of speed level and two flags for sound and vibration; a new store
     * defaults to level 4, sound off and vibration on.
     */
    public static final void loadSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("Settings", true);
            if(settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(4);
                out.writeBoolean(false);
                out.writeBoolean(true);
                byte[] initial = bytes.toByteArray();
                settingsStore.addRecord(initial, 0, initial.length);
            }

            byte[] record = settingsStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            GameCanvas.speedLevel = in.readByte();
            soundEnabled = in.readBoolean();
            Vehicle.vibrationEnabled = in.readBoolean();
            // The AI speed cap follows the chosen speed level each time the options are loaded.
            RaceTrack.maxAISpeed = GameCanvas.speedLevel;
            in.close();
            bytes.close();
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Saves the three options in loadSettings order; record 1 must already exist for setRecord.
     */
    public static final void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("Settings", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(GameCanvas.speedLevel);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(Vehicle.vibrationEnabled);
            byte[] record = bytes.toByteArray();
            settingsStore.setRecord(1, record, 0, record.length);
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            ;
        }

    }

    // Pak header: one byte, a 16-bit entry count, then per entry a 32-bit end offset and a flag byte
    protected static final void loadPakHeaders() throws IOException {
        // Reads only each pack's header and leaves entry data to readEntry. For a pack with 10
        // entries the header is 3 + 10 + 40 = 53 bytes, so entry 0 begins at offset 53.
        try {
            entryCounts = new int[3];
            offsets = new int[3][];
            headerSizes = new int[3];

            for(byte pak = 0; pak < 3; ++pak) {
                pakStream = openPak(pak);
                // Skips the leading byte, whose value is not used.
                pakStream.read();
                // The count is cast to short, so it is read as a signed 16-bit value.
                entryCounts[pak] = (short)((pakStream.read() & 255) << 8 | pakStream.read() & 255);
                offsets[pak] = new int[entryCounts[pak]];
                byte[] flags = new byte[entryCounts[pak]];

                for(int i = 0; i < entryCounts[pak]; ++i) {
                    // Big-endian 32-bit end offset; the flag byte after it is read to keep the
                    // position aligned and is kept only in a local array.
                    offsets[pak][i] = (pakStream.read() & 255) << 24 | (pakStream.read() & 255) << 16 | (pakStream.read() & 255) << 8 | pakStream.read() & 255;
                    flags[i] = (byte)(pakStream.read() & 255);
                }

                headerSizes[pak] = 3 + entryCounts[pak] + (entryCounts[pak] << 2);
                pakStream.close();
            }
        } finally {
            pakStream.close();
            pakStream = null;
            System.gc();
        }

    }

    protected static final InputStream openPak(byte pak) throws IOException {
        pakStream = new Object().getClass().getResourceAsStream(pakPaths[pak]);
        return pakStream;
    }

    /**
     * Opens a fresh stream on the pack, reads the entry, and for image packs assembles a full PNG
     * from the chunks the entry lists; the stream starts at byte 0 on each call, so offsets serve
     * directly as skip distances.
     */
    protected static final byte[] readEntry(byte pak, int index) throws IOException {
        InputStream in = openPak(pak);
        // Example: with header 53 and offsets [120, 300], entry 1 starts at 120 and is 180 bytes
        // long.
        int start = index > 0 ? offsets[pak][index - 1] : headerSizes[pak];
        int length = offsets[pak][index] - start;
        byte[] entry = readBytes(in, start, length);
        byte[] result;
        if(pak == 1 || pak == 2) {
            // Image entries list the chunks that make up a PNG after its signature
            short[] chunks = new short[entry[0]];
            // The first byte gives the chunk count, followed by one big-endian 16-bit pack entry
            // index per chunk.
            int i = 0;
            int pos = 1;

            while(i < chunks.length) {
                chunks[i] = (short)((entry[pos] & 255) << 8 | entry[pos + 1] & 255);
                ++i;
                pos += 2;
            }

            // The stream now sits just past this entry; each chunk is reached by skipping forward
            // from here, so chunk indices must be at least 1, increase, and lie past the listing
            // entry, because the stream cannot move back.
            int position = start + length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Writes the fixed eight-byte PNG signature before the chunks.
            out.write(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10});

            for(int c = 0; c < chunks.length; ++c) {
                short chunk = chunks[c];
                // Chunk k spans from the end of entry k-1 to the end of entry k. Example: position
                // 300 with offsets[4] 350 and offsets[5] 420 gives skip 50 and size 70 for chunk
                // 5, leaving position at 420.
                int skip = offsets[pak][chunk - 1] - position;
                int size = offsets[pak][chunk] - offsets[pak][chunk - 1];
                out.write(readBytes(in, skip, size));
                position += skip + size;
            }

            result = out.toByteArray();
            out.close();
            System.gc();
        } else {
            result = entry;
        }

        pakStream.close();
        pakStream = null;
        System.gc();
        return result;
    }

    /**
     * Skips forward, looping because skip may move fewer bytes than asked, then reads up to length
     * bytes; if the stream ends early the tail of the array stays zero.
     */
    protected static final byte[] readBytes(InputStream in, int skip, int length) throws IOException {
        int skipped = 0;

        while(skipped < skip) {
            skipped += in.skip(skip - skipped);
        }

        byte[] data = new byte[length];
        int read = 0;
        int count;
        while(read < length && (count = in.read(data, read, length - read)) > 0) {
            read += count;
        }
        return data;
    }

    /**
     * Returns null if the entry cannot be read or decoded, since the exception is swallowed.
     */
    public static final Image loadSprite(int index) {
        Image image = null;

        try {
            byte[] data = readEntry((byte)1, index);
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            ;
        }

        return image;
    }

    /**
     * Returns null if the tile entry cannot be read or decoded.
     */
    public static final Image loadTile(int index) {
        Image image = null;

        try {
            byte[] data = readEntry((byte)2, index);
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            ;
        }

        return image;
    }

    /**
     * Returns null instead of a stream if the data entry cannot be read.
     */
    public static final DataInputStream openDataStream(int index) {
        DataInputStream stream = null;

        try {
            byte[] data = readEntry((byte)0, index);
            stream = new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            ;
        }

        return stream;
    }

    /**
     * Loads the seven effects, reading each into a buffer sized by its data length in soundParams
     * with a single read call; the theme is not loaded here and is opened by playSound each time
     * music starts. A failure stops the loop, leaving later slots of sounds null.
     */
    public static final void loadSounds(GameCanvas canvas) {
        soundFiles = new String[8];
        soundFiles[0] = "SFX_-_Pits_Tyre.ott";
        soundFiles[1] = "SFX_-_Pits_Go.ott";
        soundFiles[2] = "SFX_-_Beep_1.ott";
        soundFiles[3] = "SFX_-_Beep_2.ott";
        soundFiles[4] = "SFX_-_Crash_1.ott";
        soundFiles[5] = "SFX_-_Crash_2.ott";
        soundFiles[6] = "SFX_-_Explosion.ott";
        soundFiles[7] = "MobileGP2_-_Music_Theme.mid";

        try {
            Object owner = new Object();
            sounds = new Sound[7];

            for(int i = 0; i < 7; ++i) {
                InputStream in = owner.getClass().getResourceAsStream('/' + soundFiles[i]);
                byte[] data = new byte[soundParams[4 * i + 2]];
                in.read(data);
                in.close();
                sounds[i] = new Sound(data, 1);
                sounds[i].init(data, 1);
                // Sets each effect's base gain; playSound later replaces it with a distance-scaled
                // value.
                sounds[i].setGain(soundParams[4 * i + 0]);
            }
        } catch (Exception e) {
            ;
        }

    }

    // Sound 7 is the music theme; the others are effects
    public static final void playSound(Vehicle vehicle, byte sound) {
        // A source vehicle with no health stays silent unless the sound is 6, and a null vehicle
        // counts as distance 0, so its effect plays at full gain.
        int distance = 0;
        if(vehicle != null) {
            if(vehicle.health <= 0 && sound != 6) {
                return;
            }

            distance = vehicle.distance;
        }

        boolean music = sound == 7;

        if(sound < 0) {
            return;
        }

        // Sounds 2 and 3 keep their base gain whatever the distance.
        if(!music && sound != 2 && sound != 3) {
            // Quieter the farther away the source is, but never below 10
            // Gain falls linearly with distance up to 14400. For example, gain 160 at distance
            // 7200 gives 160 * (100 - 50) / 100 = 80. At 14400 or more the result would be 0, so
            // it is raised to 10.
            int gain = soundParams[4 * sound + 0] * (100 - Math.abs(distance) * 100 / 14400) / 100;
            if(gain < 10) {
                gain = 10;
            }

            sounds[sound].setGain(gain);
        }

        try {
            // Effects are skipped when sfxOn is off or the source is 14400 or more away; starting
            // one stops and releases any music player, so an effect replaces the music.
            if(!music && sfxOn && Math.abs(distance) < 14400) {
                if(musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.close();
                    musicPlayer = null;
                }

                // With no effect played yet, after the music was stopped above, or when the
                // current effect's state is not 0, the new effect starts right away.
                if(currentSound == -1 || currentSound == 7 || sounds[currentSound].getState() != 0) {
                    sounds[sound].play(1);
                    currentSound = sound;
                    lastSoundDistance = distance;
                } else if(Math.abs(distance) <= Math.abs(lastSoundDistance) && soundParams[4 * currentSound + 1] <= soundParams[4 * sound + 1] || sound == 2 || sound == 3 || sound == 6) {
                    sounds[currentSound].stop();
                    sounds[sound].play(1);
                    currentSound = sound;
                    lastSoundDistance = distance;
                }
            }

            // Starting music stops a current effect or closes an earlier player, then builds a new
            // looping MIDI player from the theme resource with its volume taken from the gain
            // entry, 60 for the theme.
            if(music && musicOn) {
                if(currentSound < 7) {
                    if(currentSound != -1) {
                        sounds[currentSound].stop();
                    }
                } else if(currentSound != -1) {
                    musicPlayer.stop();
                    musicPlayer.close();
                }

                musicPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream('/' + soundFiles[sound]), "audio/midi");
                musicPlayer.realize();
                musicPlayer.setLoopCount(-1);
                ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(soundParams[4 * sound + 0]);
                musicPlayer.start();
                currentSound = sound;
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Stops the music player without closing it, so musicPlayer stays set and the next effect
     * started in playSound closes it; effects 1 to 6 are stopped as well.
     */
    public static final void stopMusic() {
        try {
            if(musicPlayer != null) {
                musicPlayer.stop();
            }

            for(int i = 1; i < 7; ++i) {
                sounds[i].stop();
            }
        } catch (Exception e) {
            ;
        }

    }
}
