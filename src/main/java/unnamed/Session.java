/*
 * Holds one RTSP client connection and its per-track RTP sockets. describe picks a RecordsPlayer
 * for the URI, or falls back to a live SDP description when none is returned. setupStream takes
 * each track either from the live OutputControl, where query parameters and the names "back" or
 * "front" can change capture settings first, or from that player. setPlaying pauses or resumes
 * every socket. close hands live sockets back to OutputControl, closes them, releases the player
 * and closes the client socket.
 */
package unnamed;

import android.hardware.Camera;
import android.util.Log;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;

public class Session {

	private Logger env;

	private NetworkManager manager;

	private RecordsPlayer source;
	private RtpSocket[] rtpSockets = null;

	private String sessionId;
	private Socket socket;
	private OutputStream output;

	public Session(Logger env, NetworkManager manager, Socket socket, OutputStream output) {
		this.env = env;
		this.manager = manager;

		this.socket = socket;
		this.output = output;
		
		// The current time in ms modulo 1,000,000,000, so at most 9 digits; two sessions created
		// in the same millisecond share an id.
		this.sessionId = Integer.toString((int) (System.currentTimeMillis() % 1000000000));
	}

	// Returns false when the active camera was switched to the requested facing
	private boolean selectCamera(int facing) {
		Preferences settings = App.getPreferences();
		int activeCamera = settings.getInt(CameraKey.CAMERA_ACTIVE_CAMERA);

		// The camera changes only when the active one faces the other way. If no camera faces the
		// requested way, nothing changes and true is returned.
		if (settings.getIndexedInt(CameraKey.CAMERA__FACING, activeCamera) != facing) {
			int count = settings.getIntOrDefault(CameraKey.CAMERA_NUMBER_OF_CAMERAS, 0);
			for (int i = 0; i < count; i++)
				if (settings.getIndexedInt(CameraKey.CAMERA__FACING, i) == facing) {
					settings.setInt(CameraKey.CAMERA_ACTIVE_CAMERA, i);
					env.postMessage("Session", CaptureService.ServiceAction.UPDATE_CAPTURE);
					return false;
				}
		}

		return true;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String describe(String uri, InetAddress clientAddress) throws Exception {

		// Each DESCRIBE replaces source; null means the session serves the live stream.
		source = RecordsPlayer.create(uri, env, manager);

		return source != null ?
				source.describeStream(clientAddress) :
					SdpBuilder.buildSessionDescription(clientAddress);
	}

	public void stop() {
		close();
	}

	public boolean setPlaying(boolean play, String range, HashMap<String, String> params) {
		// For live sessions the result is always true. Sockets are paused or resumed either way.
		boolean result = source != null ?
				source.setPlaying(play, range, params) :
					true;

				if (rtpSockets != null)
					for (RtpSocket sock : rtpSockets)
						if (sock != null)
							sock.setPaused(!play);

				return result;
	}

	public int[] setupStream(String streamId, int trackId, InetAddress clientAddress, int clientPort, boolean interleaved) {

		try {
			// Lowercased first, so names, keys and values compare in lowercase; a res value is
			// stored lowercased too.
			streamId = streamId.toLowerCase();
			RtpSocket rtpSocket;

			if (rtpSockets == null)
				rtpSockets = new RtpSocket[2];

			if (trackId < 0 || trackId >= rtpSockets.length) {
				env.logMessage("Session", "Invalid trackId: " + trackId);
				return null;
			}

			int start = streamId.indexOf('?');
			boolean restart = false;

			// Only a live video setup reads these options. For example, "back?fps=30&mic=on" with
			// a stored fps of 25 stores 30, sets restart, and selects a back-facing camera.
			if (source == null) {
				if (trackId == 0) {
					String streamName = streamId;

					if (start != -1) {
						streamName = streamId.substring(0, start);

						HashMap<String, String> queryParams = MiscUtil.parseQuery(streamId.substring(start + 1));

						for (String key : queryParams.keySet()) {

							String param = queryParams.get(key);

							if (param != null)
								switch (key) {
									case "fps":
										// A malformed fps value throws from parseInt and is
										// skipped, leaving restart unchanged.
										try {
											if (Integer.parseInt(param) != App.getPreferences().getInt(VideoSetting.VIDEO_ACTIVE_FPS)) {
												restart = true;
												App.getPreferences().setInt(VideoSetting.VIDEO_ACTIVE_FPS, Integer.parseInt(param));
											}
										} catch (Exception ex) {
											// malformed fps values are ignored
										}
										break;

									case "res":
										if (!param.equals(App.getPreferences().getString(VideoSetting.VIDEO_ACTIVE_RESOLUTION))) {
											restart = true;
											App.getPreferences().setString(VideoSetting.VIDEO_ACTIVE_RESOLUTION, param);
										}

										break;

									case "mic":
										if (param.equals("on") != App.getPreferences().getBoolean(AudioSetting.AUDIO_ENABLED)) {
											restart = true;
											App.getPreferences().setBoolean(AudioSetting.AUDIO_ENABLED, param.equals("on"));
										}
										break;

									default: break;
								}
						}
					}

					// Test stream names
					switch (streamName) {
						case "back":
							selectCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
							break;
						case "front":
							selectCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
							break;
						default: break;
					}
				}

				// This can block for up to 30 s while the encoder is configured.
				rtpSocket = manager.getOutputControl().getRtpSocket(trackId, null, restart);
			} else
				rtpSocket = source.getTrack(trackId);

			// One failed track closes the whole session, including the client socket.
			if (rtpSocket == null) {
				env.logMessage("Session", "rtpSocket == null");
				close();
				return null;
			}

			rtpSockets[trackId] = rtpSocket;

			// Interleaved RTP goes over the RTSP connection on channel clientPort, but open is
			// still called.
			if (interleaved)
				rtpSocket.setOutput(output, clientPort);
			
			rtpSocket.open(clientAddress.getHostAddress(), clientPort);

			Log.i("Session", "Stream: " + streamId + " " + trackId + " " + clientPort + " " + interleaved);

			int[] info = rtpSocket.getPorts();

			return new int[] {
					rtpSocket.getSsrc(),
					interleaved ? 0 : info[0],
							interleaved ? 0 : info[1]};

		} catch (Exception e) {
			env.logError("Session", "setupStream", e);
		}

		return null;
	}

	public void close() {
		try {
			if (rtpSockets != null) {
				for (int i = 0; i < rtpSockets.length; i++)
					if (rtpSockets[i] != null) {

						// Only live sockets were registered with OutputControl. Removing the last
						// one there stops streaming.
						if (source == null)
							manager.getOutputControl().removeOutput(i, rtpSockets[i]);

						rtpSockets[i].close();

					}
				// Nulling each field makes close safe to repeat from stop, TEARDOWN and
				// setupStream failures.
				rtpSockets = null;
			}

			if (source != null) {
				source.releasePlayers();
				source = null;
			}

			if (socket != null) {
				socket.close();
				socket = null;
			}

		} catch (Exception e) {
			env.logWarning("Session", "close", e);
		}
	}
}
