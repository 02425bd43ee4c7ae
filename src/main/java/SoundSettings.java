/**
 * Holds one process-wide volume level in a public static field.
 */
public final class SoundSettings
{
    /**
     * Starts at 1, and any code can reassign it.
     */
    public static int volume = 1;
}
