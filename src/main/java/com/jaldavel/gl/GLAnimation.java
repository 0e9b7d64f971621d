/*
 * Drives time-based changes to GL objects and plain float values by wall-clock milliseconds. Every
 * animated object adds itself to one shared static list when it is constructed, and tickAll must
 * be called once per frame to advance them all. Each tick takes the elapsed time since start plus
 * delay, clamps it to the duration, and passes it through an easing function of the form (time,
 * start, change, duration). Most animations add only the increment since their previous tick, so
 * several animations on the same value add up instead of overwriting each other. Once a tick
 * reports it is done, tickAll removes that entry and detaches Animation instances from their
 * GLObject's attachment count.
 */
package com.jaldavel.gl;

import java.util.ArrayList;
import java.util.List;

public class GLAnimation {
    /**
     * Elapsed time in straight proportion: with t = 250, b = 0, c = 100 and d = 1000 the result is
     * 25.
     */
    public static Interpolator Interpolator_linear = new Interpolator() {
        @Override
        public float interpolate(float t, float b, float c, float d) {
            return c * t / d + b;
        }
    };

    /**
     * Quadratic start: the fraction t/d is squared, so halfway through (t/d = 0.5) only a quarter
     * of c is covered.
     */
    public static Interpolator Interpolator_regularEaseIn = new Interpolator() {
        @Override
        public float interpolate(float t, float b, float c, float d) {
            return c * (t /= d) * t + b;
        }
    };

    /**
     * Quadratic finish: at t/d = 0.5 it gives -c * 0.5 * (0.5 - 2) = 0.75c.
     */
    public static Interpolator Interpolator_regularEaseOut = new Interpolator() {
        @Override
        public float interpolate(float t, float b, float c, float d) {
            return -c * (t /= d) * (t - 2) + b;
        }
    };

    /**
     * Time is measured in half-durations, with a quadratic ease-in up to c/2 and then a quadratic
     * ease-out. At t/d = 0.75 the scaled t is 1.5, which is decremented to 0.5, giving -c/2 * (0.5
     * * -1.5 - 1) = 0.875c.
     */
    public static Interpolator Interpolator_regularEaseInOut = new Interpolator() {
        @Override
        public float interpolate(float t, float b, float c, float d) {
            if ((t /= d / 2) < 1) return c / 2 * t * t + b;
            return -c / 2 * ((--t) * (t - 2) - 1) + b;
        }
    };

    /**
     * Fifth-power start: at t/d = 0.5 only c/32 of the change is covered.
     */
    public static Interpolator Interpolator_strongEaseIn = new Interpolator() {
        @Override
        public float interpolate(float t, float b, float c, float d) {
            return c * (t /= d) * t * t * t * t + b;
        }
    };

    /**
     * Fifth-power finish: t is rescaled to t/d - 1, which runs from -1 to 0, so at t/d = 0.5 the
     * result is c * (1 - 1/32) = 0.96875c.
     */
    public static Interpolator Interpolator_strongEaseOut = new Interpolator() {
        @Override
        public float interpolate(float t, float b, float c, float d) {
            return c * ((t = t / d - 1) * t * t * t * t + 1) + b;
        }
    };

    /**
     * Fifth-power ease-in over the first half of d and ease-out over the second half, meeting at
     * c/2 exactly halfway.
     */
    public static Interpolator Interpolator_strongEaseInOut = new Interpolator() {
        @Override
        public float interpolate(float t, float b, float c, float d) {
            if ((t /= d / 2) < 1) return c / 2 * t * t * t * t * t + b;
            return c / 2 * ((t -= 2) * t * t * t * t + 2) + b;
        }
    };

    /**
     * Time and duration share one unit. For each Interpolator constant above, time = 0 gives start
     * and time = duration gives start + change.
     */
    public interface Interpolator {
        float interpolate(float time, float start, float change, float duration);
    }

    /**
     * Returns true while the object should stay registered and false once it is done; tickAll
     * removes it on false.
     */
    public interface Tickable {
        boolean tick();
    }

    /**
     * Here c is the end point, not the change: each axis eases from b toward c using c - b as the
     * change and writes into result.
     */
    public static void interpolate3(GLFloat3 result, Interpolator interpolator, float t, GLFloat3 b, GLFloat3 c, float d) {
        result.x = interpolator.interpolate(t, b.x, c.x - b.x, d);
        result.y = interpolator.interpolate(t, b.y, c.y - b.y, d);
        result.z = interpolator.interpolate(t, b.z, c.z - b.z, d);
    }

    /**
     * Animates one slot of a caller-owned float array by adding only the growth of the eased value
     * since the previous tick, so edits that other code makes to the same slot are kept.
     */
    public static class Variable implements Tickable {
        float[] values;
        int index;
        float change;
        long start;
        int duration;
        int delay;
        boolean finished;
        float prev;
        Interpolator interpolator;
        public Runnable onFinishedRunnable;

