/*
 * Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFprobe: runs Debian's /usr/bin/ffprobe
 * for the file's format and streams as JSON.
 */
package com.arthenica.mobileffmpeg;

public class FFprobe {

    static final String FFPROBE = "/usr/bin/ffprobe";

    /**
     * Null when ffprobe fails or its output can't be read.
     */
    public static MediaInformation getMediaInformation(String path) {
        int returnCode = Config.run(FFPROBE, new String[]{"-v", "quiet", "-hide_banner", "-print_format", "json",
                "-show_format", "-show_streams", "-i", path});
        if (returnCode != Config.RETURN_CODE_SUCCESS) {
            return null;
        }
        return MediaInformation.from(Config.getLastCommandOutput());
    }
}
