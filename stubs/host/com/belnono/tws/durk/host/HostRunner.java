/*
 * Stand-in for the phone: the Robolectric runner that the start and the tests run under. With
 * robolectric.bindRealServices (set in surefire's argLine) AppApplication binds the real
 * BleService; the main looper is idled once so that the binding is done before a screen opens.
 * Each test is a fresh start of the app's process: Robolectric keeps loaded classes between tests,
 * so after each test its link is dropped and the statics that a new process would not have are
 * cleared.
 */
package com.belnono.tws.durk.host;

import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnono.tws.durk.AppApplication;
import com.belnono.tws.durk.manager.CommandManager;
import com.belnono.tws.durk.service.BleService;
import com.belnono.tws.durk.service.ForegroundService;

import org.greenrobot.eventbus.EventBus;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

import java.lang.reflect.Field;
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

        /** Runs before the next test's application is created. */
        @Override
        public void afterTest(Method method) {
            BleService service = AppApplication.getInstance().getBleService();
            if (service != null) {
                service.disconnect();
            }
            setStatic(EventBus.class, "defaultInstance", null);
            setStatic(CommandManager.class, "instance", null);
            setStatic(LocalBroadcastManager.class, "mInstance", null);
            // ButterKnife turns clicks off until its posted re-enable runs, which a test may end before.
            setStatic(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
            // FileProvider keeps each authority's roots, which lie in the test's own folders.
            setStatic(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
            CommandManager.isDrawableSending = false;
            CommandManager.isOtaUpdating = false;
            ForegroundService.serviceIsLive = false;
            super.afterTest(method);
        }

        private static void setStatic(Class<?> type, String name, Object value) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