        /**
         * The clock starts here and the object registers itself at once, so delay counts from
         * construction, not from the first tickAll.
         */
        public Variable(float[] values, int index, float change, int duration, int delay, Interpolator interpolator) {
            this.values = values;
            this.index = index;
            this.change = change;
            start = System.currentTimeMillis();
            this.duration = duration;
            this.delay = delay;
            this.interpolator = interpolator;
            tickables.add(this);
        }

        @Override
        public boolean tick() {
            long now = System.currentTimeMillis();
            float time = now - (start + delay);
            // Still inside the delay, so it reports running without touching the value.
            if (time < 0) return true;
            finished = time >= duration;
            // Clamping to duration makes the final tick land on exactly change in total, even when
            // frames arrive late.
            if (finished) time = duration;
            float newval = interpolator.interpolate(time, 0.0f, change, duration);
            // Example: with prev = 4 and newval = 7 the slot gains 3; across the whole run it
            // gains exactly change.
            values[index] += newval - prev;
            prev = newval;
            if (finished) {
                if (onFinishedRunnable != null) {
                    // Cleared after running, so a second tick of an already finished Variable (as
                    // happens after completeAllAnimations) does not call it again.
                    onFinishedRunnable.run();
                    onFinishedRunnable = null;
                }
            }
            return !finished;
        }

        public float get() {
            return values[index];
        }
    }

    /**
     * Delivers eased progress from 0 to 1 to apply, for animations that map one fraction onto
     * their target.
     */
    public static abstract class AnimationBase extends VariableBase {
        AnimationBase chainedAnimation;
        VariableBase var;

        public AnimationBase(int duration, int delay, Interpolator interpolator) {
            // Base 0 and change 1 turn the interpolator's output into a progress fraction that is
            // exactly 1 on the final tick.
            super(0.0f, 1.0f, duration, delay, interpolator);
        }

        @Override
        public void onTick(float t, float prev) {
            apply(t);
        }

        protected abstract void apply(float t);
    }

    /**
     * Same timing as Variable, but it hands the absolute eased value (from base to base + change)
     * and the previous one to onTick, and the subclass decides what to do with them.
     */
    public static abstract class VariableBase implements Tickable {
        protected long start;
        protected Interpolator interpolator;
        protected float prev;
        protected float base;
        protected float change;
        protected int duration;
        protected int delay;
        protected boolean finished;
        public Runnable onFinishedRunnable;

        public VariableBase(float base, float change, int duration, int delay, Interpolator interpolator) {
            this.base = base;
            this.change = change;
            start = System.currentTimeMillis();
            this.duration = duration;
            this.delay = delay;
            this.interpolator = interpolator;
            // Registers on construction, so delay and duration count from now.
            tickables.add(this);
        }

        @Override
        public boolean tick() {
            long now = System.currentTimeMillis();
            float time = now - (start + delay);
            if (time < 0) return true;
            finished = time >= duration;
            if (finished) time = duration;
            // prev is 0 on the first delivered tick, not base.
            float newval = interpolator.interpolate(time, base, change, duration);
            onTick(newval, prev);
            prev = newval;
            if (finished) {
                if (onFinishedRunnable != null) {
                    onFinishedRunnable.run();
                    onFinishedRunnable = null;
                }
            }
            return !finished;
        }

        /**
         * Called on each tick after the delay with the current eased value and the value from the
         * previous tick.
         */
        abstract void onTick(float t, float prev);
    }

    /**
     * Shared registry of everything that gets ticked: constructors append to it, and tickAll and
     * clearAnimations remove from it.
     */
    private static List<Tickable> tickables = new ArrayList<Tickable>();

    /**
     * Advances every registered entry once. Because the size is read on each pass, entries created
     * during a tick (for example by a completion runnable) are appended and ticked in the same
     * call.
     */
    public static void tickAll() {
        for (int i = 0; i < tickables.size(); i++) {
            Tickable obj = tickables.get(i);
            boolean stillGoing = obj.tick();
            if (stillGoing) continue;
            // Animations lower their object's animationsAttached count and drop the object
            // reference before they are removed.
            if (obj instanceof Animation) {
                Animation anim = (Animation) obj;
                anim.detach();
            }
            // Stepping i back keeps the element that shifted into slot i from being skipped.
            tickables.remove(i);
            i--;
        }
    }

    /**
     * Removes and detaches only Animation entries whose object equals obj, or every Animation when
     * obj is null. Variable, VariableBase, AnimationChain and AnimatedPoint entries stay, and no
     * finish hook or completion runnable is run.
     */
    public static void clearAnimations(GLObject obj) {
        for (int i = 0; i < tickables.size(); i++) {
            Tickable tickable = tickables.get(i);
            if (tickable instanceof Animation) {
                Animation anim = (Animation) tickable;
                if (obj == null || anim.object.equals(obj)) {
                    anim.detach();
                    tickables.remove(i);
                    i--;
                }
            }
        }
    }

