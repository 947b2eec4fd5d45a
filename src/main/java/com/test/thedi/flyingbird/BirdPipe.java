package com.test.thedi.flyingbird;

/**
 * Труба.
 */
public class BirdPipe {
    /**
     * All three are fractions of the game window: x of its width, height and tolerance of its
     * height.
     */
    public double x; // координата X на экране
    public double height; // где находится центр трубы по Y
    public double tolerance; // расстояние между концами труб
    public boolean passed = false; // уже пролетел за трубу

    public BirdPipe(double x, double height, double tolerance) {
        this.x = x;
        this.height = height;
        this.tolerance = tolerance;
    }

}
