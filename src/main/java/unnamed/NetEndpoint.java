/*
 * Keys for network settings: the IP address, the video port and the audio port.
 */
package unnamed;

public enum NetEndpoint {
	NET_IP, NET_VIDEO_PORT, NET_AUDIO_PORT
}