    public static void clearAllAnimations() {
        clearAnimations(null);
    }

    /**
     * Sets start and delay to 0, so elapsed time becomes the whole clock reading and tick clamps
     * to duration, applies the final value and runs the finish runnable. The entries stay
     * registered until the next tickAll removes them. Animation subclasses and AnimatedPoint
     * entries match no branch and are left alone.
     */
    public static void completeAllAnimations() {
        for (int i = 0; i < tickables.size(); i++) {
            Tickable t = tickables.get(i);
            if (t instanceof Variable) {
                Variable anim = (Variable) t;
                anim.start = 0;
                anim.delay = 0;
                anim.tick();
            } else if (t instanceof VariableBase) {
                VariableBase anim = (VariableBase) t;
                anim.start = 0;
                anim.delay = 0;
                anim.tick();
            } else if (t instanceof AnimationChain) {
                AnimationChain anim = (AnimationChain) t;
                anim.start = 0;
                anim.tick();
            }
        }
    }

    /**
     * Returns the destination of the first registered TranslateAnimation for obj, including
     * PinchedTranslateAnimation, or null if there is none; later ones for the same object are not
     * checked.
     */
    public static GLFloat3 findFinalAnimatedPos(GLObject obj) {
        for (int i = 0; i < tickables.size(); i++) {
            Tickable tickable = tickables.get(i);
            if (tickable instanceof TranslateAnimation) {
                TranslateAnimation anim = (TranslateAnimation) tickable;
                if (anim.object.equals(obj)) return anim.dest;
            }
        }
        return null;
    }

    /**
     * Base for animations that act directly on a GLObject. apply receives elapsed milliseconds
     * clamped to duration, not a fraction, and the class supports repeats, a finish hook and a
     * completion runnable.
     */
    public static abstract class Animation implements Tickable {
        protected long start;
        protected long duration;
        protected boolean finished;
        protected int repeatCount;
        protected GLObject object;
        public Runnable onCompleteRunnable;

        public Animation(GLObject obj, int duration, int delay) {
            // The delay is folded into start here, so restarts for repeats begin at once with no
            // delay.
            this.start = System.currentTimeMillis() + delay;
            this.duration = duration;
            object = obj;
            // Each live Animation adds one to animationsAttached, and detach takes it back when
            // the animation is removed.
            object.animationsAttached++;
            tickables.add(this);
        }

        private void detach() {
            // Nulling object afterwards is how finish tells that this animation was already
            // detached.
            object.animationsAttached--;
            object = null;
        }

        @Override
        public boolean tick() {
            long now = System.currentTimeMillis();
            float time = now - start;
            if (time < 0) return true;
            finished = time >= duration;
            if (finished) time = duration;
            apply(time);
            if (finished) {
                // A positive repeatCount runs again from now: repeatCount = 2 gives three runs in
                // all, each ending with apply(duration).
                if (repeatCount > 0) {
                    repeatCount--;
                    start = System.currentTimeMillis();
                    finished = false;
                    return true;
                } else if (repeatCount == 0) {
                    finish();
                }
            }
            return !finished;
        }

        protected void finish() {
            // Does nothing once the animation has been detached.
            if (object == null) return;
            onFinish();
            if (onCompleteRunnable != null) {
                onCompleteRunnable.run();
                onCompleteRunnable = null;
            }
        }

        /**
         * Hook run once before the completion runnable; subclasses override it to settle the
         * object's final state.
         */
        protected void onFinish() {
        }

        public abstract void apply(float time);
    }

    /**
     * Never repeats or completes on its own: after duration it keeps calling apply with the
     * clamped time and stays registered. The exception is when canDetachWhenFinished is set; then
     * it finishes and is removed once the current run ends.
     */
    public static abstract class EndlessAnimation extends Animation {
        public boolean canDetachWhenFinished;

        public EndlessAnimation(GLObject obj, int duration, int delay) {
            super(obj, duration, delay);
            repeatCount = -1;
        }

        @Override
        public boolean tick() {
            super.tick();
            // finished is set by Animation.tick once elapsed time reaches duration; startTracking
            // clears it when it restarts the clock.
            if (canDetachWhenFinished && finished) {
                finish();
                return false;
            } else
                return true;
        }
    }

    /**
     * Follows a tracked point, reading its pos and angle on every tick, so a point that moves or
     * gets a new pos object is followed. Each startTracking eases from the object's current pose
     * to the new target over duration. With the delta on, the object keeps the offset and tilt
     * given to setDelta, e.g. cards hanging below a dragged one.
     */
    public static class TrackingAnimation extends EndlessAnimation {
        /**
         * home is built from the object at construction and is used by stopTracking; from is
         * rebuilt at each startTracking and is the pose the easing starts from.
         */
        private GLPosition home;
        private GLPosition from;
        /**
         * Read on every apply rather than stored as values, so the easing follows wherever this
         * position goes.
         */
        private GLPosition tracked;
        private GLFloat3 delta = new GLFloat3();
        private GLFloat3 tilt = new GLFloat3();
        private boolean useDelta = true;
        private Interpolator interpolator = Interpolator_strongEaseOut;

