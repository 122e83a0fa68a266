/*
 * Fans encoder output out to any number of sinks, with one channel for video at index 0 and one
 * for audio at index 1. Each channel caches the last start parameters, output format and a copy of
 * the codec config, so a sink that joins late is brought up to date first. getRtpSocket blocks
 * until buildOutputInterface has set a channel's MIME type and woken it, and a video request asks
 * the manager to start capture. The requested flag records whether a client wants the stream:
 * removeOutput clears it when the last sink goes, and stop clears the sinks and wakes waiters.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class OutputControl implements CaptureSource {

	private Logger env;

	/**
	 * Every cached field and the sinks list are read and written only while holding the sinks
	 * lock, so a sink never joins halfway through a replay or a broadcast.
	 */
	class OutputChannel implements EncoderCallback {

		private String mimeType;

		/**
		 * MIN_VALUE marks that onStartParams has not run yet, so createRtpSocket replays the
		 * parameters only once they exist.
		 */
		private int clockRate = Integer.MIN_VALUE;
		private String fmtp;
		
		private MediaFormat format = null;
		private ByteBuffer codecConfig = null;
		private int channelId;

		private final ArrayList<EncoderCallback> sinks = new ArrayList<EncoderCallback>();

		private OutputChannel() {}

		public RtpSocket createRtpSocket() {
			try {
				RtpSocket rtpSocket = null;
				// Any other MIME type yields null and adds nothing. getRtpSocket reaches this only
				// after isConfigured, so mimeType is set.
				switch (mimeType) {
					case MediaFormat.MIMETYPE_VIDEO_AVC:
						rtpSocket = new H264Packetizer(env);
						break;
					case MediaFormat.MIMETYPE_VIDEO_VP8:
						rtpSocket = new Vp8Packetizer(env);
						break;
					case MediaFormat.MIMETYPE_AUDIO_AAC:
						rtpSocket = new AacPacketizer(env);
						break;
					default: break;
				}

				if (rtpSocket != null)
					synchronized (sinks) {
						// The socket starts paused, so onFrame skips it until Session.setPlaying
						// unpauses it. The cached state is replayed in encoder order (start
						// params, format, codec config) before it joins the list.
						rtpSocket.setPaused(true);

						if (clockRate != Integer.MIN_VALUE)
							rtpSocket.onStartParams(fmtp, clockRate);
						if (format != null)
							rtpSocket.onOutputFormat(format);
						if (codecConfig != null)
							rtpSocket.onCodecConfig(codecConfig, channelId);
						sinks.add(rtpSocket);
					}
				return rtpSocket;

			} catch (Exception e) {
				env.logError("OutputControl", "getRtpSocket", e);			
			}
			return null;
		}
		
		public void clearSinks() {
			synchronized (sinks) {
				sinks.clear();
				// The next encoder reports its own format, and a sink added before that waits for it.
				format = null;
			}
		}

		@Override
		public void onOutputFormat(MediaFormat format) {
			try {
				synchronized (sinks) {
					this.format = format;
					for (EncoderCallback sink : sinks)
						sink.onOutputFormat(format);
				}
			} catch (Exception e) {
				env.logError("OutputControl", "newOutputFormat", e);			
			}
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		@Override
		public void onStartParams(String fmtp, int clockRate) {
			try {
				synchronized (sinks) {
					this.fmtp = fmtp;
					this.clockRate = clockRate;
					for (EncoderCallback sink : sinks)
						sink.onStartParams(fmtp, clockRate);
				}
			} catch (Exception e) {
				env.logError("OutputControl", "startParams", e);			
			}
		}

		@Override
		public void onCodecConfig(ByteBuffer buf, int channelId) {
			try {			
				// Every sink reads the same buffer, so the position is reset before each one, and
				// the cached copy is set to it too. For example, with a position of 4, each sink
				// and the copy start reading at 4.
				int position = buf.position();

				synchronized (sinks) {
					codecConfig = MiscUtil.copyBuffer(buf);
					((Buffer) codecConfig).position(position);
					this.channelId = channelId;
					for (EncoderCallback sink : sinks) {
						((Buffer) buf).position(position);
						sink.onCodecConfig(buf, channelId);
					}
				}
			} catch (Exception e) {
				env.logError("OutputControl", "codecConfig", e);			
			}
		}

		@Override
		public void onFrame(ByteBuffer buf, MediaCodec.BufferInfo frameInfo) {
			try {
				int position = buf.position();
				synchronized (sinks) {
					for (EncoderCallback sink : sinks) {
						// Paused RtpSockets miss these frames; sinks that are not RtpSockets
						// always receive them.
						boolean isRtp = sink instanceof RtpSocket;
						if (!isRtp || !((RtpSocket)sink).isPaused()) {
							((Buffer) buf).position(position);
							sink.onFrame(buf, frameInfo);
						}
					}
				}
			} catch (Exception e) {
				env.logError("OutputControl", "pack", e);			
			}
		}

		public void addSink(EncoderCallback sink) {
			try {
				synchronized (sinks) {
					// A sink added after the encoder began gets the format it missed, as createRtpSocket's does.
					if (format != null)
						sink.onOutputFormat(format);
					sinks.add(sink);
				}
			} catch (Exception e) {
				env.logError("OutputControl", "getRtpSocket", e);			
			}
		}

		public boolean hasSinks() {
			synchronized (sinks) {
				return sinks.size() != 0;
			}
		}

		public void removeSink(EncoderCallback sink) {
			synchronized (sinks) {
				sinks.remove(sink);
			}
		}

		public boolean isConfigured() {
			return mimeType != null;
		}

	}

	private NetworkManager manager;

	private OutputChannel[] outputs;
	/**
	 * volatile, so a write from any thread is seen by the next read without a lock.
	 */
	private volatile boolean requested;

	public OutputControl(Logger env, NetworkManager manager) {
		this.env = env;
		this.manager = manager;

		outputs = new OutputChannel[2];
		outputs[0] = new OutputChannel(); // Video
		outputs[1] = new OutputChannel(); // Audio
	}

	@Override
	public EncoderCallback buildOutputInterface(String mimeType, boolean isVideo) {
		try {
			// The index follows the RTSP trackID: video is 0 and audio is 1.
			OutputChannel output = outputs[isVideo ? 0 : 1];
			
			output.setMimeType(mimeType);

			// Wakes every getRtpSocket call that is waiting on this channel for its MIME type.
			synchronized (output) {
				output.notifyAll();
			}

			return output;

		} catch (Exception e) {
			env.logError("OutputControl", "buildOutputInterface", e);			
		}
		return null;
	}

	public RtpSocket getRtpSocket(int trackId, EncoderCallback sink, boolean restart) {
		if (trackId < 0 || trackId >= outputs.length)
			return null;
		try {
			// Only a video request starts capture, and only the first one unless restart is true.
			// The flag is set again after start returns, which can take up to 10 s, so a
			// clearRequest made meanwhile does not leave it false.
			if (trackId == 0 && (!requested || restart)) {
				requested = true;
				manager.start(restart);
				requested = true;
			}

			synchronized (outputs[trackId]) {
				// Waits at most 30 s. A wake-up from stop, or the timeout, leaves the channel
				// unconfigured, and the method then returns null.
				if (!outputs[trackId].isConfigured())
					outputs[trackId].wait(30000);
			}

			if (outputs[trackId].isConfigured())
				if (sink == null) {
					return outputs[trackId].createRtpSocket();
				} else {
					outputs[trackId].addSink(sink);
				}
		} catch (Exception e) {
			env.logError("OutputControl", "getRtpSocket", e);			
		}

		return null;
	}

	@Override
	public boolean isStarted() {
		return requested;
	}

	@Override
	public void clearRequest() {
		requested = false;
	}

	public void removeOutput(int trackId, EncoderCallback sink) {
		try {
			outputs[trackId].removeSink(sink);

			// stop streaming if no sinks remain
			if (requested && !outputs[0].hasSinks() && !outputs[1].hasSinks()) {
				requested = false;
				manager.stopStreaming();
			}

		} catch (Exception e) {
			env.logError("OutputControl", "removeOutputInterface", e);
		}
	}

	@Override
	public boolean checkRequested() {
		// Every check also sends the manager's idle UI state, whatever the flag's value.
		manager.sendIdleState();		
		return requested;
	}

	public void stop() {
		try {
			env.cancelPending();

			outputs[0].clearSinks();
			// Wakes any getRtpSocket still waiting, which then finds no sinks and, if no MIME type
			// was ever set, returns null.
			synchronized (outputs[0]) {
				outputs[0].notifyAll();
			}

			outputs[1].clearSinks();
			synchronized (outputs[1]) {
				outputs[1].notifyAll();
			}

			// The recorder's tracks went with the sinks: it ends its segment and adds them again.
			if (manager.getRecorder() != null)
				manager.getRecorder().onSinksCleared();

		} catch (Exception e) {
			env.logWarning("OutputControl", "stop", e);
		}
	}

}
