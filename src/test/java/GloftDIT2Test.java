/*
 * Launches the built MIDlet JAR in headless MicroEmulator before each test, with an in-memory
 * record store, and destroys it afterwards. Reflection helpers read and set static fields named as
 * "Class.field", or as a bare GameCanvas field, and call methods by name. Every wait polls for at
 * most five seconds. key waits for the display to handle a key event, and settle waits for the
 * sound thread to drain its queue. paint renders the current canvas into a 176 by 220 image, so
 * tests can count pixels of a colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet JAR in MicroEmulator, as the phone does, and reaches the game's classes
 * through the emulator's class loader.
 */
public class GloftDIT2Test {

    private MIDlet midlet;
    private ClassLoader game;

    /**
     * Launch counts as done once the menu music is started and something is on the display.
     */
    private void start(String rms) throws Exception {
        // The test fonts are reached on the MIDlet's class path, as the game's own font is in its JAR.
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "relaxed", "--appclasspath",
                System.getProperty("test.fonts"), System.getProperty("midlet.jar")});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Game classes must be loaded through this loader, or Class.forName would give different
        // classes, and the assertSame on the canvas class would fail.
        game = midlet.getClass().getClassLoader();
        waitFor(() -> state("music") == Player.STARTED && display().getCurrent() != null);
    }

    @Before
    public void startGame() throws Exception {
        // Options kept in memory do not carry over from one test to the next.
        start("memory");
    }

    @After
    public void exitGame() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    private Field field(String name) throws Exception {
        // "GloftDIT2.queueSize" reads field queueSize of GloftDIT2, while "lastSound" reads
        // GameCanvas.lastSound.
        String[] parts = name.split("\\.");
        Field f = Class.forName(parts.length > 1 ? parts[0] : "GameCanvas", true, game)
                .getDeclaredField(parts[parts.length - 1]);
        // Needed for private fields such as queueSize and tracks.
        f.setAccessible(true);
        return f;
    }

    private Object get(String name) throws Exception {
        // The null target limits get and set to static fields.
        return field(name).get(null);
    }

    private void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Calls a method by name on an object, or on a class of the game named as a string. */
    private Object call(Object target, String name, Object... args) throws Exception {
        // A string target means a static call; any other object is searched from its class up
        // through its superclasses, so a protected method like paint is found.
        Class<?> c = target instanceof String ? Class.forName((String) target, true, game) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches on name and argument count only, and the first match wins.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private int state(String player) throws Exception {
        Player p = (Player) get(player);
        // A player not built yet counts as closed, so waits poll instead of throwing.
        return p == null ? Player.CLOSED : p.getState();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses a key and waits until the canvas has handled it: the emulator queues key events. */
    private void key(int gameAction) throws Exception {
        // The game action is turned into the device key code through the canvas.
        display().keyPressed(((Canvas) display().getCurrent()).getKeyCode(gameAction));
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the countdown shows the key was
        // handled.
        display().getDisplay().callSerially(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }

    private void request(int id, int loopCount) throws Exception {
        call("GloftDIT2", "requestSound", id, loopCount);
    }

    /** Waits until the sound thread has taken every queued request and handled it. */
    private void settle() throws Exception {
        // An empty queue only shows the request was taken; the sleep gives the thread time to act
        // on it.
        waitFor(() -> (Integer) get("GloftDIT2.queueSize") == 0);
        Thread.sleep(200);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            // Fails with "timed out" once the five-second deadline passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private Image paint() throws Exception {
        Image image = Image.createImage(176, 220);
        // paint is called directly on the canvas, so the image holds exactly what the canvas
        // draws.
        call(display().getCurrent(), "paint", image.getGraphics());
        return image;
    }

    private static int count(Image image, int rgb) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int p : pixels) {
            // The alpha byte is masked off, so only RGB is compared.
            n += (p & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startShowsTheMenuAndPlaysItsMusic() throws Exception {
        assertSame(Class.forName("GameCanvas", true, game), display().getCurrent().getClass());
        assertTrue(((Thread) get("GloftDIT2.soundThread")).isAlive());
        // 22 is the menu music requested when the menu is shown.
        assertEquals(22, get("lastSound"));
        // The selected line is drawn in the highlight colour.
        assertTrue(count(paint(), 0xffcc00) > 0);
    }

    @Test
    public void menuMovesAndSwitchesTheOptions() throws Exception {
        // DOWN selects vibration and plays move sound 0.
        key(Canvas.DOWN);
        waitFor(() -> (Integer) get("lastSound") == 0 && state("currentPlayer") == Player.STARTED);
        key(Canvas.FIRE);
        assertEquals(false, get("vibrationEnabled"));
        // With vibration off, a request for id 28 leaves lastSound at 0, so it does not play.
        request(28, 1);
        settle();
        assertEquals(0, get("lastSound"));
        // Switching vibration back on requests id 28 itself.
        key(Canvas.FIRE);
        waitFor(() -> (Integer) get("lastSound") == 28);

        // UP goes back to the sound line, and FIRE turns sound off.
        key(Canvas.UP);
        key(Canvas.FIRE);
        assertEquals(false, get("soundEnabled"));
        assertTrue(state("music") != Player.STARTED);
        waitFor(() -> get("currentPlayer") == null);
        // While sound is off, an effect request starts no player.
        request(1, 1);
        settle();
        assertNull(get("currentPlayer"));
        key(Canvas.FIRE);
        waitFor(() -> state("music") == Player.STARTED);
    }

    @Test
    public void soundEffectsPlayWithTheirLoopCounts() throws Exception {
        request(3, 1);
        waitFor(() -> (Integer) get("lastSound") == 3 && state("currentPlayer") == Player.STARTED);
        // A loop count of 2 ends up stored at index 5.
        request(5, 2);
        waitFor(() -> (Integer) get("lastSound") == 5 && state("currentPlayer") == Player.STARTED);
        assertEquals(2, ((int[]) get("loopCounts"))[5]);
    }

    @Test
    public void aTrackStopsTheOneBefore() throws Exception {
        // Track 19 starting stops the menu music, and track 23 then stops track 19.
        request(19, -1);
        waitFor(() -> state("track19") == Player.STARTED);
        assertTrue(state("music") != Player.STARTED);
        request(23, -1);
        waitFor(() -> state("track23") == Player.STARTED);
        assertTrue(state("track19") != Player.STARTED);
    }

    @Test
    public void resetAndStopAllSilence() throws Exception {
        request(1, 1);
        waitFor(() -> state("currentPlayer") == Player.STARTED);
        Player effect = (Player) get("currentPlayer");
        call("GloftDIT2", "resetSounds");
        // resetSounds closes the playing effect and clears currentPlayer.
        waitFor(() -> effect.getState() == Player.CLOSED && get("currentPlayer") == null);
        call("GloftDIT2", "stopAllSounds");
        assertTrue(state("music") != Player.STARTED);

        // While the sound thread holds its lock to pop, a reset waits instead of emptying the queue.
        FutureTask<Object> reset = new FutureTask<>(() -> call("GloftDIT2", "resetSounds"));
        synchronized (get("GloftDIT2.soundThread")) {
            set("GloftDIT2.queueSize", 1);
            new Thread(reset).start();
            // The sleep gives the reset thread time to reach the lock, so the count staying at 1
            // shows it is blocked.
            Thread.sleep(200);
            assertEquals(1, get("GloftDIT2.queueSize"));
        }
        // Once the lock is released, the reset finishes and empties the queue.
        reset.get(5, TimeUnit.SECONDS);
        assertEquals(0, get("GloftDIT2.queueSize"));
    }

    @Test
    public void pauseResumeAndExitKeepTheOptions() throws Exception {
        exitGame();
        // A file-backed store keeps the options across exit and restart.
        start("file");
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(state("music") != Player.STARTED);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(() -> state("music") == Player.STARTED);

        // Starts from whatever value is stored, so the check is that it comes back flipped.
        boolean vibration = (Boolean) get("vibrationEnabled");
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        Thread sound = (Thread) get("GloftDIT2.soundThread");
        exitGame();
        // Destroying the app ends the sound thread.
        sound.join(5000);
        assertFalse(sound.isAlive());
        start("file");
        assertEquals(!vibration, get("vibrationEnabled"));
        // Sound was never touched, so it stays on.
        assertEquals(true, get("soundEnabled"));
    }

    @Test
    public void theFirstErrorIsShownOnce() throws Exception {
        assertEquals(0, count(paint(), 0xff0000));
        call("ErrorTracker", "recordError", new Exception("first"), "First()");
        call("ErrorTracker", "recordError", new Exception("second"), "Second()");
        // The first error stays pending, and the second is ignored while it does.
        assertEquals("First()", get("ErrorTracker.pendingContext"));
        // Read from the JAR's MIDlet-Version.
        assertEquals("1.0.0", get("appVersion"));
        assertTrue(count(paint(), 0xff0000) > 0);
        // The error is drawn on one paint only; the next paint shows no red.
        assertEquals(0, count(paint(), 0xff0000));

        call("ErrorTracker", "recordError", new Exception("third"), "Third()");
        // A pending error cleared before any paint is never drawn.
        call("ErrorTracker", "clearError");
        assertEquals(0, count(paint(), 0xff0000));
    }

    @Test
    public void theQueueIsLastInFirstOutAndHoldsTwenty() throws Exception {
        // Id -1 is not queued, and the music stays the current sound.
        request(-1, 0);
        assertEquals(0, get("GloftDIT2.queueSize"));
        assertEquals(22, get("GloftDIT2.currentSound"));
        // Twenty-one pushes onto a twenty-slot stack: the last one, 20, is dropped, so the pops
        // return 19 and then 18.
        for (int i = 0; i < 21; i++) {
            call("GloftDIT2", "pushSound", i);
        }
        assertEquals(20, get("GloftDIT2.queueSize"));
        assertEquals(19, call("GloftDIT2", "popSound"));
        assertEquals(18, call("GloftDIT2", "popSound"));
        set("GloftDIT2.queueSize", 0);
        // An empty queue pops -1.
        assertEquals(-1, call("GloftDIT2", "popSound"));
    }

    @Test
    public void theLoopDropsWhatWouldCutInOrRestart() throws Exception {
        // While effect 0 (delay 10) plays, effect 10 (delay 20) is dropped and effect 1 (delay 10) is not.
        request(0, 1);
        waitFor(() -> (Integer) get("lastSound") == 0 && state("currentPlayer") == Player.STARTED);
        request(10, 1);
        settle();
        // After settling, lastSound is still 0, so effect 10 was dropped.
        assertEquals(0, get("lastSound"));
        request(1, 1);
        waitFor(() -> (Integer) get("lastSound") == 1);

        // The started music is neither restarted nor does it stop the other tracks.
        ((Player) get("track19")).start();
        set("GloftDIT2.soundTimer", 15);
        request(22, -1);
        // The timer falls from 15 to 10, the delay of id 22, while track 19 keeps playing.
        waitFor(() -> (Integer) get("GloftDIT2.soundTimer") == 10);
        assertEquals(Player.STARTED, state("track19"));
        // Asked for again while it is the sound playing now, it is skipped before the track code.
        set("GloftDIT2.soundTimer", 15);
        request(22, -1);
        settle();
        // The timer left at 15 shows nothing was handled.
        assertEquals(15, get("GloftDIT2.soundTimer"));
    }

    private Object font() throws Exception {
        // A fresh font object from the game's loader on every call.
        return Class.forName("BitmapFont", true, game).newInstance();
    }

    private boolean load(Object font, String file) throws Exception {
        return (Boolean) call(font, "load", file);
    }

    private Image draw(Object font, char c, int advance) throws Exception {
        Image image = Image.createImage(20, 20);
        call(font, "setColor", 0x00ff00);
        // drawChar must return the expected advance.
        assertEquals(advance, call(font, "drawChar", image.getGraphics(), c, 0, 0));
        return image;
    }

    @Test
    public void theGameFontDrawsAndMeasures() throws Exception {
        Object font = font();
        assertTrue(load(font, "font.bin"));
        // 'S' is 12 wide in the game font and leaves green pixels.
        assertEquals(12, call(font, "charWidth", 'S'));
        assertTrue(count(draw(font, 'S', 12), 0x00ff00) > 0);
        int space = font.getClass().getField("spaceWidth").getInt(font);
        // A space advances by spaceWidth but draws nothing.
        assertEquals(0, count(draw(font, ' ', space), 0x00ff00));
        assertEquals(0, count(draw(font, '?', 0), 0x00ff00));
        // A glyph missing from the font draws nothing and measures 0.
        assertEquals(0, call(font, "charWidth", '?'));
    }

    @Test
    public void fontOutlinesAndFailedLoads() throws Exception {
        Object font = font();
        assertTrue(load(font, "/two-bit.bin"));
        // With outlineColor blue, 'A' in this font leaves one green pixel and one blue outline
        // pixel, and advances 2.
        font.getClass().getField("outlineColor").set(font, 0xff0000ff);
        Image image = draw(font, 'A', 2);
        assertEquals(1, count(image, 0x00ff00));
        assertEquals(1, count(image, 0x0000ff));
        font.getClass().getField("outline").set(font, false);
        // With outline off, no blue is drawn.
        assertEquals(0, count(draw(font, 'A', 2), 0x0000ff));

        assertFalse(load(font(), "missing.bin"));
        Object cut = font();
        // A font whose load failed draws nothing and measures 0.
        assertFalse(load(cut, "cut.bin"));
        assertEquals(0, count(draw(cut, 'S', 0), 0x00ff00));
        assertEquals(0, call(cut, "charWidth", 'S'));
    }
}