        public TrackingAnimation(GLObject obj, int duration, GLPosition tracked) {
            super(obj, duration, 0);
            home = new GLPosition(obj);
            from = new GLPosition(obj);
            this.tracked = tracked;
        }

        public void setDelta(GLFloat3 delta, GLFloat3 tilt) {
            // The given objects themselves are kept, so later edits to them move the object.
            this.delta = delta;
            this.tilt = tilt;
        }

        public void startTracking(GLPosition target, Interpolator interpolator, boolean useDelta) {
            // Restarting the clock from the object's current pose means that switching targets
            // mid-move does not make it jump.
            from = new GLPosition(object);
            tracked = target;
            this.interpolator = interpolator;
            this.useDelta = useDelta;
            start = System.currentTimeMillis();
            finished = false;
        }

        /**
         * Goes back to the pose the object had when tracking began.
         */
        public void stopTracking() {
            // Delta and tilt are ignored here so the object lands exactly on home.
            startTracking(home, Interpolator_strongEaseInOut, false);
        }

        @Override
        public void apply(float time) {
            float dx = useDelta ? delta.x : 0, dy = useDelta ? delta.y : 0, dz = useDelta ? delta.z : 0;
            float rx = useDelta ? tilt.x : 0, ry = useDelta ? tilt.y : 0, rz = useDelta ? tilt.z : 0;
            // The change is recomputed each frame from the live target. After duration, with time
            // held at the clamp, the object sits on tracked plus offset and keeps following it.
            // Angle changes are plain differences.
            object.pos.x = interpolator.interpolate(time, from.pos.x, tracked.pos.x + dx - from.pos.x, duration);
            object.pos.y = interpolator.interpolate(time, from.pos.y, tracked.pos.y + dy - from.pos.y, duration);
            object.pos.z = interpolator.interpolate(time, from.pos.z, tracked.pos.z + dz - from.pos.z, duration);
            object.angle.x = interpolator.interpolate(time, from.angle.x, tracked.angle.x + rx - from.angle.x, duration);
            object.angle.y = interpolator.interpolate(time, from.angle.y, tracked.angle.y + ry - from.angle.y, duration);
            object.angle.z = interpolator.interpolate(time, from.angle.z, tracked.angle.z + rz - from.angle.z, duration);
            object.updateRotateMatrix();
        }
    }

    /**
     * Moves an object through a list of poses. Each segment eases from the previous point, or from
     * the object's pose at construction, to its own point, with its own delay and duration. It is
     * not an Animation, so it is not counted in animationsAttached and clearAnimations leaves it
     * alone.
     */
    public static class AnimationChain implements Tickable {
        private class TrackedPoint {
            GLPosition point;
            int delay;
            int duration;
            Interpolator interpolator;
        }

        ArrayList<TrackedPoint> stack = new ArrayList<TrackedPoint>();
        GLPosition startPoint;
        GLObject obj;
        long start;

        public AnimationChain(GLObject obj) {
            this.obj = obj;
            startPoint = new GLPosition(obj);
            start = System.currentTimeMillis();
            tickables.add(this);
        }

        /**
         * delay counts from when the chain was built, not from the end of the previous segment:
         * for back-to-back segments of 500 ms, use delays 0 and 500.
         */
        public void add(GLPosition trackObj, int delay, int duration, Interpolator interpolator) {
            TrackedPoint pt = new TrackedPoint();
            pt.point = trackObj;
            pt.delay = delay;
            pt.duration = duration;
            pt.interpolator = interpolator;
            stack.add(pt);
        }

        @Override
        public boolean tick() {
            long now = System.currentTimeMillis();
            GLPosition prev = startPoint;
            int completedCount = 0;
            // Segments are applied in list order and each overwrites the pose, so the last started
            // segment in the list decides where the object is.
            for (int i = 0; i < stack.size(); i++) {
                TrackedPoint p = stack.get(i);
                float time = now - (start + p.delay);
                // prev is not advanced past a segment that has not started, so a later started
                // segment eases from the last started point.
                if (time < 0) continue;
                if (time >= p.duration) {
                    time = p.duration;
                    // Completed segments still write their final pose on every tick.
                    completedCount++;
                }
                obj.pos.x = p.interpolator.interpolate(time, prev.pos.x, p.point.pos.x - prev.pos.x, p.duration);
                obj.pos.y = p.interpolator.interpolate(time, prev.pos.y, p.point.pos.y - prev.pos.y, p.duration);
                obj.pos.z = p.interpolator.interpolate(time, prev.pos.z, p.point.pos.z - prev.pos.z, p.duration);
                obj.angle.x = p.interpolator.interpolate(time, prev.angle.x, angdiff(p.point.angle.x, prev.angle.x), p.duration);
                obj.angle.y = p.interpolator.interpolate(time, prev.angle.y, angdiff(p.point.angle.y, prev.angle.y), p.duration);
                obj.angle.z = p.interpolator.interpolate(time, prev.angle.z, angdiff(p.point.angle.z, prev.angle.z), p.duration);
                obj.updateRotateMatrix();
                prev = p.point;
            }
            // Done once every segment has completed; an empty chain is done on its first tick.
            return completedCount < stack.size();
        }
    }

