/*
 * Renders WebRTC frames through a custom GL drawer that applies a filter id, horizontal and
 * vertical offset, scale and rotation. Each setter stores its value in a field and forwards it to
 * the drawer once the drawer exists. Because init builds the drawer from those fields, values set
 * before init still take effect when drawing starts.
 */
package com.gardalor.WebRTCModule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;

/**
 * 负责接收来自WebRTC的帧，并将其渲染到屏幕上的视图。
 */
public class AroundSurfaceViewRenderer
    extends SurfaceViewRenderer
    implements SurfaceHolder.Callback,
            VideoSink,
            RendererCommon.RendererEvents {

    /**
     * Null until init runs, so every setter checks it before forwarding.
     */
    private AroundGlRectDrawer frameDrawer;
    /**
     * Defaults (filter 0, no offset, scale 1, no rotation) are what the drawer gets if no setter
     * runs before init.
     */
    private int filterID = 0;

    private double videoPositionX = 0;
    private double videoPositionY = 0;
    private double videoScale = 1;

    private double videoRotation = 0;

    private Context context;

    public AroundSurfaceViewRenderer(Context context) {
        super(context);
        this.context = context;
    }

    public AroundSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * 父类 SurfaceViewRenderer 中定义的 init 方法仅获取 EGL Context 和 RendererEvents 作为参数
     * 需要添加一个接口以接受自定义 rendererDrawer 作为参数
     */
    @Override
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        // 包含过滤器，渲染缩放，偏移和旋转
        frameDrawer = new AroundGlRectDrawer(filterID, videoPositionX, videoPositionY, videoScale, videoRotation, context);
        // Uses the parent's four-argument init so frames go through the custom drawer instead of
        // the default one, with a plain EGL config.
        super.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, frameDrawer);
    }

    /**
     * 设置自定义过滤器id
     * @param filterID 自定义过滤器id
     */
    public void setFilterID(int filterID) {
        this.filterID = filterID;
        // Before init only the field changes, and init later copies it into the new drawer; after
        // init the drawer is updated directly.
        if (frameDrawer != null) {
            frameDrawer.setFilterID(filterID);
        }
    }

    /**
     * 设置视频水平偏移参数
     * @param x videoPositionX
     */
    public void setVideoPositionX(double x) {
        this.videoPositionX = x;
        if (frameDrawer != null) {
            frameDrawer.setVideoPositionX(x);
        }
    }

    /**
     * 设置视频垂直偏移参数
     * @param y videoPositionY
     */
    public void setVideoPositionY(double y) {
        this.videoPositionY = y;
        if (frameDrawer != null) {
            frameDrawer.setVideoPositionY(y);
        }
    }

    /**
     * 设置视频缩放参数
     * @param scale videoScale
     */
    public void setVideoScale(double scale) {
        this.videoScale = scale;
        if (frameDrawer != null) {
            frameDrawer.setVideoScale(scale);
        }
    }

    /**
     * Same store-then-forward pattern as the other setters, so a rotation set before or after init
     * both reach the drawer.
     */
    public void setVideoRotation(double rotation) {
      this.videoRotation = rotation;
      if (frameDrawer != null) {
        frameDrawer.setVideoRotation(rotation);
      }
    }
}
