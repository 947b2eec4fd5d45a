package com.test.thedi.flyingbird;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    private Timer timer;

    /**
     * Проверяет столкновение в самой первой паре анимированных труб.
     */
    private void checkForCollision()
    {
        // Only pipes[0] is tested; the next pipe trails it by at least 0.75 of the width, so it
        // cannot reach the bird first.
        GameView gameView = findViewById(R.id.game_view);

        // The bird's left edge is at 1/15 of the width and half its width is 1/14, so a point is
        // scored once the pipe centre passes the bird centre. The passed flag keeps it to one
        // point per pipe.
        if ((gameView.pipes[0].x * gameView.windowWidth) < gameView.windowWidth / 15.0 + gameView.windowWidth / 14.0) {
            if (!gameView.pipes[0].passed) {
                gameView.score++;
                gameView.pipes[0].passed = true;
            }
        }

        int pipeWidth = (int) (gameView.windowWidth / 7.0);
        // Pipe x is the centre, so the rectangle starts half a pipe width to the left.
        int pipeX = (int) (gameView.pipes[0].x * gameView.windowWidth) - pipeWidth / 2;
        int pipeHeight = (int) (gameView.pipes[0].height * gameView.windowHeight);
        int pipeTolerance = (int) (gameView.pipes[0].tolerance * gameView.windowHeight);

        int birdWidth = gameView.windowWidth / 7;
        int birdHeight = (int) (birdWidth / (17.0 / 12.0));
        // The hitbox sits 2.5% of the window height below birdY.
        int birdY = (int) ((gameView.birdY + 0.025) * gameView.windowHeight);

        // The gap is centred on height. With windowHeight 1600, height 0.5 and tolerance 0.25, the
        // top pipe ends at y 600 and the bottom pipe starts at 1000.
        Rect topPipe = new Rect(gameView.xOffset + pipeX, 0, pipeWidth + pipeX + gameView.xOffset, pipeHeight - pipeTolerance / 2);
        Rect bottomPipe = new Rect(gameView.xOffset + pipeX, pipeHeight + pipeTolerance / 2, pipeWidth + pipeX + gameView.xOffset, gameView.windowHeight);
        Rect bird = new Rect((int) (gameView.windowWidth / 15.0) + gameView.xOffset, birdY, (int) (gameView.windowWidth / 15.0) + birdWidth + gameView.xOffset, birdHeight + birdY);



        Point topPipeBottomLeft = new Point(topPipe.left, topPipe.bottom);
        Point topPipeTopRight = new Point(topPipe.right, topPipe.top);
        Point bottomPipeBottomLeft = new Point(bottomPipe.left, bottomPipe.bottom);
        Point bottomPipeTopRight = new Point(bottomPipe.right, bottomPipe.top);
        Point birdBottomLeft = new Point(bird.left, bird.bottom);
        Point birdTopRight = new Point(bird.right, bird.top);

        // Each chain clears its flag only when the bird lies wholly clear of that pipe. Screen y
        // grows downward and the tests are strict, so touching edges count as a hit.
        boolean collisionTop = true;
        boolean collisionBottom = true;

        // Проверка коллизии сверху
        if (birdTopRight.y > topPipeBottomLeft.y) {
            collisionTop = false;
        }
        else if (birdBottomLeft.x > topPipeTopRight.x) {
            collisionTop = false;
        }
        else if (birdTopRight.x < topPipeBottomLeft.x) {
            collisionTop = false;
        }

        // Проверка коллизии снизу
        if (birdBottomLeft.y < bottomPipeTopRight.y) {
            collisionBottom = false;
        }
        else if (birdTopRight.x < bottomPipeBottomLeft.x) {
            collisionBottom = false;
        }
        else if (birdBottomLeft.x > bottomPipeTopRight.x) {
            collisionBottom = false;
        }

        // The score is copied to menuScore for the death screen before it is cleared.
        if (collisionTop || collisionBottom) {
            gameView.gameRunning = false;
            gameView.playerDied = true;
            gameView.playerDieDate = new Date();
            gameView.menuScore = gameView.score;
            gameView.score = 0;
        }
    }

    /**
     * Создание трубы.
     */
    private void createPipe()
    {
        GameView gameView = findViewById(R.id.game_view);

        // New pipes enter at 1.5 widths, beyond the right edge; the very first one starts at 0.75,
        // already in view.
        double x = 1.5;

        if (gameView.pipes.length == 0) {
            x = 0.75;
        }

        // A centre in 0.25 to 0.75 with a 0.25 gap keeps both gap edges between 0.125 and 0.875 of
        // the height.
        double height = 0.25 + Math.random() * 0.5;
        double tolerance = 0.25;

        gameView.pipes = Arrays.copyOf(gameView.pipes, gameView.pipes.length + 1);
        gameView.pipes[gameView.pipes.length - 1] = new BirdPipe(x, height, tolerance);
    }

    /**
     * Игровой цикл. Исполняется 60 раз в секунду.
     */
    private void gameLoop()
    {
        // This runs on the Timer thread; views may only be touched on the UI thread, so drawing is
        // requested through repaint.
        GameView gameView = findViewById(R.id.game_view);

        // Если игра идёт
        if (gameView.gameRunning) {
            // Создаём недостающие трубы
            while (gameView.pipes.length < 2) {
                // Two pipes must exist, because checkForCollision reads pipes[0] and the removal
                // step below reads pipes[1].
                createPipe();
            }

            // Проверяем на столкновение
            checkForCollision();

            // Перерисовываем фон (в зависимости от скорости игры)
            gameView.backOffset -= (gameView.gameSpeed / 4);

            // gameSpeed / 4 is integer division, so 7 / 4 moves the background 1 pixel per tick.
            // Wrapping keeps backOffset between -windowWidth and 0, which drawBack relies on.
            if (gameView.backOffset < -gameView.windowWidth) {
                gameView.backOffset += gameView.windowWidth;
            }

            // Анимируем трубы
            for (int i = 0; i < gameView.pipes.length; i++) {
                // With gameSpeed 7, pipes move 0.007 of the width per tick, about 0.44 per second
                // at the 16 ms period.
                gameView.pipes[i].x -= gameView.gameSpeed / 1000.0;
            }

            // Удаляем первую трубу, если она уже за экраном
            if (gameView.pipes[0].x < -0.1) {
                // The second pipe moves into slot 0 and the array shrinks to one; the next tick's
                // while loop adds a replacement.
                gameView.pipes[0] = gameView.pipes[1];
                gameView.pipes = Arrays.copyOf(gameView.pipes, 1);
            }

            // Анимируем полёт птицы
            gameView.birdY -= gameView.birdVelocity;

            // Если попал в пределы погибели
            if (gameView.gameRunning && (gameView.birdY > 1.0 || gameView.birdY < -0.05)) {
                // These are the same game-over steps as a collision, unless a collision in this
                // tick has already taken them and moved the score to menuScore. The bird may rise
                // slightly past the top, to -0.05, before it dies.
                gameView.gameRunning = false;
                gameView.playerDied = true;
                gameView.playerDieDate = new Date();
                gameView.menuScore = gameView.score;
                gameView.score = 0;
            }

            // Рассчитываем гравитацию
            gameView.birdVelocity -= 0.0006;

            // Перерисуем весь экран
            gameView.repaint();

        } // Если игра не идёт
        else {
            // While idle, the bird and pipes are reset on every tick, so each run starts centred
            // with no pipes.
            gameView.birdY = 0.5;
            gameView.pipes = new BirdPipe[0];
        }
    }

    /**
     * Вызывается при касании экрана. Управляет начатием и перезапуском игры.
     * @param event - объект события касания
     * @return true
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        GameView gameView = findViewById(R.id.game_view);

        boolean restartGame = false;

        // A touch during play goes through the same branch as a start. It only resets velocity, so
        // pipes and score stay.
        if (gameView.gameRunning || gameView.menuShown) {
            restartGame = true;
        } else if (gameView.playerDied) {
            Date now = new Date();
            // Touches in the first 500 ms after death are ignored, so a flap made as the bird dies
            // does not restart at once. The Timer thread sets playerDied before playerDieDate, so a
            // touch in between finds no date yet and is ignored too.
            if (gameView.playerDieDate != null && now.getTime() - gameView.playerDieDate.getTime() > 500) {
                restartGame = true;
            }
        }

        if (restartGame) {
            gameView.gameRunning = true;
            gameView.menuShown = false;
            gameView.playerDied = false;
            gameView.playerDieDate = null;
            // birdY grows downward, so positive velocity lifts the bird. Gravity removes 0.0006
            // per tick, so this flap rises for 20 ticks.
            gameView.birdVelocity = 0.012;
            gameView.menuScore = 0;
        }

        return true;
    }

    /**
     * Вызывается, когда окно приложения создано и готово для работы.
     * @param savedInstanceState - состояние приложения, если идёт повторное открытие
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        GameView gameView = findViewById(R.id.game_view);
        // main must be set before the timer starts, because repaint posts through it.
        gameView.main = this;

        // Запускаем игровой цикл с 60 FPS
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                gameLoop();
            }
        };
        // 1000 / 60 is integer 16 ms, so the loop runs about 62.5 times a second.
        timer.scheduleAtFixedRate(task, 0, 1000 / 60);
    }

    /**
     * Останавливает игровой цикл, чтобы он не держал закрытое окно.
     */
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }







    /**
     * Класс игрового окна.
     */
    public static class GameView extends View
    {
        private MainActivity main;

        /**
         * This is the size of the 9:16 game area computed in onDraw; it stays 0 until the first
         * draw.
         */
        public int windowWidth;
        public int windowHeight;
        public int backOffset = 0;
        private int backType = 10;
        public double birdVelocity = 0;
        public double birdY = 0.5;
        public int gameSpeed = 7;
        public BirdPipe[] pipes = new BirdPipe[0];
        public boolean gameRunning = false;
        public boolean menuShown = true;
        public boolean playerDied = false;
        public int score = 0;
        public int menuScore = 0;
        private Drawable[] images = new Drawable[0];
        private volatile boolean imagesLoaded = false;
        private Date playerDieDate = new Date();
        private int xOffset;
        private Paint blackPaint = new Paint();
        private Rect canvasBounds;



        /**
         * Событие создание рисовального объекта класса.
         * @param context - контекст
         */
        public GameView(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            blackPaint.setColor(Color.BLACK);
            blackPaint.setStyle(Paint.Style.FILL);

            // Images load on their own thread, so the constructor returns without waiting for
            // them; onDraw draws nothing until they are in.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadImages();
                }
            });
            thread.start();
        }

        /**
         * Загрузка изображений (выполняется в отдельном потоке).
         */
        private void loadImages()
        {
            // Digits must sit at 0 to 9, because drawScore uses each digit's value as its image
            // index.
            images = new Drawable[21];
            Resources res = getResources();

            // Цифры 0-9
            images[0] = res.getDrawable(R.drawable.a0, null);
            images[1] = res.getDrawable(R.drawable.a1, null);
            images[2] = res.getDrawable(R.drawable.a2, null);
            images[3] = res.getDrawable(R.drawable.a3, null);
            images[4] = res.getDrawable(R.drawable.a4, null);
            images[5] = res.getDrawable(R.drawable.a5, null);
            images[6] = res.getDrawable(R.drawable.a6, null);
            images[7] = res.getDrawable(R.drawable.a7, null);
            images[8] = res.getDrawable(R.drawable.a8, null);
            images[9] = res.getDrawable(R.drawable.a9, null);

            // Фон
            images[10] = res.getDrawable(R.drawable.back0, null);
            images[11] = res.getDrawable(R.drawable.back1, null);

            // Птица
            images[12] = res.getDrawable(R.drawable.bird0, null);
            images[13] = res.getDrawable(R.drawable.bird1, null);
            images[14] = res.getDrawable(R.drawable.bird2, null);

            // Трубка
            images[15] = res.getDrawable(R.drawable.pipe0, null);
            images[16] = res.getDrawable(R.drawable.pipe1, null);

            // Заголовок меню
            images[17] = res.getDrawable(R.drawable.title, null);
            images[18] = res.getDrawable(R.drawable.start, null);

            // Надпись экрана смерти
            images[19] = res.getDrawable(R.drawable.died, null);

            // Продолжение трубы
            images[20] = res.getDrawable(R.drawable.pipe2, null);

            // onDraw has drawn nothing until now, so a frame is asked for.
            imagesLoaded = true;
            postInvalidate();
        }

        /**
         * Принудительно обновляет экран.
         */
        public void repaint()
        {
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hiding and reshowing the view forces a redraw. It is posted to the UI thread
                    // because gameLoop calls this from the Timer thread.
                    setVisibility(View.GONE);
                    setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Рисование счёта - над трубами.
         * @param canvas - на чём рисовать
         */
        private void drawScore(Canvas canvas)
        {
            int score = this.score;

            // When not running, the last run's result is shown.
            if (!gameRunning) {
                score = menuScore;
            }

            String text = String.valueOf(score);
            int digitWidth = windowWidth / 25;
            int digitHeight = (int) (digitWidth * 4.5);
            int numberWidth = 0;

            // This is the width estimate used for centring. With windowWidth 900, digitWidth is
            // 36, so "10" measures 81 + 117 = 198 pixels.
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '1') {
                    numberWidth += (int) (2.25 * digitWidth);
                } else {
                    numberWidth += (int) (3.25 * digitWidth);
                }
            }

            int digitPos = xOffset + (windowWidth - numberWidth) / 2;
            int digitY = windowHeight / 10;

            if (playerDied) {
                digitY = (int) (windowHeight / 3.4);
            }

            for (int i = 0; i < text.length(); i++) {
                // The score never goes negative, so every character is a digit. A '1' is drawn
                // narrower.
                int digit = Integer.parseInt(String.valueOf(text.charAt(i)));
                int digitUsedWidth = digit == 1 ? digitWidth * 2 : digitWidth * 3;

                drawImage(canvas, digit, digitPos, digitY, digitUsedWidth, digitHeight);

                digitPos += digitUsedWidth + 2;
            }
        }

        /**
         * Рисование заголовка и кнопки рестарта (на экране проигрыша).
         * @param canvas - на чём рисовать
         */
        private void drawMenu(Canvas canvas)
        {
            int titleWidth = (int) (windowWidth * (4.0 / 6.0));
            int titleHeight = (int) (titleWidth / (89.0 / 24.0));

            if (menuShown) {
                drawImage(canvas, 17, xOffset + (windowWidth - titleWidth) / 2, windowHeight / 6, titleWidth, titleHeight);
            } else if (playerDied) {
                titleWidth = (int) (windowWidth * (4.0 / 6.0));
                titleHeight = (int) (titleWidth / (28.0 / 6.125));

                drawImage(canvas, 19, xOffset + (windowWidth - titleWidth) / 2, windowHeight / 6, titleWidth, titleHeight);

                // Doubling the height pushes the start button lower on the death screen.
                titleHeight *= 2;
            }

            if (!gameRunning) {
                int startButtonWidth = (int) (titleWidth * 0.5);
                int startButtonHeight = (int) (startButtonWidth / (260.0 / 145.0));

                // The top is windowHeight/6 + titleHeight + button height, which leaves a gap one
                // button high under the title.
                drawImage(canvas, 18, xOffset + (windowWidth - startButtonWidth) / 2, windowHeight / 6 + startButtonHeight + titleHeight, startButtonWidth, startButtonHeight);
            }
        }

        /**
         * Рисование птицы.
         * @param canvas - на чём рисовать
         */
        private void drawBird(Canvas canvas)
        {
            int birdType = 13;

            // The sprite depends on velocity: 12 above 0.007 (rising fast), 14 below -0.007
            // (falling fast), otherwise 13.
            if (birdVelocity > 0.007) {
                birdType = 12;
            } else if (birdVelocity < -0.007) {
                birdType = 14;
            }

            int birdWidth = windowWidth / 7;
            int birdHeight = (int) (birdWidth / (17.0 / 12.0));
            int birdX = xOffset + windowWidth / 15;
            int birdY = (int) (this.birdY * windowHeight);
            // The tilt is -1500 degrees per unit of velocity. A fresh flap at 0.012 gives -18
            // degrees; falling at -0.02 gives 30.
            double angle = -birdVelocity * 1500;

            RotateDrawable rd = new RotateDrawable();
            rd.setDrawable(images[birdType]);
            rd.setFromDegrees((float) angle);
            // From and to are equal, so the level does not change the angle. The relative 0.5
            // pivots rotate around the sprite centre.
            rd.setToDegrees((float) angle);
            rd.setPivotX(0.5f);
            rd.setPivotXRelative(true);
            rd.setPivotY(0.5f);
            rd.setPivotYRelative(true);
            rd.setLevel(1);
            rd.setBounds(new Rect(birdX, birdY, birdX + birdWidth, birdY + birdHeight));
            rd.draw(canvas);
        }

        /**
         * Рисование труб.
         * @param canvas - на чём рисовать
         */
        private void drawPipes(Canvas canvas)
        {
            int pipeWidth = (int) (windowWidth / 7.0);
            // With windowWidth 900, pipeWidth is 128 and each end piece is (128 / 5.2) * 32 = 787
            // pixels tall.
            int pipeHeight = (int) ((pipeWidth / 5.2) * 32.0);
            int pipeTopHeight = (int) (pipeWidth / (52.0 / 293.0));

            for (BirdPipe pipe : pipes) {
                int pipeX = (int) (windowWidth * pipe.x);
                int pipeY = (int) (windowHeight * pipe.height);
                int pipeTolerance = (int) (windowHeight * pipe.tolerance);

                // Each half is an end piece against the gap plus an extension (image 20) beyond
                // it, together reaching past the window edge.
                drawImage(canvas, 15, pipeX - pipeWidth / 2 + xOffset, pipeY - pipeTolerance / 2 - pipeHeight, pipeWidth, pipeHeight);
                drawImage(canvas, 20, pipeX - pipeWidth / 2 + xOffset, pipeY - pipeTolerance / 2 - pipeHeight - pipeTopHeight, pipeWidth, pipeTopHeight);
                drawImage(canvas, 16, pipeX - pipeWidth / 2 + xOffset, pipeY + pipeTolerance / 2, pipeWidth, pipeHeight);
                drawImage(canvas, 20, pipeX - pipeWidth / 2 + xOffset, pipeY + pipeTolerance / 2 + pipeHeight, pipeWidth, pipeTopHeight);
            }
        }

        /**
         * Рисование фона.
         * @param canvas - на чём рисовать
         */
        private void drawBack(Canvas canvas)
        {
            // Two copies side by side; with backOffset between -windowWidth and 0 they always
            // cover the window.
            drawImage(canvas, backType, backOffset + xOffset, 0, windowWidth, windowHeight);
            drawImage(canvas, backType, backOffset + xOffset + windowWidth, 0, windowWidth, windowHeight);
        }

        /**
         * Рисование предмета.
         * @param canvas - в какое поле вписать
         * @param imageN - номер изображения (см. в методе loadImages)
         * @param x - координата по X
         * @param y - координата по Y
         * @param w - ширина
         * @param h - высота
         */
        private void drawImage(Canvas canvas, int imageN, int x, int y, int w, int h)
        {
            Drawable image = images[imageN];
            // Bounds are reset on every call, so one Drawable can be drawn at several places in a
            // frame.
            image.setBounds(x, y, x + w, y + h);
            image.draw(canvas);
        }

        /**
         * Вызывается, чтобы отрисовать весь игровой объект.
         * @param canvas - объект рисования ("портал")
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            int fullWidth = canvasBounds.right - canvasBounds.left;
            int fullHeight = canvasBounds.bottom - canvasBounds.top;

            windowWidth = fullWidth;
            // This fits a 9:16 area to the width, or to the height when the screen is taller. The
            // area covers the screen up to integer rounding, and the surplus is cropped. For
            // example, 1080x2340 gives 1314x2340 with xOffset -117.
            windowHeight = (windowWidth / 9) * 16;

            if (fullHeight > windowHeight) {
                windowHeight = fullHeight;
                windowWidth = (windowHeight / 16) * 9;
            }

            xOffset = (fullWidth - windowWidth) / 2;

            // Frames before loadImages has finished draw nothing, as the images are not there yet.
            if (!imagesLoaded) {
                return;
            }

            drawBack(canvas);

            if (gameRunning) {
                drawPipes(canvas);
                drawBird(canvas);
            }

            if (!menuShown) {
                drawScore(canvas);
            }

            drawMenu(canvas);

            // The bars only appear when rounding leaves the area a few pixels narrower than the
            // screen, making xOffset positive.
            canvas.drawRect(0, 0, xOffset, windowHeight, blackPaint);
            canvas.drawRect(fullWidth - xOffset, 0, fullWidth, fullHeight, blackPaint);

        }

        /**
         * Событие, вызываемое при изменении размеров окна - при запуске приложения и изменении режима устройства.
         * @param w - новая ширина
         * @param h - новая высота
         * @param oldw - старая ширина
         * @param oldh - старая высота
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // onDraw reads canvasBounds, so it relies on this having run first.
            canvasBounds = new Rect(0, 0, w, h);
        }

    }

}
