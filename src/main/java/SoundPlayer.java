/*
 * Plays numbered sound tracks through the MIDP media API. A map resource read at construction
 * links each track number to a resource index, and each resource to a format code. The static
 * flags word controls the mode: with bit 0x80 a new Player is built from the resource on every
 * play; otherwise one cached Player per resource is realized up front. playTrack checks the
 * request and stops or closes what is playing, then calls startTrack either directly or through a
 * CallbackThread. Flags, volume and the playing Player are static and shared by every instance.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private static int loopCount;
    /**
     * Bits: 0x80 builds a Player per play, 2 prefetches at load, 4 starts through a thread, 8
     * keeps a started track from being cut off, 0x10 prefetches on start, 0x20 deallocates when
     * switching to a resource other than the last prefetched one.
     */
    private static int flags;
    /**
     * Set while a threaded start is pending; playTrack drops every request until startTrack clears
     * it.
     */
    private static boolean switching = false;
    private static int resumeIndex = -1;
    private Player[] players;
    private static Player current;
    /**
     * Maps a track number to a resource index; a value outside 0..typeCount-1 makes playTrack do
     * nothing.
     */
    private static byte[] trackMap;
    private static byte[] typeMap;
    private static byte trackCount;
    private static byte typeCount;
    /**
     * Only known codes overwrite this, so a resource with code 4, 5 or an unknown code opens with
     * the type chosen before it.
     */
    private static String mimeType = "0";
    private int currentIndex = -1;
    private int prefetchedIndex = -1;
    private static int volume;

    public SoundPlayer() {
        try {
            InputStream stream;
            // Map layout: a count byte, that many track bytes, then a second count byte and that
            // many type bytes.
            trackMap = new byte[trackCount = (byte) (stream = Globals.openResource("/s.map")).read()];
            for (int i = 0; i < trackCount; i++) {
                trackMap[i] = (byte) stream.read();
            }
            typeMap = new byte[typeCount = (byte) stream.read()];
            for (int i = 0; i < typeCount; i++) {
                typeMap[i] = (byte) stream.read();
            }
            stream.close();
        } catch (Exception e) {
            // If reading throws, the players, loop count and volume are not set up by this
            // constructor.
            return;
        }
        if ((flags & 0x80) == 0) {
            players = new Player[typeCount];
            for (int i = 0; i < typeCount; i++) {
                selectMimeType(i);
                try {
                    // Resources are named by index, so resource 3 is read from "/3".
                    InputStream stream = Globals.openResource("/" + i);
                    players[i] = Manager.createPlayer(stream, mimeType);
                    players[i].realize();
                    players[i].addPlayerListener(CGame.canvas);
                    if ((flags & 2) != 0) {
                        players[i].prefetch();
                    }
                } catch (Exception e) {
                    // A failed load leaves a null slot, and playTrack refuses that track.
                    continue;
                }
            }
        }
        loopCount = 1;
        setVolume(100);
    }

    private static void selectMimeType(int i) {
        switch (typeMap[i]) {
            case 3:
                mimeType = "audio/x-tone";
                return;
            case 4:
            case 5:
                return;
            case 6:
                mimeType = "audio/midi";
                return;
            case 7:
                mimeType = "audio/x-wav";
                return;
            case 8:
                mimeType = "audio/mpeg";
                return;
            case 9:
                mimeType = "audio/amr";
                break;
            default:
                break;
        }
    }

    /**
     * A negative track only stops the current one; out-of-range numbers and requests made while
     * switching is set are ignored.
     */
    public final void playTrack(int i) {
        if (typeCount == 0) {
            return;
        }
        if (i >= trackCount) {
            return;
        }
        if (switching) {
            return;
        }
        if (i < 0) {
            if (currentIndex >= 0) {
                stopCurrent();
            }
            return;
        }
        byte track;
        // Example: trackMap[5] = 2 with typeCount 3 plays resource 2, while a mapped -1 or 3 falls
        // through and nothing happens.
        if ((track = trackMap[i]) >= 0 && track < typeCount) {
            if ((SoundPlayer.flags & 0x80) == 0 && (players == null || players[track] == null)) {
                return;
            }
            if (current != null || currentIndex >= 0) {
                if ((SoundPlayer.flags & 8) != 0 && current.getState() == Player.STARTED) {
                    return;
                }
                if ((SoundPlayer.flags & 0x80) != 0) {
                    try {
                        current.close();
                        current = null;
                        currentIndex = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (SoundPlayer.flags >= 32) {
                    // Reached when flags is 32 or more, so at least one bit from 0x20 up is set;
                    // 0x80 was handled above.
                    stopCurrent();
                    if ((SoundPlayer.flags & 0x20) != 0 && this.prefetchedIndex != track) {
                        try {
                            if (current != null) {
                                current.deallocate();
                            }
                            currentIndex = -1;
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Cleared so the resume check in startTrack never blocks this request, even for the
            // track just stopped.
            resumeIndex = -1;
            if ((SoundPlayer.flags & 4) == 0) {
                startTrack(track);
                return;
            }
            // startTrack resets this when it ends, including after a failure.
            switching = true;
            new CallbackThread(track, this).start();
            return;
        }
    }

    public final void startTrack(int index) {
        if (resumeIndex == index) {
            return;
        }
        try {
            if ((flags & 0x80) != 0) {
                selectMimeType(index);
                (current = Manager.createPlayer(Globals.openResource("/" + index), mimeType)).realize();
            } else {
                current = players[index];
            }
            current.addPlayerListener(CGame.canvas);
            // A repeated start of the last prefetched resource skips the prefetch.
            if ((flags & 0x10) != 0 && this.prefetchedIndex != index) {
                current.prefetch();
                this.prefetchedIndex = index;
            }
            VolumeControl control;
            if ((control = (VolumeControl) current.getControl("VolumeControl")) != null) {
                control.setLevel(volume);
            }
            current.setLoopCount(loopCount);
            try {
                // Rewinding can fail; the error is ignored so playback still starts.
                current.setMediaTime(0L);
            } catch (Exception e1) {
            }
            current.start();
            currentIndex = index;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        switching = false;
    }

    private void stopCurrent() {
        try {
            // The Player is stopped but not released, so a cached one stays usable.
            resumeIndex = currentIndex;
            try {
                if (current != null && current.getState() == Player.STARTED) {
                    current.stop();
                }
            } catch (Exception e) {
            }
            currentIndex = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stops every started Player but leaves currentIndex and resumeIndex unchanged.
     */
    public final void stopAll() {
        try {
            if (current != null && current.getState() == Player.STARTED) {
                current.stop();
            }
            for (int i = 0; i < typeCount; i++) {
                if (players != null && players[i] != null && players[i].getState() == Player.STARTED) {
                    players[i].stop();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clamped to 0..100, for example 150 becomes 100 and -5 becomes 0; the level reaches a Player
     * only in startTrack.
     */
    public static void setVolume(int volume) {
        SoundPlayer.volume = volume;
        if (volume > 100) {
            SoundPlayer.volume = 100;
            return;
        }
        if (SoundPlayer.volume < 0) {
            SoundPlayer.volume = 0;
        }
    }

    public static int getFlags() {
        return flags;
    }

    public static void setFlags(int flags) {
        SoundPlayer.flags = flags;
    }

    /**
     * Any exception ends the loop and leaves the remaining players open.
     */
    public final void releasePlayers() {
        if (players == null) {
            return;
        }
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].close();
                    players[i] = null;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
