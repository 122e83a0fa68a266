/*
 * Robolectric shadows and setup that let the app's capture, encoding and muxing code run on the
 * JVM. install registers all the devices at once and uninstall clears the codecs, the audio source
 * and the camera info again. PhoneMuxer writes raw samples while recording and builds the MP4 only
 * in stop.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.SLConfigDescriptor;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device stand-ins for running the app under Robolectric: two cameras whose preview gives
 * generated NV21 frames, an H.264 encoder (JCodec) and a pass-through "AAC" encoder, the MP4
 * muxer (mp4parser writes the file), a microphone giving a 440 Hz tone, Wi-Fi at 127.0.0.1 and
 * an SD card in a folder. Register the three shadows with
 * @Config(shadows = {Phone.PhoneCamera.class, Phone.PhoneCodec.class, Phone.PhoneMuxer.class}).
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

        /**
         * The texture is ignored, unlike a real Camera, which draws its preview into it. Frames
         * reach the app only through the preview callback thread below.
         */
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
     * The phone's MP4 muxer: samples go to the file as they are written; stop() makes that file an
     * MP4 (mp4parser's DefaultMp4Builder) that holds them, H.264 as avc1 with its NAL units behind
     * their lengths, AAC as mp4a.
     */
    @Implements(MediaMuxer.class)
    public static class PhoneMuxer {
        private String path;
        private FileChannel out;
        private final List<MediaFormat> formats = new ArrayList<>();
        /** Per track, each sample's {offset in the file, size, presentation time in µs, flags, size in the MP4}. */
        private final List<List<long[]>> samples = new ArrayList<>();

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            this.path = path;
            // The format argument is ignored: whatever container a real MediaMuxer is asked for,
            // this one always yields an MP4, built in stop.
            out = new FileOutputStream(path).getChannel();
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            if (format == null) throw new IllegalArgumentException("format must not be null");
            formats.add(format);
            samples.add(new ArrayList<long[]>());
            return formats.size() - 1;
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            ByteBuffer b = data.duplicate();
            b.limit(info.offset + info.size).position(info.offset);
            try {
                long at = out.position();
                while (b.hasRemaining()) out.write(b);
                b.position(info.offset);
                long mp4Size = formats.get(track).getString(MediaFormat.KEY_MIME).startsWith("video/") ? lengthPrefixed(b).remaining() : info.size;
                samples.get(track).add(new long[] {at, info.size, info.presentationTimeUs, info.flags, mp4Size});
            } catch (IOException e) {
                throw new IllegalStateException("writeSampleData", e);
            }
        }

        @Implementation
        protected void stop() {
            File mp4 = new File(path + ".part");
            try (FileChannel in = FileChannel.open(new File(path).toPath()); FileOutputStream to = new FileOutputStream(mp4)) {
                out.close();
                Movie movie = new Movie();
                for (int t = 0; t < formats.size(); t++) movie.addTrack(new FileTrack(formats.get(t), samples.get(t), in));
                new DefaultMp4Builder().build(movie).writeContainer(to.getChannel());
                to.close();
                Files.move(mp4.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException e) {
                // As a phone's muxer, a track without samples fails the stop.
                mp4.delete();
                throw new IllegalStateException("stop", e);
            }
        }

        @Implementation
        protected void release() throws IOException {
            out.close();
        }

        /** The NAL units of an Annex B buffer, each behind its 4-byte length instead of a start code. */
        static ByteBuffer lengthPrefixed(ByteBuffer annexB) {
            List<ByteBuffer> nals = org.jcodec.codecs.h264.H264Utils.splitFrame(annexB.duplicate());
            int size = 0;
            for (ByteBuffer nal : nals) size += 4 + nal.remaining();
            ByteBuffer b = ByteBuffer.allocate(size);
            for (ByteBuffer nal : nals) b.putInt(nal.remaining()).put(nal);
            b.flip();
            return b;
        }

        /** One track of the MP4, its samples read from where writeSampleData put them. */
        static class FileTrack extends AbstractTrack {
            private final boolean video;
            private final SampleEntry entry;
            private final TrackMetaData meta = new TrackMetaData();
            private final List<Sample> list = new ArrayList<>();
            private final long[] durations, syncs;

            FileTrack(MediaFormat format, List<long[]> index, FileChannel in) {
                super(format.getString(MediaFormat.KEY_MIME));
                video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
                meta.setTimescale(video ? 90000 : format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                if (video) {
                    meta.setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                    meta.setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
                    entry = avc1(format);
                } else {
                    meta.setVolume(1);
                    entry = mp4a(format);
                }
                int n = index.size();
                durations = new long[n];
                long[] sync = new long[n];
                int keys = 0;
                for (int i = 0; i < n; i++) {
                    final long[] s = index.get(i);
                    if (i + 1 < n) durations[i] = Math.max(0, ticks(index.get(i + 1)[2]) - ticks(s[2]));
                    else durations[i] = n > 1 ? durations[i - 1] : 0;
                    if ((s[3] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) sync[keys++] = i + 1;
                    list.add(new Sample() {
                        public void writeTo(WritableByteChannel channel) throws IOException {
                            ByteBuffer b = asByteBuffer();
                            while (b.hasRemaining()) channel.write(b);
                        }

                        public long getSize() {
                            return s[4];
                        }

                        public ByteBuffer asByteBuffer() {
                            return video ? lengthPrefixed(read(in, s)) : read(in, s);
                        }

                        public SampleEntry getSampleEntry() {
                            return entry;
                        }
                    });
                }
                syncs = video ? Arrays.copyOf(sync, keys) : null;
            }

            private long ticks(long us) {
                return Math.round(us * (double) meta.getTimescale() / 1000000);
            }

            private static ByteBuffer read(FileChannel in, long[] sample) {
                ByteBuffer b = ByteBuffer.allocate((int) sample[1]);
                try {
                    while (b.hasRemaining() && in.read(b, sample[0] + b.position()) >= 0) ;
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                b.flip();
                return b;
            }

            private static VisualSampleEntry avc1(MediaFormat format) {
                ByteBuffer sps = lengthPrefixed(format.getByteBuffer("csd-0")), pps = lengthPrefixed(format.getByteBuffer("csd-1"));
                sps.position(4);
                pps.position(4);
                AvcConfigurationBox avcC = new AvcConfigurationBox();
                avcC.setConfigurationVersion(1);
                avcC.setAvcProfileIndication(sps.get(5) & 0xff);
                avcC.setProfileCompatibility(sps.get(6) & 0xff);
                avcC.setAvcLevelIndication(sps.get(7) & 0xff);
                avcC.setLengthSizeMinusOne(3);
                avcC.setSequenceParameterSets(Collections.singletonList(sps.slice()));
                avcC.setPictureParameterSets(Collections.singletonList(pps.slice()));
                VisualSampleEntry avc1 = new VisualSampleEntry("avc1");
                avc1.setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                avc1.setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
                avc1.setDataReferenceIndex(1);
                avc1.addBox(avcC);
                return avc1;
            }

            private static AudioSampleEntry mp4a(MediaFormat format) {
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                ByteBuffer csd = format.getByteBuffer("csd-0");
                // Without the encoder's config, an AAC LC one for the format's rate and channels.
                if (csd == null) csd = ByteBuffer.wrap(AudioConfigParser.buildConfig(rate, channels));
                AudioSpecificConfig config = new AudioSpecificConfig();
                ByteBuffer descriptor = ByteBuffer.allocate(csd.remaining() + 1);
                descriptor.put((byte) csd.remaining()).put(csd.duplicate()).flip();
                try {
                    config.parse(5, descriptor);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                DecoderConfigDescriptor decoder = new DecoderConfigDescriptor();
                decoder.setObjectTypeIndication(0x40);
                decoder.setStreamType(5);
                decoder.setAudioSpecificInfo(config);
                SLConfigDescriptor sl = new SLConfigDescriptor();
                sl.setPredefined(2);
                ESDescriptor es = new ESDescriptor();
                es.setEsId(1);
                es.setDecoderConfigDescriptor(decoder);
                es.setSlConfigDescriptor(sl);
                ESDescriptorBox esds = new ESDescriptorBox();
                esds.setEsDescriptor(es);
                AudioSampleEntry mp4a = new AudioSampleEntry("mp4a");
                mp4a.setChannelCount(channels);
                mp4a.setSampleRate(rate);
                mp4a.setSampleSize(16);
                mp4a.setDataReferenceIndex(1);
                mp4a.addBox(esds);
                return mp4a;
            }

            public List<SampleEntry> getSampleEntries() {
                return Collections.singletonList(entry);
            }

            public long[] getSampleDurations() {
                return durations;
            }

            public long[] getSyncSamples() {
                return syncs;
            }

            public TrackMetaData getTrackMetaData() {
                return meta;
            }

            public String getHandler() {
                return video ? "vide" : "soun";
            }

            public List<Sample> getSamples() {
                return list;
            }

            public void close() {
            }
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
