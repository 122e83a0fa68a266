/*
 * Builds the SDP text sent to a client: session-level lines first, then a video media section and
 * an audio media section, each using a port read from settings with a default.
 */
package unnamed;

import java.net.InetAddress;

public class SdpBuilder {
    public static String buildSessionDescription(InetAddress client) throws Exception {
        StringBuilder sdp = new StringBuilder();
        appendSessionHeaders(sdp, client);
        SdpWriter.appendVideoMedia(sdp, App.getSettings().getPort(NetEndpoint.NET_VIDEO_PORT, DefaultPorts.defaultVideoPort));
        AudioConfigParser.appendAudioMedia(sdp, App.getSettings().getPort(NetEndpoint.NET_AUDIO_PORT, DefaultPorts.defaultAudioPort));
        return sdp.toString();
    }

    public static void appendSessionHeaders(StringBuilder sdp, InetAddress client) {
        // session id and version
        long sessId = System.currentTimeMillis();
        // The same value fills both the session id and the version in the o= line.
        long sessVers = (sessId - sessId / 1000 * 1000 >> 32) / 1000 & (sessId / 1000 << 32);
        sdp.append("v=0\r\n"); // version
        InetAddress serverAddress = NetUtil.getLocalAddressOrFallback();
        // If no local address can be found, the o= line is left out.
        if (serverAddress != null) {
            sdp.append("o=- "+sessVers+" "+sessVers+" IN " + NetUtil.formatAddress(serverAddress) + "\r\n");
        }
        sdp.append("s=" + SessionConfig.SESSION_NAME + "\r\n"); // session name
        sdp.append("i=N/A\r\n"); // description
        sdp.append("c=IN " + NetUtil.formatAddress(client) + "\r\n"); // connection information.
        sdp.append("t=0 0\r\n"); // time
        sdp.append("a=recvonly\r\n"); // mode
    }
}
