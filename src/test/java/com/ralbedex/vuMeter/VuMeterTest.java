/*
 * Drives the meter activity through its launcher intent while a fake microphone decides every
 * sample it hears. Each read blocks until the test queues an amplitude pair, then fills the buffer
 * with alternating values of the two amplitudes. feed queues reads and waits until they are served
 * and the reader blocks again. bars then reports the drawable names shown on both bars. The static
 * queue, flags and counters are shared by all reads, so stopMeter must run before each new start
 * and after every test to release blocked reads and empty the queue. The tests cover
 * screen-derived sizes, level bands, smoothing, stereo balance, the permission request, recorder
 * failure, the menu, settings, About, back, the ad banner and the display cutout.
 */
package com.ralbedex.vuMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VuMeterTest {

    /** A microphone that blocks until the test feeds a read: even samples one amplitude, odd the other. */
    static final LinkedBlockingQueue<int[]> reads = new LinkedBlockingQueue<>();
    /**
     * Set by stopMeter to release every blocked read, then cleared once none is in progress.
     */
    static volatile boolean closed;
    /**
     * True while a read is polling an empty queue, meaning the meter has asked for more; it is set
     * only after a 5 ms poll comes back empty.
     */
    static volatile boolean waiting;
    /**
     * Completed reads, including those released by closed with no data.
     */
    static final AtomicInteger served = new AtomicInteger();
    /**
     * Reads in progress right now; stopMeter waits for this to reach zero.
     */
    static final AtomicInteger inside = new AtomicInteger();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null when no meter is running, so stopMeter may run twice in a row.
     */
    private ActivityController<vuMeter> controller;
    private vuMeter meter;

    @Before
    public void setUp() {
        // Installed before each test, so every AudioRecord the meter builds reads from the shared
        // queue.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int size, boolean blocking) {
                inside.incrementAndGet();
                try {
                    int[] amp = null;
                    while (!closed && (amp = reads.poll(5, TimeUnit.MILLISECONDS)) == null) waiting = true;
                    waiting = false;
                    // With amp {1000, 100} the buffer holds 1000, -100, 1000, -100 and so on,
                    // which a stereo recorder takes as left and right; when released by closed,
                    // amp is null and the buffer is left as it was.
                    for (int i = 0; i < size && amp != null; i++) b[off + i] = (short) (i % 2 == 0 ? amp[0] : -amp[1]);
                    served.incrementAndGet();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it.
                    Thread.currentThread().interrupt();
                } finally {
                    inside.decrementAndGet();
                }
                // Reports a full buffer every time, whether data was written or not.
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the meter so no blocked read outlives the test.
        stopMeter();
    }

    private void stopMeter() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
        closed = true;
        // Clears the queue only after the last read has returned, so leftover amplitudes cannot
        // reach the next meter.
        waitFor(() -> inside.get() == 0);
        reads.clear();
        closed = false;
    }

    private void startMeter(boolean granted) {
        stopMeter();
        // Without the grant, RECORD_AUDIO stays denied and the meter has to ask for it.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(vuMeter.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(vuMeter.class, launch).setup();
        meter = controller.get();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, idling the main looper each time, and then
     * asserts. The final idle runs UI work posted since the last check.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(done.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds n reads and waits until the meter has shown them all. */
    private void feed(int left, int right, int n) {
        // Target is relative to the reads already served, since served never resets.
        int target = served.get() + n;
        for (int i = 0; i < n; i++) reads.add(new int[] {left, right});
        // served alone is not enough: waiting shows the meter has asked for the next read after
        // handling the last, and waitFor's final idle then shows its result.
        waitFor(() -> served.get() >= target && waiting);
    }

    private String bar(int id) {
        // Names the drawable the bar's background came from, e.g. "vu9l".
        int res = shadowOf(meter.findViewById(id).getBackground()).getCreatedFromResId();
        return app.getResources().getResourceEntryName(res);
    }

    private String bars() {
        return bar(R.id.VU_L) + " " + bar(R.id.VU_R);
    }

    /**
     * commit stores the value synchronously, before the next startMeter reads preferences.
     */
    private void setPrefs(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /**
     * The menu's layout width is 0 when it is closed.
     */
    private int menuWidth() {
        return meter.findViewById(R.id.Menu).getLayoutParams().width;
    }

    /** Taps v and waits for the menu slide to end without laying out meanwhile: the slide sets the menu's alpha from its worker thread. */
    private void tap(View v, int menuWidthAfter) throws InterruptedException {
        assertTrue(v.performClick());
        // Waits up to about 3 s without idling, then 50 ms more, so no layout pass runs while the
        // slide is still changing alpha.
        for (int i = 0; i < 300 && menuWidth() != menuWidthAfter; i++) Thread.sleep(10);
        Thread.sleep(50);
        waitFor(() -> menuWidth() == menuWidthAfter);
    }

    /**
     * For a 1080-pixel-wide screen, the expected sizes are a logo 273 high ((int) 273.996) and a
     * plaque 540 by 162.
     */
    @Test
    public void launcherOpensMeterSizedFromScreen() {
        startMeter(true);
        for (int id : new int[] {R.id.Parent, R.id.Logo, R.id.Plaque, R.id.Menu, R.id.VU_L, R.id.VU_R, R.id.adView}) {
            assertNotNull(meter.findViewById(id));
        }
        int w = app.getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams logo = (FrameLayout.LayoutParams) meter.findViewById(R.id.Logo).getLayoutParams();
        assertEquals((int) (w * 0.2537f), logo.height);
        FrameLayout.LayoutParams plaque = (FrameLayout.LayoutParams) meter.findViewById(R.id.Plaque).getLayoutParams();
        assertEquals(w / 2, plaque.width);
        assertEquals((int) (w * 0.15f), plaque.height);
        assertEquals(81, plaque.gravity);
        assertTrue((meter.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(meter.findViewById(R.id.Parent).getKeepScreenOn());
    }

    @Test
    public void monoLevelFallsSmoothedAndSilenceShowsBandZero() {
        startMeter(true);
        feed(1000, 1000, 3); // 11 ln 1000 = 75: band 9
        assertEquals("vu9l vu9r", bars());
        feed(100, 100, 1); // raw 50, shown 50 + 25 * 0.7 = 67: band 7
        assertEquals("vu7l vu7r", bars());
        // Ten silent reads give the smoothed level time to fall all the way to band 0.
        feed(0, 0, 10);
        assertEquals("vu0l vu0r", bars());
    }

    @Test
    @Config(shadows = ShadowFramedAudioRecord.class)
    public void stereoChannelsAndBalance() {
        // The framed shadow on this test lets a stereo recorder be built, and set_stereo makes the
        // meter use it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("set_stereo", true).commit();
        startMeter(true);
        feed(1000, 100, 2); // 11 ln 1000 = 75, 11 ln 100 = 50
        assertEquals("vu9l vu4r", bars());
        // Balance is read only at start, hence each restart. At 75 the left bar drops from 9 to 2
        // while the right stays at 4; at 25 the right drops to 0 while the left stays at 9.
        setPrefs("set_balvalue", "75");
        startMeter(true);
        feed(1000, 100, 2);
        assertEquals("vu2l vu4r", bars());
        setPrefs("set_balvalue", "25");
        startMeter(true);
        feed(1000, 100, 2);
        assertEquals("vu9l vu0r", bars());
    }

    @Test
    public void asksForMicrophoneAndRecordsOnGrant() throws InterruptedException {
        startMeter(false);
        // Without the grant, the meter requests RECORD_AUDIO with code 1234 and leaves its
        // recorder stopped.
        assertEquals(1234, shadowOf(meter).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(meter).getLastRequestedPermission().requestedPermissions[0]);
        AudioRecord recorder = ReflectionHelpers.getField(meter, "recorder");
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivers the user's answer directly, as the system would after the dialog.
        meter.onRequestPermissionsResult(1234, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Reads the field again, since the grant may have put a new recorder there.
        recorder = ReflectionHelpers.getField(meter, "recorder");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());
        // The first start's read still waits beside the new one; once fed, that task ends.
        waitFor(() -> inside.get() == 2);
        // Feeds one loud read every 20 ms, at most 20 times, until only one read is still in
        // progress.
        for (int i = 0; i < 20 && inside.get() > 1; i++) { feed(1000, 1000, 1); Thread.sleep(20); }
        assertEquals(1, inside.get());
    }

    /** An AudioRecord whose minimum buffer size is an error. */
    @Implements(AudioRecord.class)
    public static class ShadowBrokenAudioRecord {
        @Implementation
        protected static int getMinBufferSize(int rate, int channels, int format) {
            // A negative minimum buffer size makes recorder setup fail, so the meter is expected
            // to show the failure toast.
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    @Config(shadows = ShadowBrokenAudioRecord.class)
    public void recorderFailureShowsToast() {
        startMeter(true);
        // The toast uses a custom view, so its text is read from toast_text.
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Cannot initialize recording", ((TextView) toast.findViewById(R.id.toast_text)).getText().toString());
    }

    @Test
    public void plaqueOpensAndClosesMenu() throws InterruptedException {
        startMeter(true);
        View plaque = meter.findViewById(R.id.Plaque);
        assertEquals(0, menuWidth());
        // The open menu is 70 dp in pixels, e.g. 140 at density 2, or 52 at ldpi ((int) 52.5).
        tap(plaque, (int) (70 * meter.getResources().getDisplayMetrics().density));
        tap(plaque, 0);

        // The new qualifiers apply to activities built afterwards, hence the restart.
        RuntimeEnvironment.setQualifiers("ldpi"); // density 0.75
        startMeter(true);
        tap(meter.findViewById(R.id.Plaque), (int) (70 * 0.75f));
        tap(meter.findViewById(R.id.Plaque), 0);
    }

    @Test
    public void menuChoices() throws InterruptedException {
        startMeter(true);
        int open = (int) (70 * meter.getResources().getDisplayMetrics().density);
        View menu = meter.findViewById(R.id.Menu);
        tap(meter.findViewById(R.id.Plaque), open);

        // Tapping the logo while the menu is open starts About, but the menu is still open 200 ms
        // later.
        meter.findViewById(R.id.Logo).performClick();
        assertEquals(myAbout.class.getName(), shadowOf(meter).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(open, menuWidth());

        // Menu items are found by tag: "2" opens Settings, "3" opens About and "4" finishes the
        // meter, and each tap closes the menu.
        tap(menu.findViewWithTag("2"), 0);
        assertEquals(Settings.class.getName(), shadowOf(meter).getNextStartedActivity().getComponent().getClassName());
        tap(meter.findViewById(R.id.Plaque), open);
        tap(menu.findViewWithTag("3"), 0);
        assertEquals(myAbout.class.getName(), shadowOf(meter).getNextStartedActivity().getComponent().getClassName());

        tap(meter.findViewById(R.id.Plaque), open);
        tap(menu.findViewWithTag("4"), 0);
        assertTrue(meter.isFinishing());
    }

    @Test
    public void settingsTakeEffectOnNextStart() {
        // The settings screen writes the default preferences, which the meter reads only on start,
        // so each change is followed by startMeter.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        EditTextPreference calibration = (EditTextPreference) settings.findPreference("set_calvalue_");
        assertEquals("100", calibration.getText());
        calibration.setText("50");
        startMeter(true);
        feed(1000, 1000, 2); // 5.5 ln 1000 = 37: band 2
        assertEquals("vu2l vu2r", bars());

        // Band 9 below shows that a calibration that is not a number leaves the default scale in
        // force.
        calibration.setText("loud");
        ((ListPreference) settings.findPreference("set_glow")).setValue("2");
        ((ListPreference) settings.findPreference("set_update")).setValue("1");
        startMeter(true);
        feed(1000, 1000, 2); // scale 11: band 9, glow images
        assertEquals("vu9l_ vu9r_", bars());
        feed(100, 100, 1); // 50 + 25 * 0.1 = 52: band 4
        assertEquals("vu4l_ vu4r_", bars());

        ((ListPreference) settings.findPreference("set_glow")).setValue("3");
        ((ListPreference) settings.findPreference("set_update")).setValue("5");
        ((CheckBoxPreference) settings.findPreference("set_screen")).setChecked(false);
        startMeter(true);
        // Two loud reads first, so each drop starts from the same level.
        feed(1000, 1000, 2);
        feed(100, 100, 1); // 50 + 25 * 0.97 = 74: band 8
        assertEquals("vu8l__ vu8r__", bars());
        // With set_screen unchecked, the meter no longer keeps the screen on.
        assertFalse(meter.findViewById(R.id.Parent).getKeepScreenOn());
    }

    @Test
    public void aboutOpensWithDialogTransitionAndShowsText() {
        startMeter(true);
        meter.findViewById(R.id.Logo).performClick();
        assertEquals(R.anim.dialog_enter, shadowOf(meter).getPendingTransitionEnterAnimationResourceId());
        Intent started = shadowOf(meter).getNextStartedActivity();
        Activity about = Robolectric.buildActivity(myAbout.class, started).setup().get();
        // Expects About's first content child to be a text view beginning "VU Meter".
        String shown = ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(shown.startsWith("VU Meter"));
    }

    @Test
    public void backEndsProcessAboutDoesNot() {
        startMeter(true);
        // Finishing the meter after opening About must leave the process alive, whereas a back
        // press is expected to kill it.
        meter.findViewById(R.id.Logo).performClick();
        meter.finish();
        stopMeter();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        startMeter(true);
        meter.onBackPressed();
        stopMeter();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void adBannerLoadsAndAnimates() {
        startMeter(true);
        // The cast selects the View overload of shadowOf; exactly one animation is expected, with
        // the ad animation's duration.
        List<Animation> played = shadowOf((View) meter.findViewById(R.id.adView)).getAnimations();
        assertEquals(1, played.size());
        assertEquals(AnimationUtils.loadAnimation(meter, R.anim.ad).getDuration(), played.get(0).getDuration());
    }

    @Test
    public void cutoutMovesLogo() {
        startMeter(true);
        int w = app.getResources().getDisplayMetrics().widthPixels;
        View parent = meter.findViewById(R.id.Parent);
        View logo = meter.findViewById(R.id.Logo);
        int before = ((FrameLayout.LayoutParams) logo.getLayoutParams()).topMargin;
        // Empty insets leave the logo margin unchanged. A 100-pixel top cutout moves it to w / 60
        // + 25, e.g. 18 + 25 = 43 on a 1080-pixel-wide screen.
        parent.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(before, ((FrameLayout.LayoutParams) logo.getLayoutParams()).topMargin);

        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 100, 0, 0), null, null, null, null);
        parent.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertEquals((int) (w / 60f) + 25, ((FrameLayout.LayoutParams) logo.getLayoutParams()).topMargin);
    }
}
