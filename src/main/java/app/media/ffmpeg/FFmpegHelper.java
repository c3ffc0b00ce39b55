/*
 * Runs an effect as a two-step FFmpeg job and reports to a Handler. Each effect method clears the
 * last session, reads the source duration, hooks the statistics callback, and queues the effect
 * command writing 1.wav plus a conversion of that file to 2.mp3. It then starts the first command,
 * and each finished command either starts the next queued one or ends the job. The Handler gets
 * what = 0 with a percentage in arg1, what = 1 on success and what = 2 on failure. All state is
 * static, so one job is tracked at a time.
 */
package app.media.ffmpeg;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.arthenica.mobileffmpeg.util.AsyncExecuteTask;
import com.arthenica.mobileffmpeg.util.ExecuteCallback;
import com.crashlytics.android.Crashlytics;

import app.media.StorageUtils;
import app.media.queue.FFmpegQueue;

import java.io.File;

/**
 * Wrapper class for {@link FFmpegCommands}.
 *
 * Used for executing {@link FFmpegCommands} commands.
 *
 */
public class FFmpegHelper {

    private static FFmpegQueue queue;
    private static boolean running;
    /**
     * Path last built by buildOutputPath; once an effect method has queued its commands, it holds
     * the final mp3 path.
     */
    private static String outputPath;

    /**
     * Source duration in ms, taken as the length of every queued step when computing progress; 0
     * if the file has no duration tag.
     */
    private static int durationMs;
    private static int intensity = 1;
    private static String cacheDir;

    /**
     * Must run before any effect method, since reset uses the queue created here. mkdir creates
     * only the last directory level.
     */
    public static void initialize(Context context) {
        queue = new FFmpegQueue();
        running = false;
        cacheDir = StorageUtils.getStorageDirectory(context);
        outputPath = "";

        File dir = new File(cacheDir);
        if(!dir.exists()){
            dir.mkdir();
        }
    }

    /**
     * Detaching the callback and zeroing the statistics keeps an earlier job's statistics from
     * being reported against the new one.
     */
    private static void reset(){
        Config.enableStatisticsCallback(null);
        Config.resetStatistics();
        queue.clear();
    }

    public static void setIntensity(int progress){
        intensity = toIntensity(progress);
    }

    static void clearSession(){
        reset();
    }

    /**
     * FFmpeg.cancel is called only while a command runs; the queue is left as it is until the next
     * effect's reset clears it.
     */
    public static void cancel() {
        if(isRunning()) {
            FFmpeg.cancel();
            running = false;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static String getOutputPath(){
        return outputPath;
    }

    public static void bassBoost(String src, double startM, double endM, Handler progressHandler){
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "bassBoost");
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "startTime = " + startM);
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "stopTime = " + endM);

