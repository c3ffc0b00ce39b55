package app.media.queue;

import app.media.ffmpeg.FFmpegCommands;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * FFmpeg commands waiting to run, in order. Spaces inside a command's paths and values travel as
 * %20 and are restored when the command is split into arguments.
 */
public class FFmpegQueue {

    private final Queue<String> commands = new ArrayDeque<>();
    /**
     * Reset only by clear, so it keeps counting after the queue runs empty and does not count
     * commands added.
     */
    private int polledCount = 0;

    public void add(String command) {
        commands.add(command);
    }

    public void clear() {
        commands.clear();
        polledCount = 0;
    }

    /**
     * @return the next command's arguments, or null when the queue is empty
     */
    public String[] pollNext() {
        String command = commands.poll();
        if (command == null) {
            return null;
        }
        polledCount++;
        // Trimming avoids an empty first argument, and runs of spaces split as one: " -i
        // a%20b.mp3" gives ["-i", "a b.mp3"].
        return FFmpegCommands.restoreSpaces(command.trim().split(" +"));
    }

    public boolean isEmpty() {
        return commands.isEmpty();
    }

    /**
     * @return how many commands are still waiting
     */
    public int size() {
        return commands.size();
    }

    /**
     * @return how many commands were taken since the last clear
     */
    public int getPolledCount() {
        return polledCount;
    }
}
