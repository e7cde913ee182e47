/*
 * Draws each video frame as a quad that fills the viewport, in colour or grayscale, moved, turned
 * and scaled in place. drawOes, drawRgb and drawYuv set the viewport and hand draw the
 * fragment-shader head for their texture kind, and draw appends the filter tail, fetches or
 * compiles that program, binds the textures, rebuilds the transform from the volatile settings and
 * draws one four-vertex strip. The setters only store values, while draw and release issue GL
 * calls and so need the GL context current on their thread.
 */
package com.gardalor.WebRTCModule;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import org.webrtc.GlShader;
import org.webrtc.GlUtil;
import org.webrtc.RendererCommon;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/** 绘制视频帧的矩形，带过滤器、偏移、缩放和旋转；设置的值从下一帧起生效。 */
public class AroundGlRectDrawer implements RendererCommon.GlDrawer {
    /**
     * Maps in_pos, which spans -1..1, to texture coordinates 0..1 before tex_mat, so corner
     * (-1,-1) samples (0,0); transform moves only the on-screen position.
     */
    private static final String VERTEX_SHADER = "attribute vec2 in_pos;\nuniform mat4 tex_mat, transform;\nvarying vec2 tc;\n"
            + "void main() { gl_Position = transform * vec4(in_pos, 0.0, 1.0);\n"
            + "  tc = (tex_mat * vec4(in_pos * 0.5 + 0.5, 0.0, 1.0)).xy; }\n";

    // Fragment shaders: a texture type's start, giving colour c, then a filter's end.
    private static final String RGB_SAMPLER = "precision mediump float;\nuniform sampler2D tex;\nvarying vec2 tc;\n"
            + "void main() { vec4 c = texture2D(tex, tc);\n";
    /**
     * Puts the extension directive ahead of the RGB head's precision line, since GLSL ES wants
     * directives before other tokens; only the sampler type differs.
     */
    private static final String OES_SAMPLER = "#extension GL_OES_EGL_image_external : require\n"
            + RGB_SAMPLER.replace("sampler2D", "samplerExternalOES");
    /**
     * Each plane is one channel read from .r, and chroma is centred by subtracting 0.5, so y=0.5
     * with u=v=0.5 gives grey (0.5, 0.5, 0.5).
     */
    private static final String YUV_SAMPLER = "precision mediump float;\nuniform sampler2D y_tex, u_tex, v_tex;\nvarying vec2 tc;\n"
            + "void main() { float y = texture2D(y_tex, tc).r;\n"
            + "  float u = texture2D(u_tex, tc).r - 0.5, v = texture2D(v_tex, tc).r - 0.5;\n"
            + "  vec4 c = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1.0);\n";
    private static final String PLAIN = "  gl_FragColor = c; }\n";
    /**
     * The weights sum to 1, so white stays white and pure red becomes 0.299 in every channel;
     * alpha is kept.
     */
    private static final String GRAYSCALE = "  gl_FragColor = vec4(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.a); }\n";

    private static final FloatBuffer RECT = GlUtil.createFloatBuffer(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});

    /**
     * Only 1 picks the grayscale tail; any other value draws colours unchanged.
     */
    private volatile int filterID;
    /**
     * Volatile so a value set on another thread is seen by the next draw; positions are in the
     * viewport's -1..1 units.
     */
    private volatile double videoPositionX;
    private volatile double videoPositionY;
    private volatile double videoScale;
    /**
     * Degrees, as Matrix.rotateM takes them, counter-clockwise about the quad's centre.
     */
    private volatile double videoRotation;

    // Programs by fragment shader, built on first use.
    private final Map<String, GlShader> shaders = new HashMap<>();
    private final float[] transform = new float[16];

    public AroundGlRectDrawer(int filterID, double videoPositionX, double videoPositionY, double videoScale, double videoRotation, Context context) {
        this.filterID = filterID;
        this.videoPositionX = videoPositionX;
        this.videoPositionY = videoPositionY;
        this.videoScale = videoScale;
        this.videoRotation = videoRotation;
    }

    /**
     * A filter not yet used with the current texture kind compiles a new program on the next draw.
     */
    public void setFilterID(int filterID) {
        this.filterID = filterID;
    }

    public void setVideoPositionX(double x) {
        this.videoPositionX = x;
    }

    public void setVideoPositionY(double y) {
        this.videoPositionY = y;
    }

    public void setVideoScale(double scale) {
        this.videoScale = scale;
    }

    public void setVideoRotation(double rotation) {
        this.videoRotation = rotation;
    }

    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        draw(OES_SAMPLER, new int[] {oesTextureId}, texMatrix);
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        draw(RGB_SAMPLER, new int[] {textureId}, texMatrix);
    }

    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        draw(YUV_SAMPLER, yuvTextures, texMatrix);
    }

    /**
     * Keyed by the full fragment source: three heads times two tails gives at most six programs,
     * each compiled once until release.
     */
    private void draw(String sampler, int[] textures, float[] texMatrix) {
        GlShader shader = shaders.computeIfAbsent(sampler + (filterID == 1 ? GRAYSCALE : PLAIN),
                fragmentShader -> new GlShader(VERTEX_SHADER, fragmentShader));
        shader.useProgram();
        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            // The reference comparison matches because drawOes passes the OES_SAMPLER constant
            // itself; texture i goes to unit i, so Y, U and V land in units 0, 1 and 2.
            GLES20.glBindTexture(sampler == OES_SAMPLER ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, textures[i]);
        }
        // Samplers start at unit 0, that of tex and y_tex.
        if (textures.length == 3) {
            GLES20.glUniform1i(shader.getUniformLocation("u_tex"), 1);
            GLES20.glUniform1i(shader.getUniformLocation("v_tex"), 2);
        }
        shader.setVertexAttribArray("in_pos", 2, RECT);
        // Scale, then rotate counter-clockwise, then move, in the viewport's -1..1 coordinates.
        Matrix.setIdentityM(transform, 0);
        // Each Matrix call multiplies on the right, so the last acts first on a vertex: with scale
        // 0.5, rotation 90 and position (0.25, -0.5), corner (1,1) goes to (0.5,0.5), then
        // (-0.5,0.5), then (-0.25,0).
        Matrix.translateM(transform, 0, (float) videoPositionX, (float) videoPositionY, 0);
        Matrix.rotateM(transform, 0, (float) videoRotation, 0, 0, 1);
        Matrix.scaleM(transform, 0, (float) videoScale, (float) videoScale, 1);
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("tex_mat"), 1, false, texMatrix, 0);
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("transform"), 1, false, transform, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Deletes every cached program and empties the map, so a later draw compiles afresh.
     */
    @Override
    public void release() {
        shaders.values().forEach(GlShader::release);
        shaders.clear();
    }
}
