/*
 * Stand-in for the phone: the Robolectric runner that the start and the tests run under. With
 * robolectric.bindRealServices (set in surefire's argLine) AppApplication binds the real
 * BleService; the main looper is idled once so that the binding is done before a screen opens.
 */
package com.belnono.tws.durk.host;

import android.os.Looper;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
