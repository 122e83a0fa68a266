/*
 * Serves RTSP through HttpServer, set to RTSP/1.0 on the preference port (default 5554). Each
 * accepted connection gets a Session, which is kept in sessions and returned as the tag that
 * reaches handleRequest. finishRequest removes and stops that session, and close stops them all
 * before stopping the server. handleRequest checks the Session header and dispatches on the
 * method. It then adds the session, server, no-cache and CSeq headers and hands them back by
 * replacing the contents of the request's header map.
 */
package unnamed;

import android.util.Log;

import com.miv.rtspcamera.R;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtspServer implements HttpServer.RequestHandler {

	private Logger env;
	private NetworkManager manager;

	private final ArrayList<Session> sessions = new ArrayList<Session>();
	private HttpServer server;

	public RtspServer(Logger env, NetworkManager manager) {
		this.env = env;
		this.manager = manager;
	}

	
	@Override
	public Object handleConnection(Socket client, OutputStream stream) throws SocketException {
		// A 10-minute read timeout.
		client.setSoTimeout(600 * 1000); // 10 minutes
		client.setKeepAlive(true);
		Session session = new Session(env, manager, client, stream);
		synchronized (sessions) {
			sessions.add(session);
		}
		return session;
	}

	public void close() {
		try {
			synchronized (sessions) {
				for (Session session : sessions) {
					session.stop();
				}
			}

			env.cancelPending();
			server.stop();

		} catch (Exception e) {
			env.logWarning("RTSPServer", "close", e);
		}
	}

	@Override
	public void finishRequest(Object context) {
		if (context != null) {
			synchronized (sessions) {
				sessions.remove(context);
			}
			((Session)context).stop();
		}
	}

	public boolean start() {
		try {
			server = new HttpServer(env, this, null);
			server.setProtocol("RTSP", "1.0", false);
			server.setPort(App.getPreferences().getIntOrDefault(SettingKey.RTSP_SERVER_PORT, 5554));
			server.start();
			return true;

		} catch (Exception e) {
			env.logError("RTSPServer", "create", e);
		}
		return false;
	}

	@Override
	public byte[] handleRequest(InetAddress clientAddress, String command, String uri, HashMap<String, String> headers, byte[] body, Object tag) throws Exception {

		HashMap<String, String> response = new HashMap<String, String>();
		Session session = (Session)tag;

		String sessionId = headers.get("Session");

		// The match is on the prefix, so a client echoing the "id;timeout=60" value sent below
		// passes; any other id throws.
		if (sessionId != null)
			if (!sessionId.startsWith(session.getSessionId()))
				throw new Exception("Bad session id");
		
		String responseBody = null; 

		switch (command.toUpperCase()) {			
		case "OPTIONS":
			response.put("Public", "OPTIONS,DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE,GET_PARAMETER,SET_PARAMETER");
			break;

		case "DESCRIBE":
			HttpServer.putHeader(response, "Content-Base", uri);
			HttpServer.putHeader(response, "Content-Type", "application/sdp");

			// The Content-Base and Content-Type headers stay even when the 404 is set.
			if ((responseBody = session.describe(uri, clientAddress)) == null)
				HttpServer.setStatusCode(response, 404);

			break;

		case "SETUP":

			Matcher matcher = Pattern.compile(".+/(.+)/trackID=(\\w+)", Pattern.CASE_INSENSITIVE).matcher(uri);

			if (matcher.find()) {

				String streamId = matcher.group(1);
				String transport = headers.get("Transport");
				int trackId = Integer.parseInt(matcher.group(2));
				int clientPort = -1, clientRtcpPort = 0;
				boolean interleaved;

				matcher = Pattern.compile("client_port=(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE).matcher(transport);
				// A client_port pair means UDP; otherwise the session is treated as interleaved
				// TCP. With neither pair present, clientPort stays -1 and the reply is 400.
				if (interleaved = !matcher.find()) {
					matcher = Pattern.compile("interleaved=(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE).matcher(transport);
					if (matcher.find()) {
						clientPort = Integer.parseInt(matcher.group(1));
						clientRtcpPort = Integer.parseInt(matcher.group(2));
					}
				} else {
					clientPort = Integer.parseInt(matcher.group(1));
					clientRtcpPort = Integer.parseInt(matcher.group(2));
				}

				if (clientPort == -1) {
					HttpServer.setStatusCode(response, 400);
				} else {
					// info holds the SSRC, then the server RTP and RTCP ports, which are 0 when
					// interleaved.
					int info[] = session.setupStream(streamId, trackId, clientAddress, clientPort, interleaved);

					if (info == null)
						HttpServer.setStatusCode(response, 400);
					else
						HttpServer.putHeader(response, "Transport", 

								(interleaved ? "RTP/AVP/TCP;unicast;" : "RTP/AVP/UDP;unicast;")
								+ "ssrc=" + Integer.toHexString(info[0]) + (interleaved ?

										";interleaved=" + clientPort + "-" + clientRtcpPort
										:
											";destination=" + NetUtil.getHostAddressString(clientAddress)
											+ ";client_port=" + clientPort + "-" + clientRtcpPort
											+ ";server_port=" + info[1] + "-" + info[2])
											+ ";mode=play");
				}
			} else {
				HttpServer.setStatusCode(response, 400);
			}
			break;

		case "PLAY":
			if (!session.setPlaying(true, headers.get("Range"), response))
				HttpServer.setStatusCode(response, 400);
			
			// The connected notification is shown even when PLAY was answered with 400.
			App.showNotification(App.getContext().getResources().getString(R.string.connected) + ": " + clientAddress.getHostAddress());
			break;

		case "PAUSE":
			session.setPlaying(false, null, null);
			break;

		case "TEARDOWN":
			session.close();
			break;

		case "GET_PARAMETER":
			break;

		case "SET_PARAMETER":
			break;

		default:
			env.logMessage("RTSPServer", "Unknown RTSP command: " + command);
			HttpServer.setStatusCode(response, 400);
			break;
		}

		Log.i("RTSPServer", command);

		// Every reply, including errors, carries these headers.
		HttpServer.putHeader(response, "Session", session.getSessionId() + ";timeout=60");
		HttpServer.setServer(response, "RTSP Camera Server (Android) ver. 1.10");
		HttpServer.putNoCacheHeaders(response);

		String headerCSeq = headers.get("CSeq");
		if (headerCSeq != null)
			HttpServer.putHeader(response, "CSeq", headerCSeq);

		// The caller's header map becomes the response headers; the returned bytes are only the
		// body.
		headers.clear();
		headers.putAll(response);

		// Only a successful DESCRIBE sets a body; every other method returns null.
		return responseBody == null ? null : 
			responseBody.getBytes("UTF-8");
	}
}
