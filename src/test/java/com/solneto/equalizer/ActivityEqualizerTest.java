/*
 * Drives the equalizer screen under Robolectric and checks, through the command log that
 * speakerLog returns, what each spinner choice sends and how the seven sliders respond. Each test
 * picks a spinner position with choose, moves a slider with dragUp, then reads slider progress and
 * the last logged command. A slider's progress is its band level plus 12, so progress 12 means
 * level 0. Positions 0 and 1 leave the sliders disabled, while position 5 enables them and its
 * levels outlive the activity.
 */
package com.solneto.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.solneto.AppTestBase;
import com.solneto.enke.R;
import com.solneto.view.MySeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ActivityEqualizerTest extends AppTestBase {

    /**
     * Slider ids in band order; bar() indexes this array, so band 0 is the 80 Hz slider.
     */
    private static final int[] BARS = {R.id.frequency80HzBar, R.id.frequency200HzBar, R.id.frequency500HzBar,
            R.id.frequency1KHzBar, R.id.frequency4KHzBar, R.id.frequency8KHzBar, R.id.frequency16KHzBar};

    private ActivityController<ActivityEqualizer> open() {
        connectSpeaker("00:11:22:33:44:55");
        // The speaker is connected before building because setup() creates, starts and resumes the
        // screen in one call.
        return Robolectric.buildActivity(ActivityEqualizer.class).setup();
    }

    private static void choose(ActivityEqualizer screen, int position) {
        ((Spinner) screen.findViewById(R.id.spinner_eq_mode)).setSelection(position);
        // Runs queued main-thread work so the spinner's selection callback, and anything it posts,
        // has finished before the test asserts.
        idle();
    }

    /** Drags a slider from its bottom to a quarter of its height from the top. */
    private static void dragUp(MySeekBar bar) {
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight(), 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, bar.getHeight() / 4f, 0));
    }

    private static MySeekBar bar(ActivityEqualizer screen, int band) {
        return screen.findViewById(BARS[band]);
    }

    @Test
    public void presetSendsModeAndShowsLevelsAndUserLevelsPersist() {
        ActivityController<ActivityEqualizer> controller = open();
        ActivityEqualizer screen = controller.get();
        choose(screen, 1);
        assertTrue(speakerLog().contains("setDAEEQMode 1"));
        int[] jazz = screen.getResources().getIntArray(R.array.array_eq_jazz);
        for (int band = 0; band < 7; band++) {
            assertEquals(jazz[band] + 12, bar(screen, band).getProgress());
            assertFalse(bar(screen, band).isEnabled());
        }

        choose(screen, 5);
        assertTrue(bar(screen, 0).isEnabled());
        dragUp(bar(screen, 0));
        // The drag ends at progress 18, which goes out as level 6 (18 minus 12) for band 0, with
        // the other six bands still at 0.
        assertEquals("setDAEEQParam [6, 0, 0, 0, 0, 0, 0]", speakerLog().get(speakerLog().size() - 1));
        controller.pause().stop().destroy();

        // Progress 18 on this fresh activity shows the band-0 level of 6 was kept after the first
        // activity was destroyed.
        ActivityEqualizer reopened = Robolectric.buildActivity(ActivityEqualizer.class).setup().get();
        choose(reopened, 5);
        assertEquals(18, bar(reopened, 0).getProgress());
    }

    @Test
    public void resetZeroesUserLevels() {
        ActivityEqualizer screen = open().get();
        choose(screen, 5);
        dragUp(bar(screen, 3));
        screen.findViewById(R.id.tv_equalizer_reset).performClick();
        assertEquals("setDAEEQParam [0, 0, 0, 0, 0, 0, 0]", speakerLog().get(speakerLog().size() - 1));
        // Reset both sends seven zeros and moves the dragged slider back to 12, which is level 0.
        assertEquals(12, bar(screen, 3).getProgress());
    }

    @Test
    public void disabledSliderIgnoresDrag() {
        ActivityEqualizer screen = open().get();
        choose(screen, 0);
        dragUp(bar(screen, 0));
        // Position 0 keeps the sliders disabled like a preset, so the drag moves nothing and no
        // band levels are sent.
        assertEquals(12, bar(screen, 0).getProgress());
        assertFalse(speakerLog().stream().anyMatch(c -> c.startsWith("setDAEEQParam")));
    }
}
