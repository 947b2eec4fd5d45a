/*
 * Tests run the real MainActivity under Robolectric with native graphics and check both the
 * GameView's fields and the pixels it draws. Each test starts from launch, which sets up the
 * activity, runs the main looper, waits for imagesLoaded on the loader's thread and draws once.
 * The game's Timer ticks on its own thread, so tests change fields such as birdY, score or a
 * pipe's x directly and then poll with waitFor. The helpers tap, draw and field touch the centre,
 * render the view into a bitmap and read private fields by reflection.
 */
package com.test.thedi.flyingbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.DoublePredicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Each test launches the real MainActivity with its own Timer, draws the GameView as the display
 * does and touches it through dispatchTouchEvent. The colours are those of the placeholder art.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {
    /**
     * Opaque ARGB values compared exactly with getPixel, so any change to the art's colours breaks
     * these checks.
     */
    private static final int BACK = 0xFF70C5CE, TITLE = 0xFFFFF3C0, START = 0xFF1E50C8, DIED = 0xFF8B0000;
    /**
     * Indexed by the digit's value; assertScoreDrawn only ever checks 0 and 1.
     */
    private static final int[] DIGITS = {0xFFFFFFFF, 0xFFFF66AA};
    /**
     * Indexed by sprite number: assertBird expects 0 while velocity is above 0.007, 1 within
     * ±0.007 and 2 below -0.007.
     */
    private static final int[] BIRDS = {0xFFFFD000, 0xFFFF7A00, 0xFFB01010};

    /**
     * Kept so launchShowsTheMenu can pause, stop and destroy the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Replaced in the slow-loading test, so draw, tap and field then act on that second view.
     */
    private MainActivity.GameView view;

    @Before
    public void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        view = activity.findViewById(R.id.game_view);
        waitFor("images", () -> (boolean) field("imagesLoaded"));
        // This first draw sets windowWidth and windowHeight, which some tests read before they
        // draw themselves.
        draw();
    }

    @Test
    public void launchShowsTheMenu() throws Exception {
        Bitmap screen = draw();
        int w = view.windowWidth, h = view.windowHeight;
        // The inner cast truncates two thirds of the width before dividing by 89/24. For w = 1080
        // that is about 720 / 3.708, so titleHeight is about 194.
        int titleHeight = (int) ((int) (w * (4.0 / 6.0)) / (89.0 / 24.0));
        int buttonWidth = (int) ((int) (w * (4.0 / 6.0)) * 0.5);
        int buttonHeight = (int) (buttonWidth / (260.0 / 145.0));
        assertEquals(BACK, screen.getPixel(w / 2, h - 5));
        assertEquals(TITLE, screen.getPixel(w / 2, h / 6 + titleHeight / 2));
        // The point is 5 px inside the button's left edge and one and a half button heights below
        // the title's bottom.
        assertEquals(START, screen.getPixel((w - buttonWidth) / 2 + 5, h / 6 + titleHeight + buttonHeight * 3 / 2));
        // The loop is ticking: while idle it puts the bird back at 0.5.
        view.birdY = 0.2;
        waitFor("an idle tick", () -> view.birdY == 0.5);
        // Destroying the activity stops its loop; a tick already under way may end first.
        controller.pause().stop().destroy();
        // Lets a tick already under way finish first, so it cannot reset birdY after the next line
        // sets it.
        Thread.sleep(50);
        view.birdY = 0.2;
        Thread.sleep(100);
        // A delta of 0 is right here: with no tick running, nothing touches birdY.
        assertEquals(0.2, view.birdY, 0);
    }

    @Test
    public void framesBeforeTheImagesLoadAreSkippedAndFollowedByOne() throws Exception {
        // A second GameView whose loader is held at its first image, as on a slow device.
        CountDownLatch loading = new CountDownLatch(1);
        Resources res = activity.getResources();
        // Every getDrawable blocks until the latch opens, so the view's loader stalls at its first
        // image. The await has no timeout.
        Resources slow = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public Drawable getDrawable(int id, Theme theme) {
                try {
                    loading.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getDrawable(id, theme);
            }
        };
        // Only getResources is overridden, so the new GameView loads through the slow Resources.
        // Its attribute set is null.
        view = new MainActivity.GameView(new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return slow;
            }
        }, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        // An explicit layout gives the view a size, since draw() cannot create a bitmap with zero
        // width.
        view.layout(0, 0, 1080, 1920);
        // Draws while nothing is loaded; this must return without blocking or throwing.
        draw();
        // Clears the flag so the check below sees only an invalidation made after the images load.
        shadowOf(view).clearWasInvalidated();
        loading.countDown();
        waitFor("the images", () -> (boolean) field("imagesLoaded"));
        // Runs any redraw request that the loader posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(view).wasInvalidated());
        // x 540 is the centre, and y is 50 px below the title's top at h/6.
        assertEquals(TITLE, draw().getPixel(540, 1920 / 6 + 50));
    }

    @Test
    public void touchStartsARunWithTwoPipes() throws Exception {
        tap();
        assertTrue(view.gameRunning);
        assertFalse(view.menuShown);
        // Even if ticks ran between the tap and this read, the velocity is 0.012 minus whole
        // gravity steps. Three ticks leave 0.0102, a change of 0.0018 = 3 × 0.0006.
        assertWholeTicks(0.012 - view.birdVelocity);
        waitFor("pipes", () -> view.pipes.length == 2);
        BirdPipe[] pipes = view.pipes;
        // The first pipe has moved left from 0.75 by whole steps of 0.007. If x = 0.736, then
        // 0.014 / 0.007 = 2 and the remainder is 0.
        assertEquals(0, Math.IEEEremainder(0.75 - pipes[0].x, 0.007), 1e-9);
        assertEquals(0.75, pipes[1].x - pipes[0].x, 1e-9);
        assertScoreDrawn(draw(), 0, view.windowHeight / 10);
    }

    @Test
    public void touchesDuringPlayFlapAgainstGravity() throws Exception {
        tap();
        // Waits for a falling bird, so the flap below is a clear change of sign.
        waitFor("a fall", () -> view.birdVelocity < 0);
        BirdPipe first = view.pipes[0];
        tap();
        double flap = view.birdVelocity;
        assertWholeTicks(0.012 - flap);
        waitFor("a tick", () -> view.birdVelocity < flap);
        // Between two reads, the velocity drops by whole ticks of gravity only.
        assertWholeTicks(flap - view.birdVelocity);
        // A flap leaves the pipe array as it is.
        assertSame(first, view.pipes[0]);
    }

    @Test
    public void pipesMoveAndAreReplacedAndTheBackgroundWraps() throws Exception {
        int w = view.windowWidth;
        // Puts the background 3 px short of a full width. Once it rises above -w/2 but stays below
        // 0, it has wrapped.
        view.backOffset = 3 - w;
        tap();
        waitFor("the background to wrap", () -> view.backOffset > -w / 2);
        assertTrue(view.backOffset < 0);
        waitFor("pipes", () -> view.pipes.length == 2);
        BirdPipe first = view.pipes[0], second = view.pipes[1];
        // Setting x on every poll keeps the pipe at -0.099, however often a tick has moved it in
        // between, until the game drops it.
        waitFor("the first pipe to go", () -> {
            first.x = -0.099;
            return view.pipes[0] != first;
        });
        assertSame(second, view.pipes[0]);
        waitFor("a new pipe", () -> view.pipes.length == 2);
        BirdPipe next = view.pipes[1];
        // The new pipe starts at 1.5 and has moved by whole steps of 0.007. Its height lies
        // between 0.25 and 0.75.
        assertEquals(0, Math.IEEEremainder(1.5 - next.x, 0.007), 1e-9);
        assertTrue(next.x > 1.4 && next.height >= 0.25 && next.height <= 0.75);
        assertEquals(0.25, next.tolerance, 0);
    }

    @Test
    public void aPipePassedThroughItsGapScoresOnceAndDeathKeepsTheScore() throws Exception {
        BirdPipe pipe = startWithPipeAtBird(0.5, -0.01);
        // Also stops on death, so a crash fails at the assertion instead of running to the
        // timeout.
        waitFor("the pipe to pass", () -> pipe.passed || !view.gameRunning);
        assertTrue(view.gameRunning);
        assertEquals(1, view.score);
        assertScoreDrawn(draw(), 1, view.windowHeight / 10);
        waitFor("the pipe to clear the bird", () -> pipe.x < -0.01 || !view.gameRunning);
        // A tap during a run flaps; the score it has earned stays.
        tap();
        assertEquals(1, view.score);
        waitFor("the fall", () -> view.playerDied);
        // At death, the run's score moves to menuScore and score drops to 0.
        assertEquals(1, view.menuScore);
        assertEquals(0, view.score);

        Bitmap screen = draw();
        int w = view.windowWidth, h = view.windowHeight;
        // The death title uses the ratio 28 / 6.125, and the button sits two title heights below
        // h/6.
        int titleHeight = (int) ((int) (w * (4.0 / 6.0)) / (28.0 / 6.125));
        int buttonWidth = (int) ((int) (w * (4.0 / 6.0)) * 0.5);
        int buttonHeight = (int) (buttonWidth / (260.0 / 145.0));
        assertEquals(DIED, screen.getPixel(w / 2, h / 6 + titleHeight / 2));
        assertScoreDrawn(screen, 1, (int) (h / 3.4));
        assertEquals(START, screen.getPixel((w - buttonWidth) / 2 + 5, h / 6 + titleHeight * 2 + buttonHeight * 3 / 2));
    }

    @Test
    public void touchingEitherPipeEndsTheRun() throws Exception {
        // The gap centre is far below the bird, then far above it; a death while still rising
        // cannot be a fall. The run's score goes to menuScore, also when the bird leaves the top
        // in the tick that it hits the pipe.
        for (double[] birdAndGap : new double[][] {{0.5, 0.5}, {0.5, -0.2}, {-0.045, 0.5}}) {
            // Start does not reset score, so the 3 set here is the run's score when it crashes.
            view.score = 3;
            startWithPipeAtBird(birdAndGap[0], birdAndGap[1]);
            waitFor("the crash", () -> view.playerDied);
            // Positive velocity shows the bird died while still rising from the flap in
            // startWithPipeAtBird.
            assertTrue(view.birdVelocity > 0);
            assertEquals(3, view.menuScore);
            assertEquals(0, view.score);
            // Waits out the half-second lock so the next iteration's tap starts a new run.
            Thread.sleep(600);
        }
    }

    @Test
    public void leavingTheScreenEndsTheRun() throws Exception {
        tap();
        waitFor("pipes", () -> view.pipes.length == 2);
        // The pipe is sent further off, so that a bird that falls on is not stopped by it.
        view.pipes[0].x = 0.95;
        waitFor("the fall", () -> view.playerDied);
        // The bird died falling, with less than 0.03 of downward speed.
        assertTrue(view.birdVelocity < 0 && view.birdVelocity > -0.03);

        Thread.sleep(600);
        tap();
        waitFor("the rise", () -> {
            // Holds the bird at -0.0499 on every poll, just after the flap, until a tick ends the
            // run.
            view.birdY = -0.0499;
            return view.playerDied;
        });
        assertTrue(view.birdVelocity > 0);
    }

    @Test
    public void restartOnlyAfterHalfASecond() throws Exception {
        view.score = 2;
        tap();
        waitFor("the fall", () -> view.playerDied);
        tap();
        // This tap comes within half a second of the death and is ignored; menuScore keeps the 2.
        assertFalse(view.gameRunning);
        assertEquals(2, view.menuScore);
        Thread.sleep(600);
        tap();
        assertTrue(view.gameRunning);
        assertFalse(view.playerDied);
        assertEquals(0, view.score);
        assertEquals(0, view.menuScore);
    }

    @Test
    public void theGameAreaFitsAnyScreen() throws Exception {
        // width, height, then the game area and xOffset that onDraw computes
        int[][] screens = {{1080, 2340, 1314, 2340, -117}, {1200, 1920, 1200, 2128, 0}, {1084, 1928, 1080, 1928, 2}};
        for (int[] s : screens) {
            // A new layout changes the view's size; draw() then recomputes the game area.
            view.layout(0, 0, s[0], s[1]);
            Bitmap screen = draw();
            assertEquals(s[2], view.windowWidth);
            assertEquals(s[3], view.windowHeight);
            assertEquals(s[4], field("xOffset"));
            int y = s[1] - 5;
            // xOffset is half the spare width. For 1084 wide, (1084 − 1080) / 2 = 2, so columns 0
            // and 1083 are black bars. For 1080 × 2340, (1080 − 1314) / 2 = −117 crops the area,
            // so both edges show background.
            assertEquals(s[4] > 0 ? 0xFF000000 : BACK, screen.getPixel(0, y));
            assertEquals(s[4] > 0 ? 0xFF000000 : BACK, screen.getPixel(s[0] - 1, y));
            assertEquals(BACK, screen.getPixel(Math.max(s[4], 0), y));
        }
    }

    @Test
    public void theBirdSpriteFollowsItsVelocity() throws Exception {
        // Only the rising sprite needs taps to keep the velocity above 0.007.
        assertBird(0, v -> v > 0.007, true);
        assertBird(1, v -> v >= -0.007 && v <= 0.007, false);
        assertBird(2, v -> v < -0.007, false);
    }

    /** Starts a run, flaps at birdY, and puts the first pipe at the bird with its gap centred at birdY + offset. */
    private BirdPipe startWithPipeAtBird(double birdY, double offset) throws InterruptedException {
        tap();
        waitFor("pipes", () -> view.pipes.length == 2);
        BirdPipe pipe = view.pipes[0];
        // The second tap flaps the bird in the running game, so it does not fall away before the
        // pipe is placed.
        tap();
        view.birdY = birdY;
        pipe.height = birdY + offset;
        // x 0.14 puts the pipe at the bird's column.
        pipe.x = 0.14;
        return pipe;
    }

    /** The sprite drawn down the bird's middle is BIRDS[sprite] while the velocity stays in range. */
    private void assertBird(int sprite, DoublePredicate range, boolean flap) throws InterruptedException {
        waitFor("sprite " + sprite, () -> {
            // Taps when asked to flap, or to restart after a death. The poll then retries until a
            // frame falls in range.
            if (flap || !view.gameRunning) {
                tap();
            }
            double before = view.birdVelocity;
            Bitmap screen = draw();
            // Velocity is checked before and after the draw, so a tick in between cannot leave the
            // drawn sprite out of range.
            if (!range.test(before) || !range.test(view.birdVelocity) || !view.gameRunning) {
                return false;
            }
            int x = (int) field("xOffset") + view.windowWidth / 15 + view.windowWidth / 14;
            int[] counts = new int[3];
            for (int y = 0; y < screen.getHeight(); y++) {
                for (int i = 0; i < 3; i++) {
                    counts[i] += screen.getPixel(x, y) == BIRDS[i] ? 1 : 0;
                }
            }
            for (int i = 0; i < 3; i++) {
                // In the column, only the expected sprite's colour must appear.
                assertEquals("sprite " + i, i == sprite, counts[i] > 0);
            }
            return true;
        });
    }

    /** A one-digit score is drawn centred, its top at y. */
    private void assertScoreDrawn(Bitmap screen, int digit, int y) {
        int unit = view.windowWidth / 25;
        // unit = w/25. For w = 1080, unit is 43, and a 1 is (int) 96.75 = 96 wide. So x = xOffset
        // + 492 + 43, one unit into the digit.
        int width = (int) ((digit == 1 ? 2.25 : 3.25) * unit);
        int x = (int) field("xOffset") + (view.windowWidth - width) / 2 + (digit == 1 ? unit : unit * 3 / 2);
        assertEquals(DIGITS[digit], screen.getPixel(x, y + 5));
        // Colour 5 px below y and not 5 px above it pins the digit's top at y.
        assertNotEquals(DIGITS[digit], screen.getPixel(x, y - 5));
    }

    /** A change of velocity by the flap's 0.012 and gravity is whole ticks of gravity. */
    private static void assertWholeTicks(double change) {
        // 0.0006 is one tick of gravity. The bound of under 20 ticks catches a change that lies on
        // the grid by chance.
        double ticks = change / 0.0006;
        assertEquals(Math.rint(ticks), ticks, 1e-6);
        assertTrue(ticks >= 0 && ticks < 20);
    }

    private void tap() {
        // Both events share one down time, as a single quick touch.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            activity.dispatchTouchEvent(event);
            // Recycling returns the event to MotionEvent's pool after dispatch.
            event.recycle();
        }
    }

    private Bitmap draw() {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    private Object field(String name) {
        try {
            Field field = MainActivity.GameView.class.getDeclaredField(name);
            // The fields read, such as imagesLoaded and xOffset, are private to GameView.
            field.setAccessible(true);
            return field.get(view);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test instead of crashing it.
            throw new AssertionError(e);
        }
    }

    /** The game's Timer runs on its own thread, so results are polled for with a generous deadline. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 2 ms for up to 10 s; at the deadline the assertion fails and names what was
        // awaited.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(2);
        }
    }
}
