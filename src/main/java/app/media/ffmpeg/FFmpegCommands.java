/*
 * Builds FFmpeg argument strings for four audio effects and for a plain format conversion. Each
 * effect builder reads the source's title tag, encodes spaces in the paths and the title as %20 so
 * that spaces in the string separate only arguments, and formats the start and end times. It then
 * joins a filter graph that cuts the audio into three pieces (before start, start to end, after
 * end), applies the effect only to the middle piece and concatenates them again. The builders
 * differ only in the middle filter and in how p maps to its parameter.
 */
package app.media.ffmpeg;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.text.DecimalFormat;

public class FFmpegCommands {

    /**
     * Raises the low end of the middle piece with an equalizer centred at 1 Hz, 250 Hz wide, with
     * gain p passed through unchanged.
     */
    public static String buildBassBoostCommand(String src, String dst, int p, double startM, double endM){
        final String intensity = Integer.toString(p);
        // The title is read from the path before its spaces are encoded, because the metadata
        // retriever needs the real file path.
        String title = getDankifiedTitle(src).replaceAll(" ", "%20");
        src = src.replaceAll(" ", "%20");
        dst = dst.replaceAll(" ", "%20");

        DecimalFormat df = new DecimalFormat("0.000");
        // DecimalFormat uses the default locale's decimal separator, so 3.6654 may come out as
        // 3,665; the replace forces 3.665, which FFmpeg reads as seconds.
        String start = df.format(startM).replaceAll(",", ".");
        String end = df.format(endM).replaceAll(",", ".");

        //trim beginning:
        String trimBeginning = "[0]atrim=end=" + start + ",asetpts=PTS-STARTPTS[a];";
        //trim middle and equalize
        String trimAndEqualize = "[0]atrim=start=" + start + ":end=" + end + ",asetpts=PTS-STARTPTS," +
                "equalizer=f=1:width_type=h:width=250:g=" + intensity + "[b];";
        //trim end:
        String trimEnd = "[0]atrim=start=" + end + ",asetpts=PTS-STARTPTS[c];";
        //concatenate:
        String concatenate = "[a][b][c]concat=n=3:v=0:a=1 ";
        // asetpts=PTS-STARTPTS restarts each piece's timestamps at zero, so concat with three
        // pieces, no video and one audio stream lays them end to end. The trailing space after the
        // concat part separates the graph from the destination path, and -y lets FFmpeg overwrite
        // an existing output.
        String commandStr =
                "-i " + src +
                        " -metadata title=" + title +
                        " -y " +
                        "-vcodec libx264 -filter_complex " +
                        //complex filter:
                        trimBeginning +
                        trimAndEqualize +
                        trimEnd +
                        concatenate +
                        //output target
                        dst;
        Log.d("FFmpeg command", commandStr);
        return commandStr;
    }

    /**
     * p is tripled first. For p = 10 the middle piece gets volume 30, bass gain min(30, 20) = 20
     * and a fixed treble gain of -17, so bass stops at 20 while volume keeps growing.
     */
    public static String buildCommonFryCommand(String src, String dst, int p, double startM, double endM) {
        int coreP = p * 3;
        String volume = Integer.toString(coreP);
        String bass = Integer.toString(Math.min(coreP, 20));
        String treble = Integer.toString(-17);
        String title = getDankifiedTitle(src).replaceAll(" ", "%20");
        src = src.replaceAll(" ", "%20");
        dst = dst.replaceAll(" ", "%20");

        DecimalFormat df = new DecimalFormat("0.000");
        String start = df.format(startM).replaceAll(",", ".");
        String end = df.format(endM).replaceAll(",", ".");

        // ffmpeg -i test.wav -metadata title="Title % k" -filter_complex
        // "[0]atrim=end=00:03.665,asetpts=PTS-STARTPTS[a];
        // [0]atrim=start=00:03.665:end=00:04.891,asetpts=PTS-STARTPTS,volume=v,bass=g=b,treble=g=t[b];
        // [0]atrim=start=00:04.891,asetpts=PTS-STARTPTS[c];
        // [a][b][c]concat=n=3:v=0:a=1" output.wav

        //trim beginning:
        String trimBeginning = "[0]atrim=end=" + start + ",asetpts=PTS-STARTPTS[a];";
        //trim middle trim and equalize
        String trimAndEqualize = "[0]atrim=start=" + start + ":end=" + end + ",asetpts=PTS-STARTPTS," +
                "volume=" + volume + "," +
                "bass=g=" + bass + "," +
                "treble=g=" + treble+ "[b];";
        //trim end:
        String trimEnd = "[0]atrim=start=" + end + ",asetpts=PTS-STARTPTS[c];";
        //concatenate:
        String concatenate = "[a][b][c]concat=n=3:v=0:a=1 ";
        String commandStr =
                "-i " + src +
                        " -metadata title=" + title +
                        " -y " +
                        "-vcodec libx264 -filter_complex " +
                        //complex filter:
                        trimBeginning +
                        trimAndEqualize +
                        trimEnd +
                        concatenate +
                        //output target
                        dst;
        Log.d("FFmpeg command", commandStr);
        return commandStr;
    }

