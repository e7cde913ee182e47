/*
 * Checks that VideoSettingsPackage returns the emitter singleton, that it emits
 * "didChangeVideoSize" with a size map through the context's event emitter, and that a later
 * package creation rebinds it to the newer context.
 */
package com.gardalor.WebRTCModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Test;
import org.mockito.MockedStatic;

public class VideoSettingsPackageTest {
    @Test
    public void packageHandsReactNativeTheEmitterThatSendsVideoSizes() {
        ReactApplicationContext reactContext = mock(ReactApplicationContext.class), reloaded = mock(ReactApplicationContext.class);
        RCTDeviceEventEmitter javaScript = mock(RCTDeviceEventEmitter.class), reloadedJavaScript = mock(RCTDeviceEventEmitter.class);
        when(reactContext.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(javaScript);
        when(reloaded.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(reloadedJavaScript);
        // Runs before any package is created in this test, while the no-argument getInstance still
        // throws.
        assertThrows(IllegalStateException.class, VideoSettingsEmitter::getInstance);
        VideoSettingsEmitter module = (VideoSettingsEmitter) new VideoSettingsPackage().createNativeModules(reactContext).get(0);
        assertEquals("VideoSettingsEmitter", module.getName());
        try (MockedStatic<Arguments> arguments = mockStatic(Arguments.class)) {
            // Each createMap returns a JavaOnlyMap, which builds and compares in a plain JVM.
            arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
            module.emitSizeUpdate(1, 2, 640, 480, "stream-a");
            new VideoSettingsPackage().createNativeModules(reloaded);
            // After the reloaded context is given, the singleton emits through that context's
            // emitter, not the first.
            VideoSettingsEmitter.getInstance().emitSizeUpdate(-3, 0, 320, 240, "stream-b");
        }
        verify(javaScript).emit("didChangeVideoSize", JavaOnlyMap.of("x", 1, "y", 2, "width", 640, "height", 480, "streamURL", "stream-a"));
        // Values such as a negative x pass through unchanged.
        verify(reloadedJavaScript).emit("didChangeVideoSize", JavaOnlyMap.of("x", -3, "y", 0, "width", 320, "height", 240, "streamURL", "stream-b"));
    }
}
