/*
 * Reads the two saved options at start, loads the bitmap font and builds one input stream per
 * sound id, preloading the nine music players, then shows a two-line menu whose keys flip the
 * options. The options sit in record 1 of the "options" record store as two bytes, 1 for on and 0
 * for off; the constructor reads them and saveOptions writes the same layout. Playback itself goes
 * through GloftDIT2.requestSound with an id and a loop count, while resetSounds and stopAllSounds
 * silence the game. The static fields are shared with GloftDIT2, and refreshMenuState needs the
 * constructor to have run first, since it uses the saved canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas.
 * Loads the options, the font and the sound table, draws the options menu and takes its keys
 */
public class GameCanvas extends Canvas {

    public static String appVersion;
    // The two options, sound on and vibration on, until the player turns them off.
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    /**
     * Id of the last sound played, or -1 for none; playingSound maps it back to a player.
     */
    public static int lastSound = -1;

    // Sound table: ids 0 to 18 are sound effects, 19 to 27 music tracks, 28 vibration.
    public static InputStream[] soundData;
    public static String[] soundTypes = {"audio/midi"};
    /**
     * Left zero-filled, so every id picks soundTypes[0].
     */
    public static int[] soundTypeIndex = new int[28];
    /**
     * One delay per id 0 to 27: ids 10 to 18 have 20, every other id has 10.
     */
    public static int[] soundDelays = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 20, 20, 20, 20, 20, 20, 20, 20, 20,
            10, 10, 10, 10, 10, 10, 10, 10, 10};
    public static int[] loopCounts = new int[28];
    public static Player currentPlayer;
    /**
     * Aliases of tracks[0] to tracks[8], that is ids 19 to 27; music is id 22.
     */
    public static Player track19, track20, track21, music, track23, track24, track25, track26, track27;
    /**
     * Indexed by id minus 19.
     */
    private static Player[] tracks = new Player[9];

    private static GameCanvas canvas;
    /**
     * 0 is the sound line and 1 the vibration line.
     */
    private static int selected = 0;
    private BitmapFont font = new BitmapFont();

    public GameCanvas() {
        setFullScreenMode(true);
        canvas = this;
        appVersion = GloftDIT2.getInstance().getAppProperty("MIDlet-Version");
        try {
            // Opened with create set to true, so a first run gets an empty store and the defaults
            // stay.
            RecordStore options = RecordStore.openRecordStore("options", true);
            if (options.getNumRecords() > 0) {
                // Record ids start at 1, and any nonzero byte means on: a record {1, 0} leaves
                // sound on and vibration off.
                byte[] record = options.getRecord(1);
                soundEnabled = record[0] != 0;
                vibrationEnabled = record[1] != 0;
            }
            // Any failure jumps to the catch and leaves both options at their defaults.
            options.closeRecordStore();
        } catch (Exception e) {
            ErrorTracker.recordError(e, "LoadOptions()");
        }
        // A failed load is recorded but the game goes on; the unloaded font then measures and
        // draws every glyph as empty.
        if (!font.load("font.bin")) {
            ErrorTracker.recordError(new IOException("font.bin"), "LoadFont()");
        }
        // A space as wide as a glyph's body, so the words stand apart.
        font.spaceWidth = 8;
        try {
            // Every id plays the same blank placeholder sound.
            InputStream in = "".getClass().getResourceAsStream("/sound.mid");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole resource is copied into memory, so every id can get its own stream over
            // the same bytes.
            for (int b; (b = in.read()) != -1; ) {
                bytes.write(b);
            }
            in.close();
            byte[] sound = bytes.toByteArray();
            soundData = new InputStream[28];
            for (int i = 0; i < 28; i++) {
                // Each id needs its own stream because reading one consumes its position.
                soundData[i] = new ByteArrayInputStream(sound);
                // Id 22, for example, goes to tracks[3], which becomes music below.
                if (i >= 19) {
                    // Music tracks are preloaded and loop until stopped.
                    tracks[i - 19] = Manager.createPlayer(soundData[i], soundTypes[soundTypeIndex[i]]);
                    // Realized now, so later starts skip that step.
                    tracks[i - 19].realize();
                    // A loop count of -1 repeats until the player is stopped.
                    tracks[i - 19].setLoopCount(-1);
                }
            }
            // An exception above skips these lines, so all nine named fields stay null even if
            // some tracks were built.
            track19 = tracks[0];
            track20 = tracks[1];
            track21 = tracks[2];
            music = tracks[3];
            track23 = tracks[4];
            track24 = tracks[5];
            track25 = tracks[6];
            track26 = tracks[7];
            track27 = tracks[8];
        } catch (Exception e) {
            ErrorTracker.recordError(e, "LoadSound()");
        }
    }

    /**
     * The id of the sound playing now, or -1 when its player is not started.
     */
    public static int playingSound() {
        // Ids below 19, including -1, use currentPlayer; 22 uses tracks[3]; 28 has no player, so
        // it always yields -1.
        Player player = lastSound < 19 ? currentPlayer : lastSound <= 27 ? tracks[lastSound - 19] : null;
        return player != null && player.getState() == Player.STARTED ? lastSound : -1;
    }

    public void reclaimDisplay() {
        Display.getDisplay(GloftDIT2.getInstance()).setCurrent(this);
    }

    /**
     * Relies on the canvas saved by the constructor; the menu music id 22 loops with -1 only while
     * sound is on.
     */
    public static void refreshMenuState() {
        canvas.reclaimDisplay();
        canvas.repaint();
        if (soundEnabled) {
            GloftDIT2.requestSound(22, -1);
        }
    }

    public void pauseGame() {
        // The paused game is silent; startApp's refreshMenuState brings the music back.
        GloftDIT2.resetSounds();
        GloftDIT2.stopAllSounds();
    }

    public static void saveOptions() {
        // Same two-byte layout the constructor reads back.
        byte[] record = {(byte) (soundEnabled ? 1 : 0), (byte) (vibrationEnabled ? 1 : 0)};
        try {
            RecordStore options = RecordStore.openRecordStore("options", true);
            // Record 1 is overwritten when present; in a new store the added record becomes record
            // 1.
            if (options.getNumRecords() > 0) {
                options.setRecord(1, record, 0, 2);
            } else {
                options.addRecord(record, 0, 2);
            }
            options.closeRecordStore();
        } catch (Exception e) {
            ErrorTracker.recordError(e, "SaveOptions()");
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        drawLine(g, soundEnabled ? "SOUND ON" : "SOUND OFF", 0);
        drawLine(g, vibrationEnabled ? "VIBRATION ON" : "VIBRATION OFF", 1);
        // Drawn last, so the error shows on top of the menu.
        ErrorTracker.drawError(g);
    }

    private void drawLine(Graphics g, String text, int line) {
        // Width is the sum of glyph widths, and glyphs the font lacks add 0.
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i));
        }
        // Centred: text 96 wide on a 176-wide screen starts at x = 40.
        int x = (getWidth() - width) / 2;
        int y = getHeight() / 2 + (line * 2 - 1) * font.height;
        font.setColor(line == selected ? 0xffcc00 : 0xffffff);
        for (int i = 0; i < text.length(); i++) {
            // drawChar returns the advance, which moves x to the next glyph.
            x += font.drawChar(g, text.charAt(i), x, y);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP || action == DOWN) {
            // Two lines, so either key moves to the other one.
            selected ^= 1;
            // Id 0 plays once as the move sound.
            GloftDIT2.requestSound(0, 1);
        } else if (action == FIRE && selected == 0) {
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
                // Turning sound on brings the menu music back.
                GloftDIT2.requestSound(22, -1);
            } else {
                // Turning it off empties the queue and stops everything playing.
                GloftDIT2.resetSounds();
                GloftDIT2.stopAllSounds();
            }
        } else if (action == FIRE) {
            vibrationEnabled = !vibrationEnabled;
            if (vibrationEnabled) {
                // Id 28 is requested only when vibration is switched on.
                GloftDIT2.requestSound(28, 1);
            }
        }
        // Repaints after any key, handled or not.
        repaint();
    }
}