    /**
     * Plain difference with no wrap at 360, used for the chain's angle changes.
     */
    static float angdiff(float next, float prev) {
        return next - prev;
    }

    /**
     * A position driven by a Variable: each tick passes the Variable's current slot value to
     * update, which sets this position, and then rebuilds the rotation matrix.
     */
    public static abstract class AnimatedPoint extends GLPosition implements Tickable {
        protected Variable variable;

        /**
         * The Variable registered in its own constructor before this one, so in each tickAll pass
         * it is ticked first and this point reads that frame's value.
         */
        public AnimatedPoint(Variable variable) {
            this.variable = variable;
            tickables.add(this);
        }

        protected abstract void update(float value);

        @Override
        public final boolean tick() {
            update(variable.get());
            updateRotateMatrix();
            // Ends in the same pass as its Variable, which set finished on that tick.
            return !variable.finished;
        }
    }

    /**
     * Flips an object half a turn about y and hops it in z, optionally shifting it as well.
     */
    public static class FlipAnimation extends Animation {
        float x, y, z;
        float startAngleY;
        GLFloat3 dest;
        boolean reverse;

        public FlipAnimation(GLObject object, GLFloat3 dest, int duration, int delay, boolean reverse) {
            super(object, duration, delay);
            x = object.pos.x;
            y = object.pos.y;
            z = object.pos.z;
            startAngleY = object.angle.y;
            this.dest = dest;
            // Stored inverted: passing reverse = false turns by +180 degrees, and passing true
            // turns by -180.
            this.reverse = !reverse;
        }

        @Override
        public void apply(float time) {
            // The turn is pinched into the middle of the run: with duration 1000 the angle holds
            // until 200 ms, turns between 200 and 900 ms, then holds again.
            object.angle.y = strongEaseInOutPinch(time, startAngleY, reverse ? 180 : -180, duration, 0.2f, 0.90f);
            // nowhere rises to start + 2 at mid-run and returns to start at the end, so the hop
            // leaves no net move.
            object.pos.z = nowhere(time, z, 2, duration);
            object.pos.x = nowhere(time, x, 2, duration);
            if (dest != null) {
                // dest components go in as the change argument, so the object ends at its start
                // position plus dest; this also replaces the x hop.
                object.pos.x = strongEaseInOut(time, x, dest.x, duration);
                object.pos.y = strongEaseInOut(time, y, dest.y, duration);
                // Adds the eased dest.z offset on top of the z hop written above.
                object.pos.z += -z + strongEaseInOut(time, z, dest.z, duration);
            }
            object.updateRotateMatrix();
        }

        @Override
        protected void onFinish() {
            // Runs once at completion to normalise the accumulated y angle and rebuild the matrix.
            object.angle.normalizeAngle();
            object.updateRotateMatrix();
        }
    }

    /**
     * Moves an object's position toward a destination with strongEaseInOut, adding per-frame
     * increments so it stacks with any other motion of the same object.
     */
    public static class TranslateAnimation extends Animation {
        GLFloat3 prev = new GLFloat3(0);
        GLFloat3 change;
        GLFloat3 dest;

        public TranslateAnimation(GLObject obj, GLFloat3 destination, int duration, int delay) {
            super(obj, duration, delay);
            dest = new GLFloat3(destination);
            // The change is fixed from the position at construction, so a move made by something
            // else during the delay is kept and shifts the end point by the same amount.
            change = new GLFloat3(destination.x - obj.pos.x, destination.y - obj.pos.y, destination.z - obj.pos.z);
        }

        @Override
        public void apply(float time) {
            float dx = strongEaseInOut(time, 0, change.x, duration);
            float dy = strongEaseInOut(time, 0, change.y, duration);
            float dz = strongEaseInOut(time, 0, change.z, duration);
            // Example: with change.x = 10 and frame values of 2 then 6, x gains 2 and then 4; the
            // total is exactly 10 once time is clamped.
            object.pos.x += dx - prev.x;
            object.pos.y += dy - prev.y;
            object.pos.z += dz - prev.z;
            prev.x = dx;
            prev.y = dy;
            prev.z = dz;
        }
    }

    /**
     * Like TranslateAnimation, but each axis waits until its own fraction pinchStart of the
     * duration and then eases over the rest.
     */
    public static class PinchedTranslateAnimation extends TranslateAnimation {
        public GLFloat3 pinchStart;

