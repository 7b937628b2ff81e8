/*
 * Plays one audio resource at a time through the MIDP media API, with sound and vibration switches
 * and a shared volume level. createPlayer builds a Player from a localised stream and picks the
 * MIME type from bits of the resource id. play stops the previous player before it stores and
 * starts a new one in currentPlayer. The volume moves in steps of ten between 0 and 100. Each new
 * player gets the volume in createPlayer, and adjustVolume applies it to the current player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound {

    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    private static Player currentPlayer = null;
    private static int volume = 30;

    /**
     * The result is a realized player with the volume set, or null when creation fails. For
     * example, 0x0b000123 masked with 0x1f000000 gives 0x0b000000, which selects MIDI.
     */
    private static Player createPlayer(int resourceId){
        Player resultPlayer;
        resultPlayer = null;

        int typeBits;
        String mimeType;

        // Bits 24 to 28 of the resource id select the audio format
        typeBits = resourceId & 0x1f000000;
        if (typeBits == 0x0b000000) {
            mimeType = "audio/midi";
        } else if (typeBits == 0x0a000000) {
            mimeType = "audio/mpeg";
        } else {
            mimeType = "audio/x-wav";
        }

        java.io.DataInputStream stream = null;
        try {
            // The stream is assigned inside the call so the catch block can still reach it if the
            // player was never created.
            resultPlayer = Manager.createPlayer(stream = Localiser.openStream(resourceId), mimeType);

            resultPlayer.realize();

            VolumeControl control = (VolumeControl) resultPlayer.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Exception e) {
            // A stream that no player took is closed here.
            try {
                if (resultPlayer == null && stream != null) {
                    Localiser.closeStream(stream);
                }
            } catch (Exception closeError) {
            }
        }

        return resultPlayer;
    }

    /**
     * A zero id or disabled sound does nothing. A loop count of -1 repeats the sound indefinitely.
     * Errors while starting are swallowed.
     */
    public static void play(int resourceId, boolean looping) {
        if (soundEnabled && resourceId != 0) {

            if (soundEnabled && resourceId != 0) {
                stop();

                Player player = createPlayer(resourceId);
                currentPlayer = player;
                try {
                    if (looping) {
                        player.setLoopCount(-1);
                    }
                    player.start();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Starting from 30, the level stays a multiple of ten. At 100, another increase is clamped
     * back to 100.
     */
    public static void adjustVolume(boolean increase) {
        if (increase) {
            volume += 10;
            if (volume > 100) {
                volume = 100;
            }
        } else {
            volume -= 10;
            if (volume < 0) {
                volume = 0;
            }
        }

        try {
            Player player;
            VolumeControl control;
            if ((player = currentPlayer) != null) {
                if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
                    control.setLevel(volume);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Errors from stop are ignored so that close still runs. Clearing currentPlayer makes a second
     * call return early.
     */
    public static void stop() {
        Player player;
        if ((player = currentPlayer) == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        player.close();
        currentPlayer = null;
    }

    /**
     * The duration is passed unchanged to Display.vibrate, where it is in milliseconds.
     */
    public static void vibrate(int duration) {
        if (!vibrationEnabled) {
            return;
        }
        GameMain.display.vibrate(duration);
    }
}
