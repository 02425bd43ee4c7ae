/*
 * Keeps at most one Player, since each play first stops and closes the previous cue.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Plays the sound cues /snd/ID.wav through the MIDP media API.
public final class Menu
{
    private Player player;

    public final void play(int id, boolean loop)
    {
        stop();
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
            player.realize();
            VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
            // Multiplying before dividing keeps precision: a volume of 1 gives level 33, 3 gives
            // 100.
            if(volume != null)
                volume.setLevel(SoundSettings.volume * 100 / 3);
            // A loop count of -1 repeats until stop; 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        }
        catch(Exception exception)
        {
            // Any failure closes the partial player, so the cue is skipped silently.
            stop();
        }
    }

    public final void stop()
    {
        if(player == null)
            return;
        try
        {
            // A stop error is ignored so close and the reset still run.
            player.stop();
        }
        catch(Exception exception) { }
        player.close();
        player = null;
    }
}
