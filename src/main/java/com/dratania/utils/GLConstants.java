/*
 * A static initializer runs once, when the class is first used, and sets both constants. It starts
 * from 2048 defaults, then brings up EGL on the default display, picks an ES 2 config that can
 * make pbuffers, makes a 1×1 pbuffer and a context current, and reads the two GL limits into
 * arrays. The context and surface are then unbound and destroyed, and the display is terminated.
 * BitmapFactoryOptionsBuilder uses the smaller of the texture size and each viewport side as its
 * width and height limits.
 */
package com.dratania.utils;

import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/**
 * The largest texture and viewport that the device's GL draws, read once from a small offscreen
 * context. Where no context can be made, the sizes that every OpenGL ES 2.0 device supports.
 */
public final class GLConstants {
    public static final int MAX_TEXTURE_SIZE;
    public static final Point MAX_VIEWPORT_DIMS;

    static {
        // glGetIntegerv writes into arrays, so the defaults sit in the slots it would fill, and
        // any step that fails leaves them in place.
        int[] texture = {2048};
        int[] viewport = {2048, 2048};
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display != null && EGL14.eglInitialize(display, version, 0, version, 1)) {
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
                // The call can succeed yet match no config, so count is checked before configs[0]
                // is used.
                if (EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
                    EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                            new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                    EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                            new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                    // GL queries need a current context, and the 1×1 pbuffer gives the context a
                    // surface to be current on.
                    if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
                        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, texture, 0);
                        GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, viewport, 0);
                        // Unbinding first lets the destroy calls below free the surface and
                        // context, since EGL defers freeing objects that are still current.
                        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                                EGL14.EGL_NO_CONTEXT);
                    }
                    EGL14.eglDestroySurface(display, surface);
                    EGL14.eglDestroyContext(display, context);
                }
                EGL14.eglTerminate(display);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // no GL here
        }
        // A value read back that is not positive also falls back to 2048.
        MAX_TEXTURE_SIZE = texture[0] > 0 ? texture[0] : 2048;
        MAX_VIEWPORT_DIMS = new Point(viewport[0] > 0 ? viewport[0] : 2048, viewport[1] > 0 ? viewport[1] : 2048);
    }

    private GLConstants() {
    }
}
