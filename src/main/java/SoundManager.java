/*
 * Each instance owns one Player. setState replaces the music player with a looping MIDI tune; load
 * makes an effect's WAV player and records the instance in the shared loadedEffects; play rewinds
 * and restarts that effect. Every player is realized and prefetched when it is made, so a later
 * start has no data to load. stopAll walks loadedEffects to stop the effects, init drops the
 * entries whose player has been released, and release closes a player and clears enabled.
 */
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound players, on the MIDP media API. BubbleDragon.sound plays the music: tune 0 on
 * the title, 1 in the game, looping at volume. Every other instance plays one effect, loaded once
 * and played at BubbleDragon.sfxVolume. A player that the device cannot make or start is skipped,
 * so the game runs the same without sound.
 */
public final class SoundManager {
    /**
     * tunes is indexed by the state given to setState, and effects by the id given to load, so ids
     * run from 0 to 4.
     */
    private static final String[] tunes = {"/m0.mid", "/m1.mid"};
    private static final String[] effects = {"/e0.wav", "/e1.wav", "/e2.wav", "/e3.wav", "/e4.wav"};
    // 已加载的音效
    private static Vector loadedEffects = new Vector();

    /**
     * Passed to VolumeControl.setLevel, which takes 0 to 100.
     */
    public int volume = 0;
    // 音乐是否开着
    public boolean enabled = false;
    public byte state = 0;
    private Player player = null;

    /**
     * Forgets the effects released since the last load.
     */
    public static void init() {
        // Walks backwards so that removing an entry does not shift the ones still to be checked.
        for (int i = loadedEffects.size() - 1; i >= 0; i--) {
            if (((SoundManager) loadedEffects.elementAt(i)).player == null) {
                loadedEffects.removeElementAt(i);
            }
        }
    }

    /**
     * Stops every effect that is playing, so that the music can start.
     */
    public static void stopAll() {
        for (int i = 0; i < loadedEffects.size(); i++) {
            Player effect = ((SoundManager) loadedEffects.elementAt(i)).player;
            // A stop that fails is ignored so the rest are still stopped.
            try {
                if (effect != null) {
                    effect.stop();
                }
            } catch (MediaException e) {
            }
        }
    }

    private static Player createPlayer(String name, String type) {
        try {
            // Catching Throwable rather than only MediaException turns unchecked errors from a bad
            // resource or type into null too.
            Player created = Manager.createPlayer(SoundManager.class.getResourceAsStream(name), type);
            created.realize();
            created.prefetch();
            return created;
        } catch (Throwable t) {
            System.out.println("Sound Err:" + name);
            return null;
        }
    }

    private void setLevel(int level) {
        // A device without a volume control returns null and keeps its own level.
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
    }

    /**
     * Starts tune state (0 title, 1 game) from its beginning, looping at volume.
     */
    public void setState(byte state) {
        // Closes the previous tune first, so an instance never holds two music players.
        release();
        this.state = state;
        enabled = true;
        player = createPlayer(tunes[state], "audio/midi");
        if (player != null) {
            try {
                // -1 loops without end; the level is set before start so the tune begins at the
                // chosen volume.
                player.setLoopCount(-1);
                setLevel(volume);
                player.start();
            } catch (MediaException e) {
            }
        }
    }

    public void updateVolume() {
        if (player != null) {
            setLevel(volume);
        }
    }

    public void load(int id) {
        player = createPlayer(effects[id], "audio/x-wav");
        // Registered even when the player could not be made; init later drops such an entry,
        // because its player is null.
        loadedEffects.addElement(this);
    }

    /**
     * Plays the effect once from its start at the effects volume; at volume 0 it stays silent.
     */
    public void play() {
        if (player == null || BubbleDragon.sfxVolume == 0) {
            return;
        }
        try {
            // Stopping and rewinding first makes a repeated play restart the effect from its
            // beginning.
            player.stop();
            player.setMediaTime(0);
            // The shared effects volume is applied on every play, so a changed setting takes hold
            // on the next effect.
            setLevel(BubbleDragon.sfxVolume);
            player.start();
        } catch (MediaException e) {
        }
    }

    public void release() {
        if (player != null) {
            player.close();
            // Nulling the player makes play, updateVolume and init treat it as gone.
            player = null;
        }
        enabled = false;
    }
}
