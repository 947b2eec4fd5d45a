package com.test.thedi.flyingbird;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric hosts MainActivity on a 1080x1920 screen, and this class does
 * the display's and the finger's part. About every 16 ms it runs what the main looper holds (the
 * posted repaint requests) and draws the window; at each time in -Dtaps (ms from launch) it saves
 * the screen under target/screens and touches it. It stops -Dms after launch, by default a second
 * after the last tap. Run it with: mvn test -Dtest=GameHost [-Dtaps=500,1100,1700,4000] [-Dms=5000]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GameHost {

    @Test
    public void play() throws Exception {
        long[] taps = Arrays.stream(System.getProperty("taps", "500,1100,1700,4000").split(","))
                .mapToLong(t -> Long.parseLong(t.trim())).toArray();
        long end = Long.getLong("ms", taps[taps.length - 1] + 1000);
        File screens = new File("target/screens");
        screens.mkdirs();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long start = System.currentTimeMillis();
        View window = activity.getWindow().getDecorView();
        for (int next = 0; ; Thread.sleep(16)) {
            long now = System.currentTimeMillis() - start;
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screen));
            boolean tap = next < taps.length && now >= taps[next];
            if (tap || now >= end) {
                File file = new File(screens, String.format("%05dms.png", now));
                try (OutputStream out = new FileOutputStream(file)) {
                    screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screen " + file.getAbsolutePath());
            }
            if (tap) {
                long time = SystemClock.uptimeMillis();
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, window.getWidth() / 2f, window.getHeight() / 2f, 0));
                }
                next++;
            } else if (now >= end) {
                return;
            }
        }
    }
}