    /**
     * Appends " Dankified" to the title tag, so "Song" becomes "Song Dankified"; with no title tag
     * the result is just "Dankified". The retriever is released in finally, and an exception from
     * setDataSource still reaches the builder's caller.
     */
    private static String getDankifiedTitle(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        String title;
        try {
            mediaMetadataRetriever.setDataSource(path);
            title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } finally {
            release(mediaMetadataRetriever);
        }
        if(title == null){
            title = "Dankified";
        } else {
            title = title + " Dankified";
        }
        return title;
    }

    /**
     * The catch handles the checked IOException that release declares by printing it, so callers
     * can use this in finally blocks without handling of their own.
     */
    static void release(MediaMetadataRetriever mediaMetadataRetriever) {
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Middle piece gets an equalizer centred at 1250 Hz, 725 Hz wide, with gain p passed through
     * unchanged.
     */
    public static String buildEarRageCommand(String src, String dst, int p, double startM, double endM) {
        final String intensity = Integer.toString(p);
        String title = getDankifiedTitle(src).replaceAll(" ", "%20");
        src = src.replaceAll(" ", "%20");
        dst = dst.replaceAll(" ", "%20");

        DecimalFormat df = new DecimalFormat("0.000");
        String start = df.format(startM).replaceAll(",", ".");
        String end = df.format(endM).replaceAll(",", ".");

        // ffmpeg -i il-dab.wav -metadata title="Title" -filter_complex
        // "[0]atrim=end=00:01.609,asetpts=PTS-STARTPTS[a];[0]atrim=start=00:01.609:end=00:02.059,asetpts=PTS-STARTPTS,equalizer=f=1250:width_type=h:width=725:g=25[b];[0]atrim=start=00:02.059,asetpts=PTS-STARTPTS[c];[a][b][c]concat=n=3:v=0:a=1"
        // output.mp3

        //trim beginning:
        String trimBeginning = "[0]atrim=end=" + start + ",asetpts=PTS-STARTPTS[a];";
        //trim middle and equalize
        String trimAndEqualize = "[0]atrim=start=" + start + ":end=" + end + ",asetpts=PTS-STARTPTS," +
                "equalizer=f=1250:width_type=h:width=725:g=" + intensity + "[b];";
        //trim end:
        String trimEnd = "[0]atrim=start=" + end + ",asetpts=PTS-STARTPTS[c];";
        //concatenate:
        String concatenate = "[a][b][c]concat=n=3:v=0:a=1 ";
        String commandStr =
                "-i " + src +
                        " -metadata title=" + title +
                        " -y " +
                        "-vcodec libx264 -filter_complex " +
                        //complex filter:
                        trimBeginning +
                        trimAndEqualize +
                        trimEnd +
                        concatenate +
                        //output target
                        dst;
        Log.d("FFmpeg command", commandStr);
        return commandStr;
    }

    /**
     * No filter graph here: FFmpeg chooses the output format from the destination's extension.
     */
    public static String buildMp3Command(String src, String dst){
        src = src.replaceAll(" ", "%20");
        dst = dst.replaceAll(" ", "%20");
        return "-i " + src + " -y " + dst;
    }

    /**
     * Changes the array in place and returns the same array, turning each %20 back into a space
     * after the command string has been split.
     */
    public static String[] restoreSpaces(String[] commandArray){
        for (int i = 0; i < commandArray.length; i++){
            commandArray[i] = commandArray[i].replaceAll("%20", " ");
        }
        return commandArray;
    }

    public static String buildVibratoCommand(String src, String dst, int p, double startM, double endM){
        // The vibrato frequency is the integer square root of p, with a floor of 1: p = 81 gives
        // 9, p = 10 gives 3, and p = 0 gives 1.
        p = StrictMath.max(1, (int) Math.sqrt(p));

        final String intensity = Integer.toString(p);
        String title = getDankifiedTitle(src).replaceAll(" ", "%20");
        src = src.replaceAll(" ", "%20");
        dst = dst.replaceAll(" ", "%20");

        DecimalFormat df = new DecimalFormat("0.000");
        String start = df.format(startM).replaceAll(",", ".");
        String end = df.format(endM).replaceAll(",", ".");

        //trim beginning:
        String trimBeginning = "[0]atrim=end=" + start + ",asetpts=PTS-STARTPTS[a];";
        //trim middle and vibrato:
        String trimAndVibrato = "[0]atrim=start=" + start + ":end=" + end + ",asetpts=PTS-STARTPTS," +
                "vibrato=f=" + intensity +
                "[b];";
        //trim end
        String trimEnd = "[0]atrim=start=" + end + ",asetpts=PTS-STARTPTS[c];";
        //concatenate
        String concatenate = "[a][b][c]concat=n=3:v=0:a=1 ";
        String commandStr =
                "-i " + src +
                        " -metadata title=" + title +
                        " -y " +
                        "-vcodec libx264 -filter_complex " +
                        //complex filter:
                        trimBeginning +
                        trimAndVibrato +
                        trimEnd +
                        concatenate +
                        //output target
                        dst;
        Log.d("FFmpeg command", commandStr);
        return commandStr;
    }
}
