/*
 * Packs encoded AAC frames from a MediaCodec encoder into RTP payloads for the base socket to
 * queue and send. onOutputFormat sets the clock rate from the encoder's sample rate. onFrame
 * splits each frame into chunks, writes an AU header section after the 12-byte RTP header, copies
 * the audio in, queues each packet, and then notifies the sending thread.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class AacPacketizer extends RtpSocket {
	private Logger controller;
	
	public AacPacketizer(Logger controller) {
		super(controller, 100, "audio/mp4a-latm", 97);
		this.controller = controller;
	}
	
	@Override
	public void onOutputFormat(MediaFormat outputFormat) {
		// The clock rate is the audio sample rate, so timestamps count samples.
		setClockRate(outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
	}

	@Override
	public void onFrame(ByteBuffer buf, MediaCodec.BufferInfo info) {
		// frameSize keeps the original length so the error log can show how far packing got.
		int remaining = info.size, frameSize = remaining;
		try {
			// Chunks are at most 1256 bytes, so a 3000-byte frame goes out as 1256, 1256 and 488
			// bytes.
			while (remaining > 0) {
				byte[] buffer = nextBuffer();
				if (buffer == null) return;
				int size = (remaining > 1256 ? 1256 : remaining);
				// AU-headers-length
				buffer[12] = 0;
				buffer[13] = 0x10; // 16 bit
				// AU-header
				buffer[14] = (byte)(size >> 5);
				buffer[15] = (byte)(size << 3);
				buffer[15] &= 0xf8;
				buffer[15] |= 0;
				// frame
				buf.get(buffer, 4 + 12, size);
				remaining -= size;
				// The packet length counts the 4 header bytes plus the audio, and the flag is true
				// only for the chunk that ends the frame.
				queuePacket(4 + size, info.presentationTimeUs, remaining <= 0);
			} 
		} catch (Exception e) {
			controller.logError("ACCPacketizer", "pack " + remaining + " " + frameSize + " " + buf.limit(), e);
		}
		notifyThread();
	}
}