        public PinchedTranslateAnimation(GLObject obj, GLFloat3 destination, int duration, int delay, GLFloat3 pinchStart) {
            super(obj, destination, duration, delay);
            this.pinchStart = pinchStart;
        }

        @Override
        public void apply(float time) {
            // With duration 800 and pinchStart.y = 0.5, y holds for 400 ms and then eases to its
            // target over the last 400 ms.
            float dx = strongEaseInOutPinch(time, 0, change.x, duration, pinchStart.x, 1);
            float dy = strongEaseInOutPinch(time, 0, change.y, duration, pinchStart.y, 1);
            float dz = strongEaseInOutPinch(time, 0, change.z, duration, pinchStart.z, 1);
            object.pos.x += dx - prev.x;
            object.pos.y += dy - prev.y;
            object.pos.z += dz - prev.z;
            prev.x = dx;
            prev.y = dy;
            prev.z = dz;
        }
    }

    /**
     * Turns an object toward a target angle the short way on each axis, accelerating
     * quadratically, and adds increments so other rotation of the object is kept.
     */
    public static class RotateAnimation extends Animation {
        GLFloat3 prevAngle = new GLFloat3(0);
        GLFloat3 changeAngle;

        public RotateAnimation(GLObject obj, GLFloat3 targetAngle, int duration, int delay) {
            super(obj, duration, delay);
            changeAngle = new GLFloat3(targetAngle.x - obj.angle.x, targetAngle.y - obj.angle.y, targetAngle.z - obj.angle.z);
            // Changes beyond ±180 are remapped per axis the short way round: a change of 200
            // becomes 200 - 360 = -160, and -270 becomes -270 + 360 = 90.
            if (changeAngle.x > 180) changeAngle.x -= 360;
            if (changeAngle.x < -180) changeAngle.x += 360;
            if (changeAngle.y > 180) changeAngle.y -= 360;
            if (changeAngle.y < -180) changeAngle.y += 360;
            if (changeAngle.z > 180) changeAngle.z -= 360;
            if (changeAngle.z < -180) changeAngle.z += 360;
        }

        @Override
        public void apply(float time) {
            float dx = regularEaseIn(time, 0, changeAngle.x, duration);
            float dy = regularEaseIn(time, 0, changeAngle.y, duration);
            float dz = regularEaseIn(time, 0, changeAngle.z, duration);
            object.angle.x += dx - prevAngle.x;
            object.angle.y += dy - prevAngle.y;
            object.angle.z += dz - prevAngle.z;
            object.updateRotateMatrix();
            prevAngle.x = dx;
            prevAngle.y = dy;
            prevAngle.z = dz;
        }
    }

    /**
     * Moves and turns an object together, both with regularEaseIn, tracking position and angle
     * increments separately.
     */
    public static class TranslateRotateAnimation extends Animation {
        GLFloat3 prevPos = new GLFloat3(0);
        GLFloat3 prevAngle = new GLFloat3(0);
        GLFloat3 changePos;
        GLFloat3 changeAngle;

        public TranslateRotateAnimation(GLObject obj, GLFloat3 targetPos, GLFloat3 targetAngle, int duration, int delay) {
            super(obj, duration, delay);
            changePos = new GLFloat3(targetPos.x - obj.pos.x, targetPos.y - obj.pos.y, targetPos.z - obj.pos.z);
            changeAngle = new GLFloat3(targetAngle.x - obj.angle.x, targetAngle.y - obj.angle.y, targetAngle.z - obj.angle.z);
            // Each side is adjusted only once, so a change of 400 becomes 40 but 600 only becomes
            // 240.
            if (changeAngle.x > 180) changeAngle.x -= 360;
            if (changeAngle.x < -180) changeAngle.x += 360;
            if (changeAngle.y > 180) changeAngle.y -= 360;
            if (changeAngle.y < -180) changeAngle.y += 360;
            if (changeAngle.z > 180) changeAngle.z -= 360;
            if (changeAngle.z < -180) changeAngle.z += 360;
        }

        @Override
        public void apply(float time) {
            float dx = regularEaseIn(time, 0, changePos.x, duration);
            float dy = regularEaseIn(time, 0, changePos.y, duration);
            float dz = regularEaseIn(time, 0, changePos.z, duration);
            object.pos.x += dx - prevPos.x;
            object.pos.y += dy - prevPos.y;
            object.pos.z += dz - prevPos.z;
            prevPos.x = dx;
            prevPos.y = dy;
            prevPos.z = dz;

            dx = regularEaseIn(time, 0, changeAngle.x, duration);
            dy = regularEaseIn(time, 0, changeAngle.y, duration);
            dz = regularEaseIn(time, 0, changeAngle.z, duration);
            object.angle.x += dx - prevAngle.x;
            object.angle.y += dy - prevAngle.y;
            object.angle.z += dz - prevAngle.z;
            prevAngle.x = dx;
            prevAngle.y = dy;
            prevAngle.z = dz;

            object.updateRotateMatrix();
        }
    }

