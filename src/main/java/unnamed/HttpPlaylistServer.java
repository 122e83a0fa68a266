/*
 * Serves an M3U playlist over HTTP that points a player at RTSP streams on this device: the live
 * camera, recordings grouped by clock hour, all recordings together, and the back and front
 * cameras when there are at least two cameras. start() builds an HttpServer on the configured port
 * and broadcasts the playlist URL. After that, every request other than /favicon.ico rebuilds the
 * playlist. getRecords gathers saved segments and the one being recorded into a flat list of
 * start, duration and size triples, and handleRequest folds them into hourly buckets.
 * handleRequest sets host before any entry is appended, because appendEntry reads it.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Camera;

import com.miv.rtspcamera.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

public class HttpPlaylistServer implements HttpServer.RequestHandler {
	private Logger controller;
	private NetworkManager manager;
	private HttpServer server;
	/**
	 * Holds the host and RTSP port for stream URLs. handleRequest sets it per request, and
	 * appendEntry reads it.
	 */
	private String host;

	public HttpPlaylistServer(Logger controller, NetworkManager manager) {
		this.controller = controller;
		this.manager = manager;
	}

	/**
	 * Returns three longs per recording, in order: start time in ms, duration in ms and size in
	 * bytes. The caller steps through the list in threes.
	 */
	private ArrayList<Long> getRecords() {
		SimpleDateFormat sdf = null;
		ArrayList<Long> records = new ArrayList<Long>();
		try {
			sdf = new SimpleDateFormat("yyMMdd HHmmss");

			Preferences p = App.getPreferences();
			String path = p.getString(SettingKey.RTSP_RECORD_FOLDER, null);
			if (path != null) {
				File file = new File(path);
				if (file.exists()) {
					String[] days = file.list();
					// Day folders named yyMMdd and files named by HHmmss sort by time, so the
					// triples come out oldest first.
					Arrays.sort(days);
					for (String day : days) {
						File dayFolder = new File(path + day);
						if (!dayFolder.isDirectory()) continue;

						String[] fileList = dayFolder.list();
						Arrays.sort(fileList);
						for (String fileName : fileList) {
							// Names ending in "-.mp4" are skipped along with non-mp4 files.
							if (!fileName.endsWith(".mp4") || fileName.endsWith("-.mp4")) continue;
							try {
								// A saved name such as "143000-x-60000.mp4" splits into three
								// parts: the HHmmss start first and the duration third. Any other
								// shape leaves the duration at 0, and the file is skipped.
								String[] parts = fileName.substring(0, fileName.length() - 4).split("\\-");
								long duration = 0;
								if (parts.length == 3) {
									try {
										duration = Long.parseLong(parts[2]);
									} catch (Exception e) {}
								}

								if (duration > 0) {
									Date date = sdf.parse(day + " " + parts[0]);
									long size = new File(path + day + "/" + fileName).length();
									if (date != null) {
										records.add(date.getTime());
										records.add(duration);
										records.add(size);
									}
								}
							} catch (Exception e) {
								controller.error("HttpPlaylistServer", "add " + day + " " + fileName, e);
							}
						}
					}
				}
			}

			try {
				CircularRecorder recorder = manager.getRecorder();
				if (recorder != null) {
					// seg[0] is a relative name of the form day/time, and seg[1] is the start time
					// in ms. The duration is the time elapsed since that start.
					Object[] seg = recorder.getCurrentSegment();
					if (seg != null) {
						String fileName = (String) seg[0];
						long started = (Long) seg[1];
						long size = new File(path + fileName).length();

						// add currently recording file 
						if (fileName != null && started > 0) {
							String[] parts = fileName.split("/");
							Date date = sdf.parse(parts[0] + " " + parts[1]);
							if (date != null) {
								records.add(date.getTime());
								records.add(System.currentTimeMillis() - started);
								records.add(size);
							}
						}
					}
				}
			} catch (Exception e) {
				controller.error("HttpPlaylistServer", "add recording file", e);
			}
		} catch (Exception e) {
			controller.error("HttpPlaylistServer", "getRecordsData", e);
		}
		return records;
	}

	/**
	 * Writes one two-line M3U entry. Commas in the title become dots because a comma ends the
	 * EXTINF duration field. A duration of -1 marks a live stream.
	 */
	private void appendEntry(String channelName, String url, int maxDurationSec, StringBuilder playlist) {
		playlist.append("#EXTINF:");
		playlist.append(maxDurationSec);
		playlist.append(", ");
		playlist.append(channelName.replace(',', '.'));
		playlist.append("\r\n");
		playlist.append("rtsp://");
		playlist.append(host);
		playlist.append("/");
		playlist.append(url);
		playlist.append("\r\n");
	}

	@Override
	public Object handleConnection(Socket s, OutputStream os) {
		return null;
	}

	@Override
	public void finishRequest(Object request) {
	}

	public void stop() {
		try {
			controller.close();
			server.stop();
		} catch (Exception e) {
			controller.error("HttpPlaylistServer", "close", e);
		}
	}

	public boolean start() {
		boolean ret = true;
		try {
			server = new HttpServer(controller, this, new Callable<Void>() {
				@Override
				public Void call() {
					try {
						Intent intent = new Intent();
						intent.setAction("com.miv.rtpcamera.SERVER_START");
						// The broadcast message is the playlist URL on the port the server
						// reports.
						intent.putExtra("message", "http://0.0.0.0:" + server.getPort() + "/" + "playlist.m3u");
						App.getContext().sendBroadcast(intent);
					} catch (Exception e) {
						controller.info("HttpPlaylistServer", "info", e);
					}

					return null;
				}
			});
			// Falls back to port 8080 when no port is stored.
			server.setPort(App.getPreferences().getInt(SettingKey.HTTP_SERVER_PORT, 8080));
			server.start();
		} catch (Exception e) {
			controller.info("HttpPlaylistServer", "create", e);
			ret = false;
		}
		return ret;
	}

	@Override
	public byte[] handleRequest(InetAddress remote, String method, String target, HashMap<String, String> headers, byte[] data, Object tag) throws Exception {
		byte[] returnData = null;
		// Answers the browser icon request with no body.
		if (target.equals("/favicon.ico")) {
			returnData = null;
		} else {
			HashMap<String, String> responseHeaders = new HashMap<String, String>();
			StringBuilder playlist = new StringBuilder();
			playlist.append("#EXTM3U\r\n");
			playlist.append("#PLAYLIST:RTSP Camera Server\r\n");

			InetAddress localAddress = NetUtil.getLocalAddressOrFallback();
			if (localAddress == null) {
				controller.info("HttpPlaylistServer", "local address not found");
				// With no local address, the reply gets status 501, and the playlist keeps only
				// its two header lines.
				HttpServer.setStatusCode(responseHeaders, 501);
			} else {
				Preferences p = App.getPreferences();
				Resources res = App.getContext().getResources();
				// Falls back to RTSP port 5554 when no port is stored.
				host = NetUtil.formatHostForUrl(localAddress) + ":" + p.getInt(SettingKey.RTSP_SERVER_PORT, 5554);
				appendEntry(res.getString(R.string.active_camera), "camera", -1, playlist);

				ArrayList<Long> records = getRecords();
				Calendar calendar = Calendar.getInstance();
				ArrayList<Long> keys = new ArrayList<Long>();
				// Each bucket, keyed by the start of its hour, holds: first start, duration, size,
				// segment count and end. keys keeps the buckets in order of creation.
				HashMap<Long, long[]> vals = new HashMap<Long, long[]>();
				long totalSize = 0;
				long totalTime = 0;
				// per hour: first start, duration, size, segment count, end

				for (int i = 0; i < records.size(); i += 3) {
					long start = records.get(i);
					long duration = records.get(i + 1);
					long size = records.get(i + 2);

					totalSize += size;
					totalTime += duration;

					long inHour;
					do {
						// hours
						calendar.setTime(new Date(start));
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						long hourStart = calendar.getTimeInMillis();
						calendar.add(Calendar.HOUR, 1);
						long hourEnd = calendar.getTimeInMillis();

						long[] val = vals.get(hourStart);
						if (val == null) {
							keys.add(hourStart);
							val = new long[5];
							vals.put(hourStart, val);
							// The first piece to land in a bucket sets the time that entry shows.
							val[0] = start;
						}

						if (start + duration > hourEnd) {
							inHour = hourEnd - start;
						} else {
							inHour = duration;
						}

						val[1] += inHour;
						// Shares the size out by time, using the full duration from the list
						// because the local duration shrinks as pieces are assigned. For example,
						// a 600 MB, 90-minute recording gives 600*20/90 = 133 MB to a 20-minute
						// piece.
						val[2] += size * inHour / records.get(i + 1);
						val[3] += 1;
						val[4] = start + inHour;

						start += inHour;
						duration -= inHour;
					} while (duration > 0);
				}

				SimpleDateFormat sdf_date = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
				SimpleDateFormat sdf_time = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(App.getContext()) ? "H:mm" : "a h:mm", Locale.getDefault());
				SimpleDateFormat sdf_name = new SimpleDateFormat("yyMMdd_HHmm");
				// Walks the buckets backwards, so the newest hour is listed first.
				for (int i = keys.size() - 1; i >= 0; --i) {
					long k = keys.get(i);
					long[] v = vals.get(k);
					appendEntry(sdf_date.format(new Date(v[0])) + " " + sdf_time.format(new Date(v[0])) + "  " + MiscUtil.formatSize(v[2]),
							"record" + sdf_name.format(k), (int) ((v[1] + 999) / 1000), playlist);
				}

				// The combined entry appears only when the recordings span at least two hours.
				if (keys.size() >= 2)
					appendEntry(res.getString(R.string.all_records) + "  " + MiscUtil.formatSize(totalSize), "record", (int) (totalTime / 1000), playlist);

				int n = p.getInt(CameraKey.CAMERA_NUMBER_OF_CAMERAS);
				// A camera facing neither back nor front adds no entry.
				if (n >= 2) {
					for (int i = 0; i < n; ++i) {
						String name = null, url = null;
						switch (p.getCameraFacing(CameraKey.CAMERA__FACING, i)) {
						case Camera.CameraInfo.CAMERA_FACING_BACK:
							name = res.getString(R.string.back_camera);
							url = "back";
							break;
						case Camera.CameraInfo.CAMERA_FACING_FRONT:
							name = res.getString(R.string.front_camera);
							url = "front";
							break;
						}

						if (name != null) appendEntry(name, url, -1, playlist);
					}
				}
			}

			HttpServer.setContentType(responseHeaders, "audio/mpegurl");
			HttpServer.setServer(responseHeaders, "RTSP Camera Server (Android) ver. 1.10");
			HttpServer.putNoCacheHeaders(responseHeaders);
			// The request header map is reused to carry the response headers back to the server.
			headers.clear();
			headers.putAll(responseHeaders);
			returnData = playlist.toString().getBytes("UTF-8");
		}

		return returnData;
	}
}
