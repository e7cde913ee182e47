/*
 * A React Native module that sends video size and position changes to JavaScript as a device
 * event. A single static instance is kept, and it is replaced whenever a different application
 * context is passed in. Code without a context can fetch the current instance, but only after the
 * context-taking overload has created one.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class VideoSettingsEmitter extends ReactContextBaseJavaModule {
    private static VideoSettingsEmitter INSTANCE;
    //these singleton ensure emitter will always be initialized only once per context
    public static VideoSettingsEmitter getInstance(ReactApplicationContext reactContext) {
        // Contexts are compared by reference, so any different context object replaces the
        // instance rather than reusing it.
        if (INSTANCE == null || INSTANCE.getReactApplicationContext() != reactContext) INSTANCE = new VideoSettingsEmitter(reactContext);
        return INSTANCE;
    }
    public static VideoSettingsEmitter getInstance() {
        // Fails instead of returning null, so callers must create the instance through the context
        // overload first.
        if (INSTANCE == null)throw new IllegalStateException("VideoSettingsEmitter not initialized yet");
        return INSTANCE;
    }
    private VideoSettingsEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // This string is the name the module is registered under on the JavaScript side.
        return "VideoSettingsEmitter";
    }

    // 定义一个方法来发送事件
    public void emitSizeUpdate(int x, int y,int width,int height,String streamURL) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        WritableMap params = Arguments.createMap();
        params.putInt("width", width);
        params.putInt("height", height);
        params.putInt("x", x);
        params.putInt("y", y);
        params.putString("streamURL", streamURL);

        // JavaScript listeners subscribe to the "didChangeVideoSize" event to get a map with
        // width, height, x, y and streamURL.
        sendEvent(reactContext, "didChangeVideoSize",params);
    }

    /**
     * Emits through the JavaScript device event emitter of the given context, so it needs an
     * active React context.
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
