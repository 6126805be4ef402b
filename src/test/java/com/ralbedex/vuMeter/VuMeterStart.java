/*
 * Plays a recorded PCM file through the real meter activity and logs how its bars respond over
 * time. A shadow AudioRecord source serves the file's samples at playback speed, but each read
 * first waits on a latch that opens only once the launched activity is set up. The main thread
 * then polls roughly every 5 ms. On each poll it runs the main looper's queued work and prints the
 * elapsed audio time with both bars' drawable names whenever they differ from the last print. Once
 * the file is used up, it takes the activity through pause, stop and destroy.
 */
package com.ralbedex.vuMeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start: launches the app under Robolectric as Android would, with the microphone fed from a
 * raw 16-bit little-endian PCM file at 44100 Hz (interleaved left/right with -Dstereo=true), and
 * prints the bar images each time they change.
 * mvn test -Dtest=VuMeterStart -Dpcm=FILE [-Dstereo=true]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFramedAudioRecord.class)
public class VuMeterStart {

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean reads the system property, so leaving out -Dstereo gives mono.
        boolean stereo = Boolean.getBoolean("stereo");
        int channels = stereo ? 2 : 1;
        // Views the whole file as little-endian shorts; asShortBuffer drops an odd trailing byte,
        // and a missing -Dpcm makes Paths.get throw.
        ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(Paths.get(System.getProperty("pcm"))))
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // Counts samples over all channels, so seconds below divide by 44100 times the channel
        // count.
        int total = samples.remaining();
        // Holds every read until setup has finished, so no audio is consumed before the bars
        // exist.
        CountDownLatch shown = new CountDownLatch(1);
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int size, boolean blocking) {
                try {
                    shown.await(); // the meter is on screen
                } catch (InterruptedException e) {
                    return 0;
                }
                int n;
                synchronized (samples) {
                    // Takes and copies under the buffer's lock so concurrent reads never share a
                    // position; at end of file n is 0 and the read returns 0 at once.
                    n = Math.min(size, samples.remaining());
                    samples.get(b, off, n);
                }
                // Paces reads to real time, e.g. 4410 mono samples or 8820 stereo samples both
                // park for 0.1 s.
                LockSupport.parkNanos(n * 1_000_000_000L / (44100L * channels));
                return n;
            }
        });

        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the channel choice is stored before the activity starts
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("set_stereo", stereo).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Starts whichever activity the manifest marks as launcher, as a device would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity meter = controller.get();

        shown.countDown();
        String bars = "";
        // more is sampled before the sleep, so one last pass still runs after the file ends and
        // prints the bars left by the final read.
        for (boolean more = true; more; ) {
            more = samples.hasRemaining();
            // The sleep lets the reading thread progress; idle then runs the UI updates it posted.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            String now = "VU_L=" + image(meter.findViewById(R.id.VU_L)) + " VU_R=" + image(meter.findViewById(R.id.VU_R));
            if (!now.equals(bars)) {
                // Elapsed time is samples consumed over the per-second sample count, e.g. 88200
                // stereo samples print 1.00 s.
                System.out.printf("%.2f s %s%n", (total - samples.remaining()) / (44100.0 * channels), now);
                bars = now;
            }
        }
        controller.pause().stop().destroy();
    }

    /**
     * Names a bar by the resource entry of the drawable its background was created from, or "none"
     * when it has no background.
     */
    private static String image(View bar) {
        return bar.getBackground() == null ? "none"
                : bar.getResources().getResourceEntryName(shadowOf(bar.getBackground()).getCreatedFromResId());
    }
}
