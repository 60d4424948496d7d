/*
 * Runs the MIDlet lifecycle and one background sound thread that plays effects and music on
 * request. Callers use requestSound, which pushes an id onto a 20-entry stack and wakes the thread
 * while holding the lock of the soundThread object; runSoundLoop waits on that lock, pops the
 * newest id on each wake-up and then vibrates, starts a fresh one-shot Player from
 * GameCanvas.soundData, or switches to one of nine preloaded track players. soundTimer,
 * currentPlayer and lastSound are shared with GameCanvas through static fields. stopThread clears
 * soundThread to end the loop; startThread must run before any request or reset, since those lock
 * on that object.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class.
 * Handles sound playback, threading, and game lifecycle
 */
public class GloftDIT2 extends MIDlet implements Runnable {

    public static final long _id = -1L;

    private GameCanvas engine;
    /**
     * Both the worker thread and the monitor that requestSound, resetSounds, stopThread and the
     * loop synchronize on; null once stopThread has run.
     */
    public static Thread soundThread;
    /**
     * Last id requested, or -1 after resetSounds; when the loop wakes and finds -1 it closes the
     * one-shot player instead of popping.
     */
    public static int currentSound = -1;
    public static GloftDIT2 instance;
    /**
     * Used as a stack: pushSound writes at queueSize and popSound takes from the top, so the
     * newest request plays first.
     */
    public static int[] soundQueue = new int[20];
    public static int queueSize = 0;
    /**
     * Delay value of the last sound started, or 10 after any stop; new one-shot sounds are weighed
     * against it while a one-shot player is running.
     */
    public static int soundTimer = 10;

    public static GloftDIT2 getInstance() {
        return instance;
    }

    public GloftDIT2() {
        // Set global instance
        instance = this;
        // Started before the canvas loads, so the thread is waiting when startApp asks for music.
        startThread(this);
        engine = new GameCanvas();
        // The canvas is built after the thread starts, in the constructor, so it exists before
        // startApp or pauseApp use it.
        engine.reclaimDisplay();
    }

    public final void startApp() {
        GameCanvas.refreshMenuState();
    }

    public final void pauseApp() {
        engine.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        // Options are saved before the sound thread is stopped, and notifyDestroyed then tells the
        // platform the MIDlet has finished.
        GameCanvas.saveOptions();
        stopThread();
        notifyDestroyed();
    }

    /**
     * Body of the sound thread, since startThread passes this MIDlet as the thread's target.
     */
    public final void run() {
        GloftDIT2.runSoundLoop();
    }

