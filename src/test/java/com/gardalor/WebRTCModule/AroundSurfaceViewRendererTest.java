/*
 * Runs AroundSurfaceViewRenderer under Robolectric with GLES20 shadowed to record the last shader
 * source and last uniform matrix. Settings are given before init, a fake surface is created,
 * single frames are drawn and awaited, and the recorded transform and grayscale code are checked,
 * then checked again after the filter changes.
 */
package com.gardalor.WebRTCModule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.webrtc.EglBase;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AroundSurfaceViewRendererTest.RecordingGLES20.class)
public class AroundSurfaceViewRendererTest {
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        static String shaderSource;
        /**
         * With AroundGlRectDrawer, which uploads tex_mat before transform, this holds the
         * transform after a frame.
         */
        static float[] matrix;

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            shaderSource = source;
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // Cloned because the drawer refills one array on every draw.
            matrix = value.clone();
        }
    }

    @Test
    public void drawsFramesWithTheSettingsGivenBeforeAndAfterInit() throws InterruptedException {
        AroundSurfaceViewRenderer renderer = new AroundSurfaceViewRenderer(RuntimeEnvironment.getApplication());
        renderer.setFilterID(1);
        renderer.setVideoScale(0.5);
        renderer.setVideoRotation(90);
        renderer.setVideoPositionX(0.25);
        renderer.setVideoPositionY(-0.5);
        renderer.init(EglBase.create().getEglBaseContext(), null);
        SurfaceHolder holder = Mockito.mock(SurfaceHolder.class);
        Mockito.when(holder.getSurface()).thenReturn(new Surface(new SurfaceTexture(0)));
        // Robolectric's fake holder keeps the renderer's callbacks; calling surfaceCreated on each
        // gives the renderer a surface to draw on.
        shadowOf(renderer).getFakeSurfaceHolder().getCallbacks().forEach(callback -> callback.surfaceCreated(holder));

        // Scaled by 0.5, turned 90 degrees counter-clockwise, moved by (0.25, -0.5).
        drawFrame(renderer);
        // Column-major: the first two columns are the x and y axes scaled by 0.5 and turned,
        // (0,0.5) and (-0.5,0), and the last holds the move (0.25,-0.5).
        assertArrayEquals(new float[] {0, 0.5f, 0, 0, -0.5f, 0, 0, 0, 0, 0, 1, 0, 0.25f, -0.5f, 0, 1}, RecordingGLES20.matrix, 1e-6f);
        assertTrue(RecordingGLES20.shaderSource.contains("dot(c.rgb"));

        // Changed after init, the filter applies to the next frame, which compiles the plain
        // program.
        renderer.setFilterID(0);
        drawFrame(renderer);
        assertFalse(RecordingGLES20.shaderSource.contains("dot(c.rgb"));
    }

    /** Hands the renderer a 4x4 I420 frame, and waits until it is drawn. */
    private static void drawFrame(AroundSurfaceViewRenderer renderer) throws InterruptedException {
        CountDownLatch drawn = new CountDownLatch(1);
        renderer.addFrameListener(bitmap -> drawn.countDown(), 0f);
        // One 16-byte buffer serves all planes: the 4x4 Y plane with stride 4 needs 16 bytes, and
        // each 2x2 chroma plane with stride 2 needs 4.
        ByteBuffer plane = ByteBuffer.allocateDirect(16);
        renderer.onFrame(new VideoFrame(JavaI420Buffer.wrap(4, 4, plane, 4, plane, 2, plane, 2, null), 0, 0));
        assertTrue(drawn.await(10, TimeUnit.SECONDS));
    }
}
