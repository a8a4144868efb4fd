// Stand-in for mobile-ffmpeg's LogCallback: receives each ffmpeg log line (see Config).
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