    public static void runSoundLoop() {
        // Sound thread loop: runs until soundThread is cleared by stopThread()
        synchronized (soundThread) {
            // The whole loop body runs holding the soundThread lock, so callers of requestSound
            // block while a player is being created and started.
            while (Thread.currentThread() == soundThread) {
                try {
                    // wait releases the lock so requests can be pushed; a notifyAll sent while
                    // this thread is busy is not kept, so several pushes can land before one
                    // wake-up, and that pass plays only the newest while the rest wait for later
                    // notifications.
                    soundThread.wait();
                    // After stopThread the field is null, so this pass does nothing and the while
                    // test then ends the loop.
                    if (soundThread != null) {
                        if (GloftDIT2.currentSound != -1) {
                            int soundID;
                            // A wake-up with an empty stack, such as the one from resetSounds or a
                            // second notify, just waits again.
                            if ((soundID = GloftDIT2.popSound()) == -1) {
                                continue;
                            }
                            // Sound 28 triggers vibration instead of audio
                            if (soundID == 28) {
                                if (GameCanvas.vibrationEnabled) {
                                    Display.getDisplay(GloftDIT2.getInstance()).vibrate(500);
                                    GameCanvas.lastSound = soundID;
                                }
                                continue;
                            }
                            // Skipped when sound is off, no sound data is loaded, the id is
                            // negative, or GameCanvas.playingSound() already reports this id.
                            if (GameCanvas.soundEnabled && soundID >= 0 && GameCanvas.soundData != null &&
                                    GameCanvas.playingSound() != soundID) {
                                // While the one-shot player is started, a new sound whose delay
                                // is above soundTimer is dropped, not requeued.
                                if (GameCanvas.currentPlayer != null && soundTimer < GameCanvas.soundDelays[soundID] && GameCanvas.currentPlayer.getState() == Player.STARTED) {
                                    // Example: with soundTimer 5 and a one-shot still started, a
                                    // sound with delay 8 is dropped, while one with delay 3 goes
                                    // ahead and replaces it.
                                    continue;
                                }
                                // Every id other than 19 to 27 takes the one-shot path, where a
                                // new Player is built for each play.
                                if (soundID != 19 && soundID != 20 && soundID != 21 && soundID != 22 && soundID != 23 && soundID != 24 && soundID != 25 && soundID != 26 && soundID != 27) {
                                    try {
                                        System.out.println(new StringBuffer().append("INSOUND ").append(soundID).toString());
                                        // The previous one-shot player is closed first, so at most
                                        // one of them exists at a time.
                                        GloftDIT2.stopCurrentSound();
                                        // The sound's data stream is rewound to its start, since
                                        // an earlier play has already read it.
                                        GameCanvas.soundData[soundID].reset();
                                        // The content type comes from soundTypes, chosen per sound
                                        // through soundTypeIndex.
                                        GameCanvas.currentPlayer = Manager.createPlayer(GameCanvas.soundData[soundID], GameCanvas.soundTypes[GameCanvas.soundTypeIndex[soundID]]);
                                        // realize and prefetch come before getControl, so the
                                        // VolumeControl is looked up on a player that has acquired
                                        // its resources.
                                        GameCanvas.currentPlayer.realize();
                                        GameCanvas.currentPlayer.prefetch();
                                        System.out.println(new StringBuffer().append("Player state : ").append(GameCanvas.currentPlayer.getState()).toString());
                                        VolumeControl volControl = (VolumeControl) GameCanvas.currentPlayer.getControl("VolumeControl");
                                        // VolumeControl levels run from 0 to 100, and a higher
                                        // value is set to 100.
                                        volControl.setLevel(120);
                                        // Apply loop count
                                        GameCanvas.currentPlayer.setLoopCount(GameCanvas.loopCounts[soundID]);
                                        GameCanvas.currentPlayer.start();
                                        // Recorded only when start succeeds; a failure leaves the
                                        // previous value.
                                        soundTimer = GameCanvas.soundDelays[soundID];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Set even when creating or starting the player threw.
                                    GameCanvas.lastSound = soundID;
                                } else {
                                    // Sounds 19-27 use preloaded players; only one plays at a time
                                    try {
                                        // A track already started is left alone and
                                        // the others are not stopped, so repeating the same
                                        // request does not restart it.
                                        if (soundID == 19 && GameCanvas.track19.getState() != Player.STARTED) {
                                            GloftDIT2.stopPlayer(GameCanvas.track20);
                                            GloftDIT2.stopPlayer(GameCanvas.track21);
                                            GloftDIT2.stopPlayer(GameCanvas.music);
                                            GloftDIT2.stopPlayer(GameCanvas.track23);
                                            GloftDIT2.stopPlayer(GameCanvas.track24);
                                            GloftDIT2.stopPlayer(GameCanvas.track25);
                                            GloftDIT2.stopPlayer(GameCanvas.track26);
                                            GloftDIT2.stopPlayer(GameCanvas.track27);
                                            GameCanvas.track19.prefetch();
                                            GameCanvas.track19.start();

                                        } else if (soundID == 20 && GameCanvas.track20.getState() != Player.STARTED) {
                                            GloftDIT2.stopPlayer(GameCanvas.track19);
                                            GloftDIT2.stopPlayer(GameCanvas.track21);
                                            GloftDIT2.stopPlayer(GameCanvas.music);
                                            GloftDIT2.stopPlayer(GameCanvas.track23);
                                            GloftDIT2.stopPlayer(GameCanvas.track24);
                                            GloftDIT2.stopPlayer(GameCanvas.track25);
                                            GloftDIT2.stopPlayer(GameCanvas.track26);
                                            GloftDIT2.stopPlayer(GameCanvas.track27);
                                            GameCanvas.track20.prefetch();
                                            GameCanvas.track20.start();

                                        } else if (soundID == 21 && GameCanvas.track21.getState() != Player.STARTED) {
                                            GloftDIT2.stopPlayer(GameCanvas.track19);
                                            GloftDIT2.stopPlayer(GameCanvas.track20);
                                            GloftDIT2.stopPlayer(GameCanvas.music);
                                            GloftDIT2.stopPlayer(GameCanvas.track23);
                                            GloftDIT2.stopPlayer(GameCanvas.track24);
                                            GloftDIT2.stopPlayer(GameCanvas.track25);
                                            GloftDIT2.stopPlayer(GameCanvas.track26);
                                            GloftDIT2.stopPlayer(GameCanvas.track27);
                                            GameCanvas.track21.prefetch();
                                            GameCanvas.track21.start();

                                        } else if (soundID == 22 && GameCanvas.music.getState() != Player.STARTED) {
                                            GloftDIT2.stopPlayer(GameCanvas.track19);
                                            GloftDIT2.stopPlayer(GameCanvas.track20);
                                            GloftDIT2.stopPlayer(GameCanvas.track21);
                                            GloftDIT2.stopPlayer(GameCanvas.track23);
                                            GloftDIT2.stopPlayer(GameCanvas.track24);
                                            GloftDIT2.stopPlayer(GameCanvas.track25);
                                            GloftDIT2.stopPlayer(GameCanvas.track26);
                                            GloftDIT2.stopPlayer(GameCanvas.track27);
                                            GameCanvas.music.prefetch();
                                            GameCanvas.music.start();

                                        } else if (soundID == 23 && GameCanvas.track23.getState() != Player.STARTED) {
                                            GloftDIT2.stopPlayer(GameCanvas.track19);
                                            GloftDIT2.stopPlayer(GameCanvas.track20);
                                            GloftDIT2.stopPlayer(GameCanvas.track21);
                                            GloftDIT2.stopPlayer(GameCanvas.music);
                                            GloftDIT2.stopPlayer(GameCanvas.track24);
                                            GloftDIT2.stopPlayer(GameCanvas.track25);
                                            GloftDIT2.stopPlayer(GameCanvas.track26);
                                            GloftDIT2.stopPlayer(GameCanvas.track27);
                                            GameCanvas.track23.prefetch();
                                            GameCanvas.track23.start();

                                        } else if (soundID == 24 && GameCanvas.track24.getState() != Player.STARTED) {
                                            GloftDIT2.stopPlayer(GameCanvas.track19);
                                            GloftDIT2.stopPlayer(GameCanvas.track20);
                                            GloftDIT2.stopPlayer(GameCanvas.track21);
                                            GloftDIT2.stopPlayer(GameCanvas.music);
                                            GloftDIT2.stopPlayer(GameCanvas.track23);
                                            GloftDIT2.stopPlayer(GameCanvas.track25);
                                            GloftDIT2.stopPlayer(GameCanvas.track26);
                                            GloftDIT2.stopPlayer(GameCanvas.track27);
                                            GameCanvas.track24.prefetch();
                                            GameCanvas.track24.start();

                                        } else if (soundID == 25 && GameCanvas.track25.getState() != Player.STARTED) {
                                            GloftDIT2.stopPlayer(GameCanvas.track19);
                                            GloftDIT2.stopPlayer(GameCanvas.track20);
                                            GloftDIT2.stopPlayer(GameCanvas.track21);
                                            GloftDIT2.stopPlayer(GameCanvas.music);
                                            GloftDIT2.stopPlayer(GameCanvas.track23);
                                            GloftDIT2.stopPlayer(GameCanvas.track24);
                                            GloftDIT2.stopPlayer(GameCanvas.track26);
                                            GloftDIT2.stopPlayer(GameCanvas.track27);
                                            GameCanvas.track25.prefetch();
                                            GameCanvas.track25.start();

                                        } else if (soundID == 26 && GameCanvas.track26.getState() != Player.STARTED) {
                                            GloftDIT2.stopPlayer(GameCanvas.track19);
                                            GloftDIT2.stopPlayer(GameCanvas.track20);
                                            GloftDIT2.stopPlayer(GameCanvas.track21);
                                            GloftDIT2.stopPlayer(GameCanvas.music);
                                            GloftDIT2.stopPlayer(GameCanvas.track23);
                                            GloftDIT2.stopPlayer(GameCanvas.track24);
                                            GloftDIT2.stopPlayer(GameCanvas.track25);
                                            GloftDIT2.stopPlayer(GameCanvas.track27);
                                            GameCanvas.track26.prefetch();
                                            GameCanvas.track26.start();

                                        } else if (soundID == 27 && GameCanvas.track27.getState() != Player.STARTED) {
                                            GloftDIT2.stopPlayer(GameCanvas.track19);
                                            GloftDIT2.stopPlayer(GameCanvas.track20);
                                            GloftDIT2.stopPlayer(GameCanvas.track21);
                                            GloftDIT2.stopPlayer(GameCanvas.music);
                                            GloftDIT2.stopPlayer(GameCanvas.track23);
                                            GloftDIT2.stopPlayer(GameCanvas.track24);
                                            GloftDIT2.stopPlayer(GameCanvas.track25);
                                            GloftDIT2.stopPlayer(GameCanvas.track26);
                                            GameCanvas.track27.prefetch();
                                            GameCanvas.track27.start();
                                        }
                                        // Set for every id from 19 to 27, including when the
                                        // requested track was already playing and nothing changed.
                                        soundTimer = GameCanvas.soundDelays[soundID];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    GameCanvas.lastSound = soundID;
                                }
                                // Both continue statements return to the wait at the top of the
                                // loop.
                                continue;
                            }
                            continue;
                        } else {
                            // Reached when resetSounds set currentSound to -1, so only the
                            // one-shot player is closed; preloaded tracks keep playing.
                            GloftDIT2.stopCurrentSound();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait is printed and the loop carries on waiting.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the current sound player and resets the sound timer.
     */
    public static void stopCurrentSound() {
        // currentPlayer is cleared only after close succeeds; if close throws, the field keeps the
        // old player and the first such error is recorded.
        if (GameCanvas.currentPlayer != null) {
            try {
                GameCanvas.currentPlayer.close();
                GameCanvas.currentPlayer = null;
            } catch (Exception se) {
                ErrorTracker.recordError(se, "StopSound-3()");
            }
        }
        // Reset even when no player existed, so the next one-shot sound is not held back by the
        // delay gate.
        GloftDIT2.soundTimer = 10;
    }

    /**
     * Needs a non-null player, since getState is called on it; only a started player is stopped.
     */
    public static void stopPlayer(Player player) {
        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
                // deallocate after stop releases resources and returns the player to REALIZED,
                // which is why the loop calls prefetch again before start.
                player.deallocate();
            } catch (Exception se) {
                ErrorTracker.recordError(se, "StopSound-3()");
            }
        }
        // Resets the delay gate even when the player was not running.
        GloftDIT2.soundTimer = 10;
    }
    /**
     * An id of -1 is ignored; any other id is queued and the sound thread is woken.
     */
    public static void requestSound(int soundId, int loopCount) {
        if (soundId == -1) return;
        synchronized (GloftDIT2.soundThread) {
            GloftDIT2.currentSound = soundId;
            GloftDIT2.pushSound(soundId);
            // Store loop count for this sound
            if (soundId < 28) {
                GameCanvas.loopCounts[soundId] = loopCount;
            }
            GloftDIT2.soundThread.notifyAll();
        }
    }

    public static void startThread(Runnable target) {
        // The field is assigned before start, so the thread can lock on it as soon as it runs.
        soundThread = new Thread(target);
        soundThread.start();
    }

    public static void pushSound(int id) {
        // When the stack already holds 20 ids, the new request is dropped.
        if (GloftDIT2.queueSize >= GloftDIT2.soundQueue.length) {
            return;
        }
        GloftDIT2.soundQueue[GloftDIT2.queueSize++] = id;
    }

    public static int popSound() {
        // An empty stack returns -1, which the loop treats as nothing to play.
        if (GloftDIT2.queueSize <= 0) return -1;
        return GloftDIT2.soundQueue[--GloftDIT2.queueSize];
    }

    public static void stopThread() {
        // The thread is kept in a local because the field is nulled inside the block before
        // notifyAll, and the waiting thread must still be woken to see that and exit.
        Thread tmpThread = GloftDIT2.soundThread;
        synchronized (GloftDIT2.soundThread) {
            GloftDIT2.soundThread = null;
            tmpThread.notifyAll();
        }
    }

    public static void resetSounds() {
        // The stack is emptied and currentSound set to -1, so on waking the thread closes the
        // one-shot player and plays nothing queued.
        synchronized (GloftDIT2.soundThread) {
            // Cleared under the lock that requestSound and the sound loop hold to push and pop.
            GloftDIT2.queueSize = 0;
            GloftDIT2.currentSound = -1;
            GloftDIT2.soundThread.notifyAll();
        }
    }

    /**
     * Stops the nine preloaded track players but not the one-shot player; each call also resets
     * soundTimer to 10.
     */
    public static void stopAllSounds() {
        GloftDIT2.stopPlayer(GameCanvas.track19);
        GloftDIT2.stopPlayer(GameCanvas.track20);
        GloftDIT2.stopPlayer(GameCanvas.track21);
        GloftDIT2.stopPlayer(GameCanvas.music);
        GloftDIT2.stopPlayer(GameCanvas.track23);
        GloftDIT2.stopPlayer(GameCanvas.track24);
        GloftDIT2.stopPlayer(GameCanvas.track25);
        GloftDIT2.stopPlayer(GameCanvas.track26);
        GloftDIT2.stopPlayer(GameCanvas.track27);
    }
}
