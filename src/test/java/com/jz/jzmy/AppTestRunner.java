package com.jz.jzmy;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric runner that clears the app's static singletons before Robolectric creates the
 * application of each test, so every test starts the app as a new process would.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Loaded through the sandbox's class loader, so the reset clears the sandbox's copies of
        // the static fields and not those of the runner's own loader.
        sandbox.getRobolectricClassLoader().loadClass(GamePage.class.getName())
                .getMethod("resetSingletons").invoke(null);
        // Reset first, because super.beforeTest creates the application, which would otherwise see
        // stale singletons.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
