public final class SoundSettings
{
    public static int defaultMultiplier = 1;
}