    /**
     * Raises alpha from 0 to 1 through strongEaseIn. Because it is built on VariableBase, it has
     * no GLObject attachment count and clearAnimations does not remove it.
     */
    public static class FadeInAnimation extends AnimationBase {
        GLObject obj;

        public FadeInAnimation(GLObject obj, int duration, int delay) {
            super(duration, delay, GLAnimation.Interpolator_strongEaseIn);
            this.obj = obj;
        }

        @Override
        protected void apply(float t) {
            obj.alpha = t;
        }
    }

    public static class FadeOutAnimation extends AnimationBase {
        GLObject obj;

        public FadeOutAnimation(GLObject obj, int duration, int delay) {
            super(duration, delay, GLAnimation.Interpolator_strongEaseIn);
            this.obj = obj;
        }

        @Override
        protected void apply(float t) {
            // Reaches alpha 0 on the final tick; since progress eases in, most of the fade happens
            // late.
            obj.alpha = 1 - t;
        }
    }

    /**
     * Moves obj.pos by a fixed offset (dx, dy, dz) over the run, wherever the object is.
     */
    public static class TranslateAnimationDelta extends AnimatedGLFloat3 {
        public TranslateAnimationDelta(GLObject obj, float dx, float dy, float dz, int duration, int delay, GLAnimation.Interpolator interpolator) {
            super(obj.pos, duration, delay, interpolator);
            changes.add(new Change(dx, dy, dz));
        }
    }

    /**
     * Moves obj.pos to destination, with the offset fixed from the position at construction.
     */
    public static class TranslateAnimationNew extends AnimatedGLFloat3 {
        public TranslateAnimationNew(GLObject obj, GLFloat3 destination, int duration, int delay, GLAnimation.Interpolator interpolator) {
            super(obj.pos, duration, delay, interpolator);
            changes.add(new Change(obj.pos, destination));
        }
    }

    /**
     * Applies a list of offsets to one GLFloat3 in step with the eased progress t, which runs from
     * 0 to 1. Each Change adds only its growth since the last tick, so several Changes and other
     * writers add up.
     */
    public static class AnimatedGLFloat3 extends GLAnimation.AnimationBase {
        GLFloat3 obj;

        public static class Change {
            GLFloat3 prev = new GLFloat3(0);
            GLFloat3 change;

            public Change(GLFloat3 start, GLFloat3 target) {
                // Offset from start to target, taken at construction.
                this.change = new GLFloat3(target.x - start.x, target.y - start.y, target.z - start.z);
            }

            public Change(float dx, float dy, float dz) {
                this.change = new GLFloat3(dx, dy, dz);
            }

            /**
             * With change.x = 8 and t going 0.25 then 1, x gains 2 and then 6.
             */
            public void apply(GLFloat3 obj, float t) {
                float dx = change.x * t;
                float dy = change.y * t;
                float dz = change.z * t;
                obj.x += dx - prev.x;
                obj.y += dy - prev.y;
                obj.z += dz - prev.z;
                prev.x = dx;
                prev.y = dy;
                prev.z = dz;
            }
        }

        /**
         * Subclasses add entries right after the super constructor; nothing ticks in between,
         * because ticks come only from tickAll.
         */
        List<Change> changes = new ArrayList<Change>();

        public AnimatedGLFloat3(GLFloat3 obj, int duration, int delay, GLAnimation.Interpolator interpolator) {
            super(duration, delay, interpolator);
            this.obj = obj;
        }

        @Override
        protected void apply(float t) {
            for (int i = 0; i < changes.size(); i++) {
                Change change = changes.get(i);
                change.apply(obj, t);
            }
        }
    }

    /**
     * These vector forms take an end value and compute end - start per axis before easing into
     * result.
     */
    public static void strongEaseInOut(GLFloat3 result, float t, GLFloat3 start, GLFloat3 end, float duration) {
        result.x = strongEaseInOut(t, start.x, end.x - start.x, duration);
        result.y = strongEaseInOut(t, start.y, end.y - start.y, duration);
        result.z = strongEaseInOut(t, start.z, end.z - start.z, duration);
    }

    public static void strongEaseIn(GLFloat3 result, float t, GLFloat3 start, GLFloat3 end, float duration) {
        result.x = strongEaseIn(t, start.x, end.x - start.x, duration);
        result.y = strongEaseIn(t, start.y, end.y - start.y, duration);
        result.z = strongEaseIn(t, start.z, end.z - start.z, duration);
    }

    public static void strongEaseOut(GLFloat3 result, float t, GLFloat3 start, GLFloat3 end, float duration) {
        result.x = strongEaseOut(t, start.x, end.x - start.x, duration);
        result.y = strongEaseOut(t, start.y, end.y - start.y, duration);
        result.z = strongEaseOut(t, start.z, end.z - start.z, duration);
    }

