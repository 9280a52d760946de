/*
 * Static audio helpers: in-place PCM gain, array slicing, a check for a null or empty string, and
 * the current AudioManager mode read through the system service that AppState provides.
 */
package com.welrarel.util;

import android.content.Context;
import android.media.AudioManager;

import com.welrarel.core.AppState;

import java.util.Arrays;

public class AudioUtils {

    /**
     * Scales 16-bit little-endian PCM samples in place, clipping at the sample range.
     */
    public static void applyGain(byte[] data, int len, double gain) {
        for (int i = 0; i + 1 < len; i += 2) {
            // The low byte is masked and the high byte sign-extended, so bytes 0x00 and 0x80 give
            // -32768.
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            // Example: a sample of 20000 at gain 2.0 becomes 40000 and is clipped to 32767; an odd
            // last byte is left untouched.
            int scaled = (int) (sample * gain);
            if (scaled > Short.MAX_VALUE) {
                scaled = Short.MAX_VALUE;
            } else if (scaled < Short.MIN_VALUE) {
                scaled = Short.MIN_VALUE;
            }
            data[i] = (byte) scaled;
            data[i + 1] = (byte) (scaled >> 8);
        }
    }

    public static byte[] copyRange(byte[] data, int from, int to) {
        // to may be past the array's end, in which case the copy is padded with zeros; from must
        // lie within the array and not exceed to.
        return Arrays.copyOfRange(data, from, to);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static int getAudioMode() {
        AudioManager audioManager = (AudioManager) AppState.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // Returns whichever mode the AudioManager currently reports.
        return audioManager.getMode();
    }
}
