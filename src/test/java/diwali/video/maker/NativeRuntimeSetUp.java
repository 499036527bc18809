package diwali.video.maker;

import android.graphics.BitmapFactory;

import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Works around a race in Robolectric's native runtime (nativeruntime-dist-compat 1.0.19). Its
 * JniConstants find their classes on the first call that needs one (BitmapFactory reading a file
 * descriptor, say), through a JNIEnv kept in one global that each such call overwrites before
 * pthread_once. When two threads make their first such call at once (Glide's decoder threads
 * reading two videos), the set-up goes on with the other thread's JNIEnv and the JVM aborts
 * ("JniConstants: Class not found: java/nio/LongBuffer"). One such call here, before each test and
 * while no other thread uses the runtime, sets them up once for the JVM.
 */
public class NativeRuntimeSetUp implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        DefaultNativeRuntimeLoader.injectAndLoad();
        try {
            File empty = File.createTempFile("jni-constants", ".bin");
            try (FileInputStream in = new FileInputStream(empty)) {
                BitmapFactory.decodeFileDescriptor(in.getFD());
            } finally {
                empty.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
