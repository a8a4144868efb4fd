// Stand-in for mobile-ffmpeg's Config (its Android native build cannot load here):
// the return codes of FFmpeg.execute and the log callback that receives ffmpeg's output lines.
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    static volatile LogCallback logCallback;

    /** Every later ffmpeg log line goes to callback; it replaces any callback set before. */
    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }
}
