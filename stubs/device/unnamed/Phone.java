package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device stand-ins for running the app under Robolectric: two cameras whose preview gives
 * generated NV21 frames, an H.264 encoder (JCodec) and a pass-through "AAC" encoder, a microphone
 * giving a 440 Hz tone, Wi-Fi at 127.0.0.1 and an SD card in a folder. Register the two shadows
 * with @Config(shadows = {Phone.PhoneCamera.class, Phone.PhoneCodec.class}).
 */
public class Phone {
    /** Frames between two key frames of the H.264 stand-in. */
    public static final int KEY_INTERVAL = 15;

    public static void install(File sdCard) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 1 << 20, new H264Codec()));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 2 * 1000L / CameraSurface.AUDIO_SAMPLE_RATE);
                } catch (InterruptedException ignored) {
                }
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / CameraSurface.AUDIO_SAMPLE_RATE));
                    data[i] = (byte) v;
                    data[i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        sdCard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdCard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static void uninstall() {
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
        ShadowCamera.clearCameraInfo();
    }

    /** A camera whose preview delivers a moving gradient at the preview frame rate. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        @RealObject
        private Camera camera;
        private volatile Thread frames;

        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) {
        }

        @Implementation
        @Override
        protected void startPreview() {
            super.startPreview();
            final Camera.Parameters params = getParameters();
            final int width = params.getPreviewSize().width, height = params.getPreviewSize().height;
            final int fps = params.getPreviewFrameRate() > 0 ? params.getPreviewFrameRate() : 30;
            frames = new Thread(() -> {
                byte[] frame = new byte[width * height * 3 / 2];
                for (int n = 0; frames == Thread.currentThread(); n++) {
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) frame[y * width + x] = (byte) (x + y + n * 4);
                    }
                    for (int i = width * height; i < frame.length; i++) frame[i] = (byte) (128 + (i & 31) + n);
                    invokePreviewCallback(frame);
                    try {
                        Thread.sleep(1000 / fps);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "CameraPreview");
            frames.start();
        }

        @Implementation
        @Override
        protected void stopPreview() {
            frames = null;
            super.stopPreview();
        }

        @Implementation
        @Override
        protected void release() {
            frames = null;
            super.release();
        }
    }

    /** MediaCodec that flags every KEY_INTERVAL-th frame, from the first, as a key frame, as H264Codec encodes them. */
    @Implements(MediaCodec.class)
    public static class PhoneCodec extends ShadowMediaCodec {
        private int queued = 0;

        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            boolean key = queued++ % KEY_INTERVAL == 0;
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags | (key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0));
        }
    }

    /**
     * Encodes NV12 frames to H.264 with JCodec: SPS and PPS go to csd-0/csd-1, and each output
     * buffer holds the frame's one slice NAL unit behind a start code.
     */
    static class H264Codec implements ShadowMediaCodec.CodecConfig.Codec {
        private H264Encoder encoder;
        private Picture picture;
        private ByteBuffer work;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
            picture = Picture.create(width, height, ColorSpace.YUV420J);
            work = ByteBuffer.allocate(width * height * 3);
            // The parameter sets depend on the key interval: take them from an encoder set up alike.
            H264Encoder probe = H264Encoder.createH264Encoder();
            probe.setKeyInterval(KEY_INTERVAL);
            ByteBuffer first = probe.encodeFrame(picture, work.duplicate()).getData();
            encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(KEY_INTERVAL);
            for (ByteBuffer nal : org.jcodec.codecs.h264.H264Utils.splitFrame(first)) {
                int type = nal.get(nal.position()) & 0x1f;
                if (type == 7) format.setByteBuffer("csd-0", withStartCode(nal));
                if (type == 8) format.setByteBuffer("csd-1", withStartCode(nal));
            }
        }

        private static ByteBuffer withStartCode(ByteBuffer nal) {
            ByteBuffer b = ByteBuffer.allocate(nal.remaining() + 4);
            b.put(new byte[] {0, 0, 0, 1}).put(nal.duplicate()).flip();
            return b;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            int width = picture.getWidth(), height = picture.getHeight();
            byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
            int base = in.position();
            for (int i = 0; i < width * height && base + i < in.limit(); i++) y[i] = (byte) ((in.get(base + i) & 0xff) - 128);
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    int at = base + width * height + row * width + col * 2;
                    if (at + 1 >= in.limit()) break;
                    u[row * width / 2 + col] = (byte) ((in.get(at) & 0xff) - 128);
                    v[row * width / 2 + col] = (byte) ((in.get(at + 1) & 0xff) - 128);
                }
            }
            ByteBuffer encoded = encoder.encodeFrame(picture, work.duplicate()).getData();
            List<ByteBuffer> nals = org.jcodec.codecs.h264.H264Utils.splitFrame(encoded);
            for (ByteBuffer nal : nals) {
                int type = nal.get(nal.position()) & 0x1f;
                if (type == 1 || type == 5) {
                    out.put(new byte[] {0, 0, 0, 1});
                    out.put(nal);
                }
            }
        }
    }
}
