/*
 * Plays recorded MP4 files from a time window as one continuous RTSP stream. create turns a URL
 * name that starts with "record" into a start and end time. describeStream then lists the record
 * folder and the recorder's current segment, and places each file that overlaps the window as a
 * FileSegment, back to back on a single timeline in seconds. It opens a FilePlayer at offset 0 and
 * returns its session description. setPlaying seeks or pauses and fills the Range and RTP-Info
 * headers. The FilePlayer callbacks hand playback over to the player of the next segment, and they
 * lock this instance to guard currentPlayer and nextPlayer.
 */
package unnamed;

import android.util.Log;

import com.miv.rtspcamera.R;

import java.io.File;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class RecordsPlayer {

    /**
     * offset is where the segment begins on the combined timeline; duration is how long it plays
     * and cutoff is how far into the file playback starts. All three are in seconds.
     */
    public class FileSegment {
        public String path;
        public double offset;
        public double duration;
        public boolean truncated;
        public double cutoff;

        public FileSegment(String path, double offset, double duration, double cutoff) {
            // Names ending "-.mp4" are skipped when the folder is listed, so only the recorder's
            // current segment can produce a truncated segment.
            this.truncated = path.endsWith("-.mp4");
            this.path = path;
            this.offset = offset;
            this.duration = duration;
            this.cutoff = cutoff;
        }

        public String toString() {
            return path + " offset: " + offset + " duration: " + duration + " cutoff: " + cutoff;
        }
    }

    private String streamUrl, fileName;
    private NetworkManager manager;
    private Logger logger;
    private RtpSocket[] tracks = null;
    private Date startTime, endTime;
    /**
     * currentPlayer plays the segment at the current position, and nextPlayer may hold a player
     * prepared in advance for the time that follows it.
     */
    private FilePlayer currentPlayer, nextPlayer = null;
    private DecimalFormat rangeFormat;
    private SimpleDateFormat fileDateFormat;
    /**
     * Sum of all segment durations in seconds; it is also the offset that the next added segment
     * receives.
     */
    private double totalDuration = 0;
    private ArrayList<FileSegment> segments = new ArrayList<FileSegment>();
    private String recordFolder;

    private RecordsPlayer(String streamUrl, String fileName, Logger logger, NetworkManager manager, Date startTime, Date endTime) {

        this.streamUrl = streamUrl;
        this.fileName = fileName;
        this.logger = logger;
        this.manager = manager;
        this.startTime = startTime;
        this.endTime = endTime;
        this.rangeFormat = new DecimalFormat("0.000");
        // Matches the text that addFile builds: the date folder name, a space, then the first
        // dash-separated part of the file name.
        this.fileDateFormat = new SimpleDateFormat("yyMMdd HHmmss");
    }

    /**
     * Linear scan for the segment whose half-open span [offset, offset + duration) holds the
     * offset. With segments at 0 (30 s) and 30 (20 s), offset 30 selects the second, and offset 50
     * matches none and returns null. The flag only controls whether a miss is logged.
     */
    private FilePlayer findFilePlayer(double offset, boolean checkRecorder) {

        for (FileSegment seg : segments) {
            if (seg.offset <= offset && offset < seg.offset + seg.duration) {
                if (seg.truncated) {
                    CircularRecorder recorder = manager.getRecorder();
                    // For a truncated segment, null is returned when there is no recorder or when
                    // resolveSourcePath returns true.
                    if (recorder == null || recorder.resolveSourcePath(seg)) {
                        return null;
                    }
                }
                return new FilePlayer(this, logger, seg, tracks);
            }
        }
        if (checkRecorder) {
            logger.error("RecordsPlayer", "findFilePlayer file not found");
        }
        return null;
    }

    /**
     * Returns null unless the last path element starts with "record". Accepted forms are "record",
     * "recordYYMMDD_HHMM", "record-HHMM" and "recordYYMMDD_HHMM-HHMM". For example, a start with
     * "-0130" parses to 1 h 30 min, so time is 5,400,000 ms and endTime = startTime + 90 minutes.
     */
    public static RecordsPlayer create(String streamUrl, Logger logger, NetworkManager manager) throws Exception {

        String fileName = streamUrl.substring(streamUrl.lastIndexOf('/') + 1);
        if (fileName.startsWith("record")) {

            int hours = 0, minutes = 0;

            // Defaults cover everything from the epoch up to now, which is the window that a bare
            // "record" keeps.
            Date startTime = new Date(0), endTime = new Date();

            String range = fileName.substring("record".length());
            if (range.length() > 0) {

                try {
                    // With no dash, the window lasts "0100", that is one hour.
                    String duration = "0100";
                    int dash = range.indexOf("-");
                    if (dash != -1) {
                        duration = range.substring(dash + 1);
                        range = range.substring(0, dash);
                    }

                    if (range.length() > 0) {

                        // Parsed in the default time zone of the device.
                        startTime = new SimpleDateFormat("yyMMdd_HHmm").parse(range); // yyMMdd_HHmm
                    }

                    // A duration shorter than two characters leaves both fields zero; characters
                    // past the fourth are ignored.
                    if (duration.length() >= 2) {
                        hours = Integer.parseInt(duration.substring(0, 2));
                    }
                    if (duration.length() >= 4) {
                        minutes = Integer.parseInt(duration.substring(2, 4));
                    }

                    // Two-digit fields keep the value within 99 h 99 min, about 362 million ms, so
                    // the int arithmetic does not overflow.
                    long time = hours * 60 * 60 * 1000 + minutes * 60 * 1000;
                    // With no start given, the window ends now and reaches back by the duration;
                    // otherwise it starts at the parsed time.
                    if (range.length() == 0) {
                        startTime.setTime(endTime.getTime() - time);
                    }
                    else {
                        endTime.setTime(startTime.getTime() + time);
                    }
                } catch (Exception x) {
                    // After a parse failure, the window keeps the values set before the failure,
                    // and a player is still returned.
                    App.showToast(App.getContext().getResources().getString(R.string.incorrect_parameters) + " " + fileName);
                    logger.logWarning("RecordsPlayer", "createFilePlayer " + range, x);
                }
            }

            return new RecordsPlayer(streamUrl, fileName, logger, manager, startTime, endTime);
        }

        return null;
    }

    private void addFile(String folder, String file, long duration) {
        try {
            // Drops the four-character ".mp4" and splits the rest on dashes. When there are
            // exactly three parts, the third is the length in ms and overrides the duration
            // argument.
            String[] name = file.substring(0, file.length() - 4).split("-");
            if (name.length == 3) {
                try {
                    duration = Long.parseLong(name[2]);
                }
                catch (Exception x) {}
            }
            // Folder files arrive with 0, so a file without a numeric third part is left out.
            if (duration > 0) {
                // For example, "143000-x-60000.mp4" in a folder named yyMMdd starts at 14:30:00
                // that day and lasts 60,000 ms.
                Date startTime = fileDateFormat.parse(folder + " " + name[0]);
                if (startTime != null) {
                    Date endTime = new Date(startTime.getTime() + duration);
                    // Kept when the file overlaps the requested window: it starts or ends inside it,
                    // or holds all of it.
                    if (this.startTime.compareTo(endTime) < 0 && this.endTime.compareTo(startTime) >= 0) {
                        long cutoff = 0;
                        // Only the first kept segment is trimmed at its front. For a window
                        // starting at 14:30:20 and the file above, cutoff is 20,000 ms and
                        // duration becomes 40,000 ms.
                        if (segments.size() == 0 && this.startTime.compareTo(startTime) > 0) {
                            cutoff = this.startTime.getTime() - startTime.getTime();
                            duration -= cutoff;
                        }
                        // Trims the tail when the file outlasts the window: an end at 14:30:50
                        // removes 10,000 ms more, which leaves 30,000 ms.
                        if (this.endTime.compareTo(endTime) < 0) {
                            duration -= (endTime.getTime() - this.endTime.getTime());
                        }
                        // Converts ms to seconds and places the segment right after the previous
                        // one, so wall-clock gaps between files vanish from the timeline. The
                        // example becomes offset 0.0, duration 30.0 and cutoff 20.0.
                        FileSegment segment = new FileSegment(folder + "/" + file, totalDuration, duration / 1000.0, cutoff / 1000.0);
                        totalDuration += segment.duration;
                        segments.add(segment);
                    }
                }
            }
        } catch (Exception x) {
            // A name that fails to parse is logged and skipped, and the segment list is left
            // unchanged.
            logger.logWarning("RecordsPlayer", "addFile", x);
        }
    }

    public String getRecordFolder() {
        return recordFolder;
    }

    public String describeStream(InetAddress client) {
        try {
            // Two track slots, shared with every FilePlayer that is created later.
            tracks = new RtpSocket[2];

            recordFolder = App.getSettings().get(SettingKey.RTSP_RECORD_FOLDER, null);
            if (recordFolder != null) {
                File recordDir = new File(recordFolder);
                if (recordDir.exists()) {
                    String[] folderList = recordDir.list();
                    // Sorting the names yyMMdd and HHmmss puts them in time order, which matters
                    // because offsets are handed out in the order that files are added.
                    Arrays.sort(folderList);

                    for (String dateFolder : folderList) {
                        File dir = new File(recordFolder + dateFolder);

                        if (dir.isDirectory()) {
                            String[] fileList = dir.list();
                            Arrays.sort(fileList);

                            for (int i = 0; i < fileList.length; i++) {
                                // Only completed recordings are listed here; each must carry its
                                // length in its name because 0 is passed.
                                if (fileList[i].endsWith(".mp4") && !fileList[i].endsWith("-.mp4")) {
                                    addFile(dateFolder, fileList[i], 0);
                                }
                            }
                        }
                    }
                }
            }

            CircularRecorder recorder = manager.getRecorder();
            if (recorder != null) {

                // Element 0 is a path of the form "folder/file" and element 1 is a start time in
                // ms. The segment's length is the time elapsed since then, unless the file name
                // carries one.
                Object[] segment = recorder.getCurrentSegment();
                if (segment != null) {

                    String path = (String)segment[0];
                    long time = (long)segment[1];
                    if (path != null && time > 0) {
                        long duration = (System.currentTimeMillis() - time);

                        String[] pair = path.split("/");
                        // The path is split on '/' and must have the date folder first and the
                        // file name second.
                        addFile(pair[0], pair[1], duration);
                    }
                }
            }

            if (segments.size() == 0) {
                App.showToast(App.getContext().getResources().getString(R.string.records_not_found));
                logger.warn("RecordsPlayer", fileName + " records not found");
                return null;
            }

            Log.i("RecordsPlayer", "List: " + segments.size() + " files, total duration: " + totalDuration);

            // Playback starts at timeline offset 0, and the description advertises the total
            // length of all segments.
            currentPlayer = findFilePlayer(0, true);
            if (currentPlayer != null) {
                return currentPlayer.getSessionDescription(client, totalDuration);
            }
        }
        catch (Exception x) {
            logger.logError("RecordsPlayer", "create", x);
        }
        return null;
    }

    /**
     * Valid only after describeStream has created the array; trackID must be 0 or 1.
     */
    public RtpSocket getTrack(int trackID) {
        return tracks[trackID];
    }

    /**
     * Stops both players without clearing the references to them.
     */
    public void releasePlayers() {
        synchronized (this) {
            if (currentPlayer != null) {
                currentPlayer.stop();
            }
            if (nextPlayer != null) {
                nextPlayer.stop();
            }
        }
    }

    /**
     * Runs when a player is about to finish, and acts only for the current one. Its end is taken
     * as position plus duration. A prepared nextPlayer that does not cover that time is stopped
     * and replaced by a fresh lookup, and a miss is not logged.
     */
    public void onFilePlayerPreStopped(FilePlayer player) {
        try {
            synchronized (this) {
                if (player.equals(currentPlayer)) {
                    if (nextPlayer != null && !nextPlayer.containsTime(player.getPosition() + player.getDuration())) {
                        nextPlayer.stop();
                        nextPlayer = null;
                    }
                    if (nextPlayer == null) {
                        nextPlayer = findFilePlayer(player.getPosition() + player.getDuration(), false);
                    }
                }
            }
        } catch (Exception x) {
            logger.logError("RecordsPlayer", "filePlayerPreStopped", x);
        }
    }

    /**
     * When inPlay is false, this only pauses. When it is true, it seeks to the requested start or
     * to the current position and fills the response headers. The lock keeps the player swaps here
     * from racing with the stop callbacks.
     */
    public boolean setPlaying(boolean inPlay, String range, HashMap<String, String> headers) {

        synchronized (this) {

            // -1 marks that no explicit position was requested.
            double p = -1;
            if (inPlay) {
                // "npt=12.5-" gives p = 12.5; the end of the range is ignored. "npt=now-" is the
                // current position, as with no range.
                if (inPlay && range != null && range.indexOf("npt=") != -1 && range.indexOf("npt=now") == -1) {
                    range = range.substring("npt=".length()).trim();
                    int posMark = range.indexOf("-");
                    if (posMark != -1) {
                        range = range.substring(0, posMark).trim();
                    }
                    // A start that is not numeric throws out of this method.
                    p = Double.parseDouble(range);

                    if (currentPlayer == null) {
                        currentPlayer = findFilePlayer(p, true);
                        if (currentPlayer != null) {
                            currentPlayer.getSessionDescription(null, 0);
                        }
                    } else if (!currentPlayer.containsTime(p)) {

                        currentPlayer.closeAndWait();

                        if (nextPlayer != null && nextPlayer.containsTime(p)) {
                            currentPlayer = nextPlayer;
                            nextPlayer = null;
                        } else {
                            currentPlayer = findFilePlayer(p, true);
                        }

                        if (currentPlayer == null) {
                            return false;
                        }
                        currentPlayer.getSessionDescription(null, 0);
                    }
                }

                if (currentPlayer != null) {

                    if (p == -1) {
                        p = currentPlayer.getPosition();
                    }

                    // The Range header reports the requested p, while rtptime is derived from the
                    // position that seek returns.
                    double position = currentPlayer.seek(p);

                    // For example, p = 12.5 with a total of 90 s gives "npt=12.500-90.000".
                    headers.put("Range", "npt=" + rangeFormat.format(p) + "-" + rangeFormat.format(totalDuration));
                    String rtpInfo = "";
                    for (int trackId = 0; trackId < 2; trackId++) {
                        if (tracks[trackId] != null) {
                            // rtptime converts the position to whole microseconds and scales it by
                            // the clock rate. With 12.5 s at 90000 Hz, that is 12,500,000 × 90000
                            // / 1,000,000 = 1,125,000. Each entry ends with a comma.
                            rtpInfo += "url=" + streamUrl + "/trackID=" + trackId + ";seq=" + tracks[trackId].getNextSequence() + ";rtptime=" + ((long)(position * 1000000) * tracks[trackId].getClockRate() / 1000000) + ",";
                        }
                    }
                    if (rtpInfo.length() > 0) {
                        // Drops the trailing comma and leaves out tracks that are null.
                        headers.put("RTP-Info", rtpInfo.substring(0, rtpInfo.length() - 1));
                    }
                }
            } else {
                if (currentPlayer != null) {
                    currentPlayer.pause();
                }
            }
        }
        // Also returns true when no player existed to play or pause.
        return true;
    }

    /**
     * Runs when a player has stopped; only the current one is handled. nextPlayer is promoted if
     * it covers the stopped player's end time and is stopped otherwise, and a lookup serves as a
     * fallback. When no player is found, currentPlayer stays null until a later setPlaying with a
     * range.
     */
    public void onFilePlayerStopped(FilePlayer player) {
        try {
            synchronized (this) {
                if (player.equals(currentPlayer)) {

                    currentPlayer = null;
                    if (nextPlayer != null) {
                        if (nextPlayer.containsTime(player.getPosition() + player.getDuration())) {
                            currentPlayer = nextPlayer;
                        }
                        else {
                            nextPlayer.stop();
                        }
                        nextPlayer = null;
                    }

                    if (currentPlayer == null) {
                        currentPlayer = findFilePlayer(player.getPosition() + player.getDuration(), false);
                    }

                    if (currentPlayer != null) {
                        currentPlayer.getSessionDescription(null, totalDuration);
                        // Seeks the new player to its own position so that output continues
                        // without waiting for another PLAY.
                        currentPlayer.seek(currentPlayer.getPosition());
                    }
                }
            }
        } catch (Exception x) {
            logger.logError("RecordsPlayer", "filePlayerStopped", x);
        }
    }
}
