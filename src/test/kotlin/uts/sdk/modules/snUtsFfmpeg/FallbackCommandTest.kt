/*
 * Checks the string rewrite buildSoftwareFallbackCommand: it turns a command into a libx264 retry
 * with -y in front, or gives an empty string for a blank command or for one that names a codec
 * other than h264_mediacodec.
 */
package uts.sdk.modules.snUtsFfmpeg

import org.junit.Assert.assertEquals
import org.junit.Test

class FallbackCommandTest {
    @Test
    fun mediaCodecIsSwappedAndAnotherExplicitCodecGivesNone() {
        assertEquals("-y -i in.mp4 -c:v libx264 -preset veryfast -pix_fmt yuv420p out.mp4",
            buildSoftwareFallbackCommand("-i in.mp4 -c:v h264_mediacodec out.mp4"))
        assertEquals("", buildSoftwareFallbackCommand("-i in.mp4 -vcodec mpeg4 out.mp4"))
    }

    @Test
    fun codecGoesBeforeTheOutputAndNv12BecomesYuv420p() {
        assertEquals("-y -i in.mp4 -vf format=yuv420p -pix_fmt yuv420p -c:v libx264 -preset veryfast \"my out.mp4\"",
            buildSoftwareFallbackCommand("-i in.mp4 -vf format=nv12 -pix_fmt nv12 \"my out.mp4\""))
        assertEquals("", buildSoftwareFallbackCommand("  "))
    }
}