        reset();
        durationMs = readDuration(src).intValue();
        registerProgressCallback(progressHandler);
        queue.add(FFmpegCommands.buildBassBoostCommand(src, buildOutputPath("1", ".wav"), intensity, startM, endM));
        // Argument order matters here. buildOutputPath("1", ".wav") has set outputPath, so
        // getOutputPath() yields the wav from the effect step, and only then does
        // buildOutputPath("2", ".mp3") make the mp3 the final output path.
        queue.add(FFmpegCommands.buildMp3Command(getOutputPath(), buildOutputPath("2", ".mp3")));
        executeQueue(progressHandler);
    }

    public static void commonFry(String src, double startM, double endM, Handler progressHandler){
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "commonFry");
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "startTime = " + startM);
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "stopTime = " + endM);

        reset();
        durationMs = readDuration(src).intValue();
        registerProgressCallback(progressHandler);
        queue.add(FFmpegCommands.buildCommonFryCommand(src, buildOutputPath("1", ".wav"), intensity, startM, endM));
        queue.add(FFmpegCommands.buildMp3Command(getOutputPath(), buildOutputPath("2", ".mp3")));
        executeQueue(progressHandler);
    }

    public static void earRage(String src, double startM, double endM, Handler progressHandler){
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "earRage");
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "startTime = " + startM);
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "stopTime = " + endM);

        reset();
        durationMs = readDuration(src).intValue();
        registerProgressCallback(progressHandler);
        queue.add(FFmpegCommands.buildEarRageCommand(src, buildOutputPath("1", ".wav"), intensity, startM, endM));
        queue.add(FFmpegCommands.buildMp3Command(getOutputPath(), buildOutputPath("2", ".mp3")));
        executeQueue(progressHandler);
    }

    public static void vibrato(String src, double startM, double endM, Handler progressHandler) {
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "vibrato");
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "startTime = " + startM);
        Crashlytics.log(Log.DEBUG, "FFmpegHelper", "stopTime = " + endM);

        reset();
        durationMs = readDuration(src).intValue();
        registerProgressCallback(progressHandler);
        queue.add(FFmpegCommands.buildVibratoCommand(src, buildOutputPath("1", ".wav"), intensity, startM, endM));
        queue.add(FFmpegCommands.buildMp3Command(getOutputPath(), buildOutputPath("2", ".mp3")));
        executeQueue(progressHandler);
    }

    /**
     * The callback fires for each statistics update FFmpeg emits and turns its elapsed time into a
     * percentage for the Handler.
     */
    private static void registerProgressCallback(final Handler progressHandler) {
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                reportProgress(progressHandler, statistics.getTime());
            }
        });
    }

    public static void runAsync(ExecuteCallback listener, String[] params) {
        new AsyncExecuteTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * running is set before the task starts and cleared first in the callback. On success the next
     * queued command is started, which sets it again, and what = 1 is sent only after the last
     * command succeeds.
     */
    public static void executeCommands(String[] commandArray, final Handler progressHandler) {
        running = true;
        runAsync(new ExecuteCallback() {

            @Override
            public void apply(int returnCode, String executionID) {
                running = false;
                if (returnCode == 0) {
                    if (queue.isEmpty()) {
                        clearSession();
                        Message message = progressHandler.obtainMessage();
                        message.what = 1;
                        message.sendToTarget();
                    } else {
                        executeQueue(progressHandler);
                    }
                } else if (returnCode != FFmpeg.RETURN_CODE_CANCEL) {
                    // A failed step ends the job; a cancelled one was already ended by its caller.
                    clearSession();
                    Message message = progressHandler.obtainMessage();
                    message.what = 2;
                    message.sendToTarget();
                }
            }
        }, commandArray);
    }

    /**
     * Takes the next command from the queue; it is called at job start and when the callback finds
     * the queue not empty.
     */
    private static void executeQueue(Handler progressHandler) {
        executeCommands(queue.pollNext(), progressHandler);
    }

    private static Long readDuration(String filename) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(filename);
            String msDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Without a duration entry the progress has no scale, but the effect still runs.
            return msDuration == null ? 0L : Long.parseLong(msDuration);
        } finally {
            FFmpegCommands.release(mediaMetadataRetriever);
        }
    }

    /**
     * Stores the path in outputPath as well as returning it; prefix "1" with suffix ".wav" gives
     * cacheDir + "/1.wav".
     */
    private static String buildOutputPath(String prefix, String suffix) {
        outputPath = cacheDir + "/" + prefix + suffix;
        return outputPath;
    }

    private static void reportProgress(Handler progressHandler, int progressTimeMillis) {

        // Every step is assumed to last durationMs. Take two steps, durationMs = 10000 and 5000 ms
        // elapsed. With one polled and one left, (0·10000 + 5000)·100 / 20000 = 25. With two
        // polled and none left, (10000 + 5000)·100 / 20000 = 75. Math.max avoids dividing by zero
        // when the duration is 0.
        int allSegmentsDuration = (queue.size() + queue.getPolledCount()) * durationMs;
        int progressTime = ((queue.getPolledCount() - 1) * durationMs + progressTimeMillis) * 100 / Math.max(1, allSegmentsDuration);

        Message message = progressHandler.obtainMessage();
        message.what = 0;
        message.arg1 = progressTime;
        message.sendToTarget();
    }

    /**
     * Slider values up to 35 are used as they are; above that the value grows quadratically with
     * integer division. So 36 gives 31·31/25 = 38, 50 gives 45·45/25 = 81, and 100 gives 95·95/25
     * = 361.
     */
    private static int toIntensity(int progress){
        if(progress <= 35){
            return progress;
        } else {
            return (progress - 5) * (progress - 5) / 25;
        }
    }
}
