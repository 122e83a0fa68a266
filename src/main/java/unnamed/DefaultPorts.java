/*
 * Fallback video and audio port numbers passed when reading configured ports.
 */
package unnamed;

public class DefaultPorts {
    public static int defaultVideoPort = 5006;
    public static int defaultAudioPort = 5004;
}