    /**
     * With t/d = 0.25 the scaled t is 0.5 and the result is b + c/2 * 0.5^5 = b + c/64.
     */
    public static float strongEaseInOut(float t, float b, float c, float d) {
        if ((t /= d / 2) < 1) return c / 2 * t * t * t * t * t + b;
        return c / 2 * ((t -= 2) * t * t * t * t + 2) + b;
    }

    /**
     * Holds b before the fraction pinchStart of d and b + c after pinchEnd, and in between runs
     * strongEaseInOut over the shortened window. Example: with d = 1000, a pinch from 0.2 to 0.9
     * and t = 550, the inner time is 350 of 700, exactly halfway, giving b + c/2.
     */
    public static float strongEaseInOutPinch(float t, float b, float c, float d, float pinchStart, float pinchEnd) {
        float pc = t / d;
        if (pc < pinchStart) {
            return b;
        } else if (pc > pinchEnd) {
            return b + c;
        }
        return strongEaseInOut(t - pinchStart * d, b, c, d * (pinchEnd - pinchStart));
    }

    public static float regularEaseIn(float t, float b, float c, float d) {
        return c * (t /= d) * t + b;
    }

    public static float easeOut(float t, float b, float c, float d) {
        return -c * (t /= d) * (t - 2) + b;
    }

    public static float strongEaseIn(float t, float b, float c, float d) {
        return c * (t /= d) * t * t * t * t + b;
    }

    public static float strongEaseOut(float t, float b, float c, float d) {
        return c * ((t = t / d - 1) * t * t * t * t + 1) + b;
    }

    /**
     * A there-and-back curve: t is scaled to half-durations and folded above 1 so it runs 0 to 1
     * to 0, giving b at both ends and b + c halfway. With d = 1000 and t = 250 it gives b + 0.25c.
     */
    public static float nowhere(float t, float b, float c, float d) {
        t /= d / 2;
        if (t >= 1.0f) t = 1 - (t - 1);
        return c * t * t + b;
    }

    /**
     * Piecewise over the fraction t/d, using four quadratic arcs that are each scaled by c and
     * offset by b.
     */
    public static float bounceEaseOut(float t, float b, float c, float d) {
        if ((t /= d) < (1 / 2.75f)) {
            return c * (7.5625f * t * t) + b;
        } else if (t < (2 / 2.75f)) {
            return c * (7.5625f * (t -= (1.5f / 2.75f)) * t + .75f) + b;
        } else if (t < (2.5f / 2.75f)) {
            return c * (7.5625f * (t -= (2.25f / 2.75f)) * t + .9375f) + b;
        } else {
            return c * (7.5625f * (t -= (2.625 / 2.75f)) * t + .984375f) + b;
        }
    }

    /**
     * Runs bounceEaseOut backward in time and flips it, so the arcs come at the start.
     */
    public static float bounceEaseIn(float t, float b, float c, float d) {
        return c - bounceEaseOut(d - t, 0, c, d) + b;
    }

    public static float bounceEaseInOut(float t, float b, float c, float d) {
        // The first half plays bounceEaseIn at double speed scaled to c/2, and the second half
        // plays bounceEaseOut from c/2. At t = d/2 the second branch gives exactly b + c/2.
        if (t < d / 2) return bounceEaseIn(t * 2, 0, c, d) * .5f + b;
        else return bounceEaseOut(t * 2 - d, 0, c, d) * .5f + c * .5f + b;
    }

    /**
     * Exact equality checks pin the ends at b and b + c. Between them an oscillation with period
     * 0.3d grows by 2^(10(t/d - 1)), which is 1/32 halfway.
     */
    public static float elasticEaseIn(float t, float b, float c, float d) {
        if (t == 0) return b;
        if ((t /= d) == 1) return b + c;
        float p = d * .3f;
        float a = c;
        float s = p / 4;
        return b + -(a * (float) Math.pow(2, 10 * (t -= 1)) * (float) Math.sin((t * d - s) * (2 * (float) Math.PI) / p));
    }

    /**
     * Exponent factor per unit of progress in elasticEaseOut: at t/d = 0.5 the swing is scaled by
     * 2^-5 = 1/32.
     */
    static final int ELASTIC_DECAY = -10;

    /**
     * Uses period 0.5d and oscillates around b + c with a swing that shrinks by ELASTIC_DECAY,
     * while the ends are held exactly at b and b + c.
     */
    public static float elasticEaseOut(float t, float b, float c, float d) {
        if (t == 0) return b;
        if ((t /= d) == 1) return b + c;
        float p = d * .5f;
        float a = c;
        float s = p / 4;
        return b + (a * (float) Math.pow(2, ELASTIC_DECAY * t) * (float) Math.sin((t * d - s) * (2 * (float) Math.PI) / p) + c);
    }
}
