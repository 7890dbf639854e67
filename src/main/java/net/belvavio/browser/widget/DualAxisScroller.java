/*
 * Computes animated two-axis scroll positions: callers start a fixed-duration scroll or a fling,
 * then call computeScrollOffset on each frame and read getCurrX and getCurrY until it returns
 * false. Two AxisScroller instances hold all motion state, and mode decides whether both move
 * along one interpolated time curve or each runs its own fling phases. Inside its bounds a fling
 * follows a precomputed spline; when it starts outside or is cut short at a bound, it chains into
 * a constant-deceleration overshoot and an eased return to the edge.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class DualAxisScroller {
    private static float viscousScale;
    private static float velocityScale;
    private final Interpolator interpolator;
    private final boolean flywheel;
    /**
     * 0 while a fixed-duration scroll runs and 1 during a fling; selects the branch in
     * computeScrollOffset.
     */
    private int mode;

    private final AxisScroller xAxis;
    private final AxisScroller yAxis;

    public DualAxisScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }


    static float setVelocityScale(float x) {
        return velocityScale = x;
    }

    /**
     * Maps a time fraction to a distance fraction, with a slow start until the scaled input
     * reaches 1 and an exponential approach to the end after it. Both branches give exp(-1) at the
     * join, so the curve is continuous. Example: input 0.5 scales to 4, giving about 0.368 + 0.950
     * × 0.632 ≈ 0.969, so half the time covers about 97% of the distance.
     */
    private static float viscousFluid(float x) {
        float results;

        x = x * viscousScale;
        if (x < 1.f) results = x - (1.f - (float)Math.exp(-x));
        else {
            float start = 0.36787945f;       // 1/e == exp(-1)
            results = start + (1.f - (float)Math.exp(1.f - x)) * 0.63212055f;
        }

        return results * velocityScale;
    }

    public void abortAnimation() {
        xAxis.finishScroll();
        yAxis.finishScroll();
    }

    /**
     * Returns false once both axes are finished; otherwise it moves each axis to the current
     * animation time and returns true, including on the frame that snaps both axes to their end.
     */
    public boolean computeScrollOffset() {
        if (isFinished()) return false;

        switch (mode) {
            case 0 -> {   // scroll
                // Both axes were started together with the same duration, so the x axis timing
                // serves for both.
                long timePassed = AnimationUtils.currentAnimationTimeMillis() - xAxis.startTime;
                int duration = xAxis.duration;

                if (timePassed < duration) {
                    float sc = (float) timePassed / duration;

                    if (null == interpolator) {
                        sc = viscousFluid(sc);
                    } else {
                        sc = interpolator.getInterpolation(sc);
                    }
                    xAxis.applyInterpolation(sc);
                    yAxis.applyInterpolation(sc);
                } else {
                    abortAnimation();
                }
            }
            case 1 -> {   // fling
                // Short-circuit order matters: continueScroll runs only after the current phase's
                // time has run out, and the axis is finished only when no further phase follows.
                if (!xAxis.finished && !xAxis.updateScrollPosition() && !xAxis.continueScroll()) {
                    xAxis.finishScroll();
                }

                if (!yAxis.finished && !yAxis.updateScrollPosition() && !yAxis.continueScroll()) {
                    yAxis.finishScroll();
                }
            }
        }

        return true;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY) {

        flingWithOverscroll(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
    }

    public void flingWithOverscroll(int startX, int startY, int velocityX, int velocityY,  int minX, int maxX, int minY, int maxY, int overX, int overY) {
        // With flywheel on, a fling started during a running one keeps its momentum when the new
        // and old velocities have the same sign on both axes: for example, an x velocity of 1000
        // followed by 1500 becomes 2500. A sign mismatch on either axis adds nothing on either
        // axis.
        if (flywheel && !isFinished()) {
            float oldVelocityX = xAxis.currVelocity;
            float oldVelocityY = yAxis.currVelocity;

            if (Math.signum(velocityX) == Math.signum(oldVelocityX) && Math.signum(velocityY) == Math.signum(oldVelocityY)) {
                velocityX += oldVelocityX;
                velocityY += oldVelocityY;
            }
        }

        mode = 1;

        xAxis.startFling(startX, velocityX, minX, maxX, overX);
        yAxis.startFling(startY, velocityY, minY, maxY, overY);
    }

    public float getCurrVelocity() {
        return (float)Math.sqrt(xAxis.currVelocity * xAxis.currVelocity + yAxis.currVelocity * yAxis.currVelocity);
    }

    public final int getCurrX() {
        return xAxis.curr;
    }

    public final int getCurrY() {
        return yAxis.curr;
    }

    public final int getFinalX() {
        return xAxis.finalPos;
    }

    public final boolean isFinished() {
        return xAxis.finished && yAxis.finished;
    }

    public void setFinalX(int newX) {
        xAxis.setFinalPosition(newX);
    }

    public void adjustX(int startX, int edgeX, int overX) {
        xAxis.extendSpring(startX, edgeX, overX);
    }

    public void startScroll(int startX, int startY, int dx, int dy) {
        startScrollWithDuration(startX, startY, dx, dy, 250);
    }

    public void startScrollWithDuration(int startX, int startY, int dx, int dy, int duration) {
        mode = 0;
        xAxis.startScrollFixed(startX, dx, duration);
        yAxis.startScrollFixed(startY, dy, duration);
    }

    public DualAxisScroller(Context context, Interpolator interpolator, boolean flywheel) {
        this.interpolator = interpolator;
        this.flywheel = flywheel;

        xAxis = new AxisScroller(context);
        yAxis = new AxisScroller(context);
    }

    /**
     * Motion state for one axis. A fling runs through state 0 (spline deceleration), 1 (eased move
     * to an edge) and 2 (constant deceleration past an edge up to a peak), and continueScroll
     * chains one state into the next. Fixed-duration scrolls use only start, finalPos and the
     * timing fields.
     */
    static class AxisScroller {

        private int curr;
        private int finalPos;
        private final float physicalCoeff;
        /**
         * About 2.358; the spline formulas use it through exponents of about 1.736 and 0.736.
         */
        private static final float splineExponent = (float)(Math.log(0.78) / Math.log(0.9));
        private boolean finished;
        private static final float[] splinePositions;
        private static final float[] splineVelocities;
        private long startTime;
        private int duration;
        /**
         * Duration of the whole unclamped spline fling; it is longer than duration when the fling
         * was clamped at a bound.
         */
        private int splineDuration;
        private float friction = ViewConfiguration.getScrollFriction();
        private int state = 0;
        private int start;
        private int velocity;
        /**
         * Allowed overscroll distance past an edge; in states 1 and 2 it holds the distance that
         * phase covers.
         */
        private int velocityLimit;
        private float acceleration;
        private float currVelocity;
        private int splineDistance;

        AxisScroller(Context context) {
            finished = true;
            physicalCoeff = context.getResources().getDisplayMetrics().density
                    * 160.0f * 386.0878f * 0.84f;
        }

        /**
         * Shortens a fling that was clamped at a bound. x is the fraction of the spline distance
         * that is kept, and splineVelocities maps it to the fraction of time the spline needs to
         * cover that distance. Example: clamped at half the distance, duration is scaled by
         * splineVelocities[50]. splineDuration is left unchanged, so the motion keeps following
         * the unclamped curve and stops where it reaches the bound.
         */
        private void adjustDuration(int start, int oldFinal, int newFinal) {
            int oldDistance = oldFinal - start;
            int newDistance = newFinal - start;
            float x = Math.abs((float) newDistance / oldDistance);
            int index = (int) (100.0f * x);
            if (index < 100) {
                float xStart = index / 100.0f;
                float xEnd = (index + 1) / 100.0f;
                float sStart = splineVelocities[index];
                float sEnd = splineVelocities[index + 1];
                x = sStart + (x - xStart) / (xEnd - xStart) * (sEnd - sStart);
                duration *= x;
            }
        }

        /**
         * Recasts the motion as a launch from the edge at finalPos that reaches the same peak. t
         * is the time to fall from that peak back to the edge under constant deceleration.
         * startTime is moved back by the time such a launch would take to reach the current
         * position, so elapsed time stays continuous.
         */
        private void startDecelerating(int start, int finalPos, int velocity) {
            float t = (float) Math.sqrt(((float) velocity * velocity / 2.0f / Math.abs(acceleration) + Math.abs(finalPos - start)) * 2.0 / Math.abs(acceleration));
            startTime -= (int) ((t - (-velocity / acceleration)) * 1000.0f);

            this.start = finalPos;
            this.velocity = (int) (-acceleration * t);
        }

        private static float getDeceleration(int velocity) {
            if (velocity > 0) return -2000.f;
            return  2000.f;
        }

        /**
         * Natural log of the scaled speed, shared by the distance and duration formulas. Zero
         * velocity gives negative infinity, which both formulas turn into 0. Distance grows with
         * |velocity| to about the 1.736 power, and duration in ms to about the 0.736 power.
         */
        private double splineLog(int velocity) {
            double deceleration = 0.35f * Math.abs(velocity) / (friction * physicalCoeff);
            return Math.log(deceleration);
        }

        private double splineFlingDistance(int velocity) {
            double distance = splineLog(velocity);
            distance = friction * physicalCoeff * Math.exp(splineExponent / (splineExponent - 1.0) * distance);
            return distance;
        }

        private int splineFlingDuration(int velocity) {
            double distance = splineLog(velocity);
            distance = Math.exp(distance / (splineExponent - 1.0));
            return (int)(1000.0f * distance);
        }

        /**
         * Enters state 2. The local variable time first holds the distance to the peak, v² /
         * (2|a|). If that exceeds the overscroll limit, the deceleration is raised so the peak
         * lands exactly on the limit. Example: v 2000 and a −2000 give 1000 px; with a limit of
         * 100, a becomes −20000 and duration becomes −1000 × 2000 / −20000 = 100 ms.
         */
        private void startSpringBack() {
            float time = (float) velocity * velocity / (Math.abs(acceleration) * 2.0f);

            if (time > velocityLimit) {
                acceleration = -Math.signum(velocity) * velocity * velocity / (2.0f * velocityLimit);
                time = velocityLimit;
            }
            velocityLimit = (int) time;
            state = 2;
            finalPos = start + (int) (velocity <= 0 ? -time : time);
            duration = -(int) (1000.0f * velocity / acceleration);
        }

        /**
         * Handles a start outside [min, max]; a start strictly inside just finishes. Moving away
         * from the nearest edge, or at rest, the axis decelerates and springs back. Moving toward
         * the edge, a fling long enough to cross it becomes an ordinary fling with the bound
         * widened to include start, and a shorter one eases out to the edge.
         */
        private void startBounded(int start, int min, int max, int velocity) {
            int edge;
            int d;
            if (start > min && start < max) {
                finished = true;
                return;
            }

            edge = start > max ? max : min;
            d = start - edge;
            if (d * velocity >= 0) startDecelFling(start, edge, velocity);
            else {
                if (splineFlingDistance(velocity) > Math.abs(d)) {
                    if (start > max) max = start;
                    else min = start;

                    startFling(start, velocity, min, max, velocityLimit);
                } else {
                    startEaseOut(start, edge, velocity);
                }
            }
        }

        private void startDecelFling(int start, int finalPos, int velocity) {
            // At zero velocity the offset from the edge picks the sign, so the deceleration still
            // pulls toward the edge.
            acceleration = getDeceleration(velocity == 0 ? start - finalPos : velocity);
            startDecelerating(start, finalPos, velocity);
            startSpringBack();
        }

        /**
         * Enters state 1, a smoothstep from start to finalPos. The duration is the time constant
         * deceleration needs to cover the gap; for example, a 40 px gap gives 1000 × sqrt(80 /
         * 2000) = 200 ms. The velocity argument is overwritten, so its value has no effect.
         */
        private void startEaseOut(int start, int finalPos, int velocity) {
            finished = false;
            state = 1;
            this.start = start;
            this.finalPos = finalPos;
            velocity = start - finalPos;
            acceleration = getDeceleration(velocity);
            this.velocity = -velocity;
            velocityLimit = Math.abs(velocity);
            duration = (int) (1000.0f * Math.sqrt(-2.0 * velocity / acceleration));
        }

        /**
         * Moves to the next phase once the current one has run out and returns whether motion
         * continues. From state 0, a fling that was cut short at a bound springs on from there
         * with its current velocity. State 1 ends the motion, and state 2 eases back from the peak
         * to the edge.
         */
        boolean continueScroll() {
            switch (state) {
                case 0 -> {
                    if (duration >= splineDuration) {
                        return false;
                    }
                    start = finalPos;
                    velocity = (int) currVelocity;
                    acceleration = getDeceleration(velocity);
                    startTime += duration;
                    startSpringBack();
                }
                case 1 -> {
                    return false;
                }
                case 2 -> {
                    startTime += duration;
                    startEaseOut(finalPos, start, 0);
                }
            }
            updateScrollPosition();
            return true;
        }

        void finishScroll() {
            curr = finalPos;
            finished = true;
        }

        /**
         * over is the overscroll distance allowed past min or max. Inside the bounds this starts a
         * spline fling whose target is start plus the signed spline distance, clamped to the
         * bounds with the duration cut to match.
         */
        void startFling(int start, int velocity, int min, int max, int over) {
            velocityLimit = over;
            finished = false;
            currVelocity = this.velocity = velocity;
            splineDuration = duration = 0;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            curr = this.start = start;

            if (start > max || start < min) {
                startBounded(start, min, max, velocity);
                return;
            }

            state = 0;
            double flingDistance = 0.0d;

            if (velocity != 0) {
                splineDuration = duration = splineFlingDuration(velocity);
                flingDistance = splineFlingDistance(velocity);
            }

            splineDistance = (int) (flingDistance * Math.signum(currVelocity));
            finalPos = start + splineDistance;

            if (finalPos < min) {
                adjustDuration(this.start, finalPos, min);
                finalPos = min;
            }

            if (finalPos > max) {
                adjustDuration(this.start, finalPos, max);
                finalPos = max;
            }
        }

        /**
         * Acts only during the spline phase; because min and max are both the edge, startBounded
         * always runs its edge handling.
         */
        void extendSpring(int start, int edge, int velocityLimit) {
            if (state == 0) {
                this.velocityLimit = velocityLimit;
                startTime = AnimationUtils.currentAnimationTimeMillis();
                startBounded(start, edge, edge, (int) currVelocity);
            }
        }

        /**
         * Restarts a spline phase from the current position toward newPos with no overscroll
         * allowed. The new duration is the old one plus the time already elapsed, and at least 50
         * ms.
         */
        public void setFinalPosition(int newPos) {
            velocityLimit = 0;
            finished = false;
            duration -= (int) (startTime - AnimationUtils.currentAnimationTimeMillis());
            duration = Math.max(50, duration);
            splineDuration = duration;

            startTime = AnimationUtils.currentAnimationTimeMillis();
            start = curr;

            finalPos = newPos;
            state = 0;
            splineDistance = newPos - start;
        }

        void startScrollFixed(int startPos, int dx, int duration) {
            finished = false;
            start = startPos;
            finalPos = startPos + dx;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            this.duration = duration;
            acceleration = 0.0f;
            velocity = 0;
        }

        /**
         * Sets curr for the current time within the active phase; once the phase's duration has
         * passed, it returns false without moving.
         */
        boolean updateScrollPosition() {
            long time = AnimationUtils.currentAnimationTimeMillis() - startTime;
            if (time > duration) return false;

            double distance = 0.0;
            switch (state) {
                case 0 -> {
                    int d = splineDuration;
                    // t is the fraction of the full fling time, interpolated linearly between the
                    // two nearest of the 101 table entries; past the end the distance fraction is
                    // 1 and the velocity 0. The velocity is the table slope scaled to pixels per
                    // second.
                    float t = time / (float) d;
                    int index = (int) (100.0f * t);
                    float distanceCoeff = 1.0f;
                    float velocityCoeff = 0.0f;

                    if (index < 100) {
                        float xStart = index / 100.0f;
                        float xEnd = (index + 1) / 100.0f;
                        float sStart = splinePositions[index];
                        float sEnd = splinePositions[index+1];
                        velocityCoeff = (sEnd - sStart) / (xEnd - xStart);
                        distanceCoeff = sStart + (t - xStart) * velocityCoeff;
                    }

                    distance = distanceCoeff * splineDistance;
                    currVelocity = velocityCoeff * splineDistance / d * 1000.0f;
                }
                case 1 -> {
                    float d = duration;
                    float t = time / d;
                    float t2 = t * t;
                    float sx = Math.signum(velocity);
                    float distanceCoeff = sx * velocityLimit;

                    distance = distanceCoeff * ((3.0f * t2) - (2.0f * t * t2));
                    currVelocity = sx * velocityLimit * 6.0f * ((-t) + t2);
                }
                case 2 -> {
                    float t = time / 1000.0f;
                    int v = velocity;
                    float a = acceleration;

                    currVelocity = v + a * t;
                    distance = v * t + a * t * t / 2.0f;
                }
            }

            curr = start + (int) Math.round(distance);

            return true;
        }

        void applyInterpolation(float value) {
            curr = start + Math.round(value * (finalPos - start));
        }

        static {
            // Builds both 101-entry tables. For each time fraction i/100, bisection finds the
            // curve parameter whose time component equals it, and splinePositions stores the
            // distance component at that parameter. splineVelocities is built the other way round
            // and maps a distance fraction to a time fraction.
            splineVelocities = new float[101];
            splinePositions =new float[101];

            // xMin and yMin are not reset for each entry: the targets increase, so the previous
            // solution is still a valid lower bound.
            float xMin = 0.0f;
            float yMin = 0.0f;

            for (int i = 0; i < 100; i++) {
                float alpha = i / 100.0f;

                float xMax = 1.0f;
                float x;
                float coef;
                float yMax;
                float y;

                while (true) {
                    x = xMin + (xMax - xMin) / 2.0f;
                    coef = 3.0f * x * (1.0f - x);
                    float tx = x * x * x + coef * ((0.175f * (1.0f - x)) + (0.35000002f * x));
                    if (Math.abs(tx - alpha) < 1E-5) break;
                    if (tx > alpha) xMax = x;
                    else xMin = x;
                }
                splinePositions[i] = x * x * x + coef * ((0.5f * (1.0f - x)) + x);

                yMax = 1.0f;

                while (true) {
                    y = yMin + (yMax - yMin) / 2.0f;
                    coef = 3.0f * y * (1.0f - y);
                    float dy = y * y * y + coef * ((0.5f * (1.0f - y)) + y);
                    if (Math.abs(dy - alpha) < 1E-5) break;
                    if (dy > alpha) yMax = y;
                    else yMin = y;
                }
                splineVelocities[i] = y * y * y + coef * ((0.175f * (1.0f - y)) + (0.35000002f * y));
            }
            splinePositions[100]= splineVelocities[100]= 1.0f;

            viscousScale = 8.0f;
            // velocityScale starts at 0, so it is set to 1 first; otherwise viscousFluid(1) would
            // return 0 and the scale would be infinite. The second call makes viscousFluid(1)
            // return exactly 1.
            setVelocityScale(1.0f);
            setVelocityScale(1.0f / viscousFluid(1.0f));
        }

    }
}
