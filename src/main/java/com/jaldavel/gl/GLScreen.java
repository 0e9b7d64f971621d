/*
 * Base for one OpenGL ES 1.1 screen: it keeps a list of world objects and a list of views, sets up
 * an orthographic projection with an optional perspective tilt, and turns touch points into
 * overlay coordinates for hit testing. glOrtho captures the flat overlay matrices that
 * unprojectOverlay reads, so it has to run before touches are handled. updateMatrixes captures the
 * matrices that unproject uses. Each draw pass calls drawAndUpdate on every object in a list and
 * removes any object that returns false. Nested particle classes redraw their particles, refill
 * the set over time, or lay the particles along a box outline.
 */
package com.jaldavel.gl;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLU;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public abstract class GLScreen {
    public GLActivity activity;
    /**
     * Edges of the orthographic view in world units, centred on the origin.
     */
    protected float left, right, top, bottom;
    public boolean wantAds;
    protected List<GLObject> glWorldObjects = new ArrayList<GLObject>();
    protected List<GLView> glViews;
    /**
     * model and project hold the matrices that updateMatrixes captures for unproject. The Overlay
     * pair holds the flat orthographic matrices that glOrtho captures before any tilt, for
     * unprojectOverlay.
     */
    float model[] = new float[16], project[] = new float[16], modelOverlay[] = new float[16],
            projectOverlay[] = new float[16];
    private final float DEFAULT_ORTHO_WIDTH = 20;

    public GLScreen(GLActivity act) {
        glViews = new ArrayList<GLView>();

        activity = act;
        // The view is 20 units wide and its height follows the aspect: with SCREEN_ASPECT 2, top
        // is 5 and bottom is -5, giving a 20 by 10 view.
        left = -DEFAULT_ORTHO_WIDTH / 2;
        right = +DEFAULT_ORTHO_WIDTH / 2;
        top = DEFAULT_ORTHO_WIDTH / GLActivity.SCREEN_ASPECT / 2;
        bottom = -top;
    }

    public void onPause() {
    }

    public abstract void onResume();

    public abstract void onDraw(GL11 gl);

    public void addView(GLView v) {
        glViews.add(v);
    }

    public void removeView(GLView v) {
        glViews.remove(v);
    }

    public void init(GL11 gl, int width, int height) {

    }

    /**
     * Scales x by SCREEN_WIDTH over the ortho width and flips y because pixel rows grow downwards,
     * then shifts by half the screen. For a 20x10 view on 800x400, left -5 gives -200 and then 200
     * after the shift; top 2.5 gives (1-0.25)*400=300 and then 100.
     */
    public Rect rectToPixels(RectF rfIn) {
        Rect r = new Rect();
        r.left = (int) (rfIn.left / (right - left) * GLActivity.SCREEN_WIDTH);
        r.right = (int) (rfIn.right / (right - left) * GLActivity.SCREEN_WIDTH);
        r.top = (int) ((1 - rfIn.top / (top - bottom)) * GLActivity.SCREEN_HEIGHT);
        r.bottom = (int) ((1 - rfIn.bottom / (top - bottom)) * GLActivity.SCREEN_HEIGHT);
        r.offset((int) GLActivity.SCREEN_WIDTH / 2, -(int) GLActivity.SCREEN_HEIGHT / 2);
        return r;
    }

    protected void glOrtho(GL11 gl, boolean doTilt) {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(left, right, bottom, top, -2.0f, +2.0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Runs before the tilt, so unproject maps through the flat matrices unless updateMatrixes
        // is called again later.
        updateMatrixes(gl);

        // Read before the tilt, so touch input maps in flat overlay space even when the scene is
        // tilted.
        gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, modelOverlay, 0);
        gl.glGetFloatv(GL11.GL_PROJECTION_MATRIX, projectOverlay, 0);

        if (doTilt) {
            gl.glMatrixMode(GL11.GL_PROJECTION);
            gl.glLoadIdentity();
            // The near plane at 1 has half width 1. At the camera distance of 10 (half of width
            // 20), the visible half width is 10 and the half height is 10/aspect, which matches
            // the ortho edges at z=0.
            gl.glFrustumf(-1.0f, +1.0f, -1.0f / GLActivity.SCREEN_ASPECT, 1.0f / GLActivity.SCREEN_ASPECT, 1.0f, 180f);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            // Look at the origin from a distance of half the ortho width
            GLU.gluLookAt(gl, 0f, 0f, (right - left) / 2, 0f, 0f, 0f, 0f, 1f, 0f);
        }

        gl.glDisable(GL10.GL_CULL_FACE);
        // Unbinding the buffer objects makes later vertex pointers read from client memory.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Uses stroke width 12 and the activity's font. A null s leaves text unset, so setText must be
     * called before the texture is built, because measure reads text.
     */
    protected GLText createNewText(String s, float x, float y, float len, int sz, int alignment) {
        GLText g = new GLText(this, x, y, len, activity.font, sz, 12);
        g.alignment = alignment;
        if (s != null)
            g.setText(s);
        return g;
    }

    protected GLText createNewTextStandard(String s, float x, float y, int alignment) {
        // Standard label: 1.26 world units tall at text size 48.
        return createNewText(s, x, y, 1.26f, 48, alignment);
    }

    /**
     * Removing an item shifts the next one into slot i, so the index steps back to avoid skipping
     * it. objs must therefore be mutable.
     */
    protected void glDrawObjects(GL11 gl, List<? extends GLObject> objs) {
        for (int i = 0; i < objs.size(); i++) {
            if (!objs.get(i).drawAndUpdate(gl)) {
                objs.remove(i);
                i--;
            }
        }
    }

    protected void glDrawWorldObjects(GL11 gl) {
        glDrawObjects(gl, glWorldObjects);
    }

    protected void glDrawViews(GL11 gl) {
        glDrawObjects(gl, glViews);
    }

    /**
     * Skipped when IS_EMULATOR is set, which leaves model and project as they were.
     */
    protected void updateMatrixes(GL11 gl) {
        if (!GLActivity.IS_EMULATOR) {
            gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, model, 0);
            gl.glGetFloatv(GL11.GL_PROJECTION_MATRIX, project, 0);
        }
    }

    protected GLFloat3 unprojectOverlay(float x, float y) {
        int width = (int) GLActivity.SCREEN_WIDTH;
        int height = (int) GLActivity.SCREEN_HEIGHT;
        int[] viewport = new int[] {
                0, 0, width, height
        };
        float[] out = new float[] {
                0, 0, 0, 0
        };

        // y is flipped because GL window rows count up from the bottom. The projection is
        // orthographic, so the depth of 1 does not change x or y.
        GLU.gluUnProject(x, height - y, 1, modelOverlay, 0, projectOverlay, 0, viewport, 0, out, 0);

        return new GLFloat3(out[0], out[1], out[2]);
    }

    protected GLFloat3 unproject(GLFloat3 winpt) {
        int width = (int) GLActivity.SCREEN_WIDTH;
        int height = (int) GLActivity.SCREEN_HEIGHT;

        int[] viewport = new int[] {
                0, 0, width, height
        };
        float[] out = new float[] {
                0, 0, 0, 0
        };

        // winpt.y is used as given, unlike unprojectOverlay. The result is divided by its w
        // component and y is negated.
        GLU.gluUnProject(winpt.x, winpt.y, winpt.z, model, 0, project, 0, viewport, 0, out, 0);

        float x = out[0] / out[3];
        float y = (-out[1]) / out[3];
        float z = (out[2]) / out[3];
        return new GLFloat3(x, y, z);
    }

    /**
     * Tests views in list order and gives the touch to the first one that accepts it. World
     * objects are not tested. The returned object, or null, is what the caller passes to
     * onTouchMove and onTouchUp.
     */
    public GLObject onTouchDown(int index, GLFloat3 winpt) {
        GLFloat3 projpt = unprojectOverlay(winpt.x, winpt.y);
        Iterator<GLView> it = glViews.iterator();
        while (it.hasNext()) {
            GLObject o = it.next();
            if (o.hitTest(projpt)) {
                o.onTouchDown(projpt);
                return o;
            }
        }
        return null;
    }

    public void onTouchMove(int index, GLObject touchedObj, GLFloat3 winpt) {
        // No new hit test is made, so a drag keeps going to the touched object even outside its
        // bounds.
        if (touchedObj != null) {
            GLFloat3 projpt = unprojectOverlay(winpt.x, winpt.y);
            touchedObj.onTouchMove(projpt);
        }
    }

    public void onTouchUp(int index, GLObject touchedObj, GLFloat3 winpt) {
        if (touchedObj != null) {
            GLFloat3 projpt = unprojectOverlay(winpt.x, winpt.y);
            touchedObj.onTouchUp(projpt);
        }
    }

    public boolean onTapped(GLObject touchedObj, GLFloat3 winpt) {
        // winpt is not used; the result is false when nothing was touched.
        return touchedObj != null ? touchedObj.onTapped() : false;
    }

    public void onDoubleTap(GLObject touchedObj) {
    }

    /**
     * super(0, 0) means the base creates no random particles and never adds new ones, so the
     * outline particles are the whole set.
     */
    protected abstract class GLFocusedParticleSet extends GLParticleSet {
        protected GLTextureView focus;

        public GLFocusedParticleSet(GLTextureView v, int numx, int numy) {
            super(0, 0);
            focus = v;
            // The four lines trace the border of the box x 0..1, y -0.5..0.5, each starting at a
            // different corner. Each line stops one step short of its end, so every corner appears
            // once.
            createParticleLine(numx, 0, -0.5f, 1, -0.5f);
            createParticleLine(numy, 0, 0.5f, 0, -0.5f);
            createParticleLine(numx, 1, +0.5f, 0, 0.5f);
            createParticleLine(numy, 1, -0.5f, 1, 0.5f);
        }

        /**
         * Places particles at fractions i/num: num 4 gives 0, 0.25, 0.5 and 0.75. num 0 adds none.
         */
        private void createParticleLine(int num, float x1, float y1, float x2, float y2) {
            for (int i = 0; i < num; i++) {
                GLParticle p = createParticle(this);
                particles.add(p);
                float a = (float) i / num;
                p.pos.x = x1 + (x2 - x1) * a;
                p.pos.y = y1 + (y2 - y1) * a;
            }
        }
    }

    /**
     * Holds at most maxParticles particles sharing one unit quad. The constructor starts max
     * particles with random v in [0,1). Later births start with v 0.
     */
    protected abstract class GLParticleSet {
        public GLQuad quad;
        protected List<GLParticle> particles;
        public float alpha;
        /**
         * Grows by 0.005 on each drawAndUpdate call.
         */
        public double v;
        protected int maxParticles;
        protected int birthInterval;
        private long timeOfLastBirth;

        public GLParticleSet(int max, int interval) {
            quad = new GLQuad(1, 1, 1, 1);
            particles = new ArrayList<GLParticle>();
            alpha = 1.0f;
            maxParticles = max;
            birthInterval = interval;

            for (int i = 0; i < max; i++) {
                double a = Math.random();
                addParticle(a);
            }
        }

        private void addParticle(double a) {
            GLParticle p = createParticle(this);
            p.set = this;
            p.v = a;
            p.model = quad;
            particles.add(p);
        }

        /**
         * Depth testing and culling stay off for whatever is drawn next. The method returns true,
         * so a draw list never drops the set; only its particles expire.
         */
        public boolean drawAndUpdate(GL11 gl) {
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glDisable(GL10.GL_CULL_FACE);

            for (int i = 0; i < particles.size(); i++) {
                GLParticle p = particles.get(i);
                if (!p.drawAndUpdate(gl)) {
                    particles.remove(i);
                    i--;
                }
            }

            // timeOfLastBirth starts at 0, so the first refill happens at once. After that, with
            // an interval of 100, a freed slot is refilled no sooner than 100 ms after the
            // previous birth, one particle per call.
            if (particles.size() < maxParticles) {
                long timeNow = System.currentTimeMillis();
                if (timeNow - timeOfLastBirth > birthInterval) {
                    addParticle(0);
                    timeOfLastBirth = timeNow;
                }
            }

            v += 5E-3;
            return true;
        }

        protected abstract GLParticle createParticle(GLParticleSet set);
    }

    /**
     * update returns false by default, so a plain particle is drawn once and then removed.
     * Subclasses override update to keep particles alive.
     */
    protected class GLParticle extends GLModelObject {

        protected double v;
        public float speed;
        public GLParticleSet set;

        public GLParticle(GLParticleSet set) {
            this.set = set;
        }

        @Override
        public boolean drawAndUpdate(GL10 gl) {
            draw(gl);
            return update();
        }

        protected boolean update() {
            return false;
        }

    }

}
