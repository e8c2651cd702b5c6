/*
 * Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg: runs Debian's /usr/bin/ffmpeg
 * with the same arguments and returns its exit code.
 */
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    static final String FFMPEG = "/usr/bin/ffmpeg";

    public static int execute(String command) {
        return Config.run(FFMPEG, parseArguments(command));
    }

    /**
     * Splits a command line on spaces; text inside single or double quotes stays one argument,
     * without its quotes.
     */
    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inSingle = false;
        boolean inDouble = false;
        boolean pending = false;
        for (char c : command.toCharArray()) {
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
                pending = true;
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
                pending = true;
            } else if (c == ' ' && !inSingle && !inDouble) {
                if (pending) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    pending = false;
                }
            } else {
                current.append(c);
                pending = true;
            }
        }
        if (pending) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
