/*
 * Runs a test class inside the emulated host. The first test created starts the emulator once
 * under a lock, then adds the test class folder to the MIDlet loader. From then on each test
 * object is an instance of a class from that loader, not from JUnit's, so any static state is
 * shared across tests and test classes. Test methods are therefore looked up by name on the
 * instance's own class. A throw from a test is unwrapped, so JUnit sees the test's own failure.
 */
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside the host: MicroEmulator starts the built jar once, with no display,
 * and each test runs on a copy of its class loaded through the MIDlet's own class loader, so that
 * it shares the game's classes and reads the resources as the host serves them. The host's loader
 * drops annotations, so JUnit reads them from the class it was given.
 */
public class HostRunner extends BlockJUnit4ClassRunner {
    public HostRunner(Class<?> test) throws InitializationError {
        super(test);
    }

    protected Object createTest() throws Exception {
        // The lock keeps two runners from both seeing a null loader and starting the host twice.
        synchronized (HostRunner.class) {
            if (MIDletResourceLoader.classLoader == null) {
                // relaxed: what the jar lacks, JUnit among it, comes from the test's class path
                Headless.main(new String[]{"--quiet", "--rms", "memory", "--appclassloader", "relaxed", "target/squad.jar"});
                ((MIDletClassLoader)MIDletResourceLoader.classLoader).addURL(new File("target/test-classes").toURI().toURL());
            }
        }
        // A class of the same name but loaded by the MIDlet loader, built with its no-argument
        // constructor.
        return MIDletResourceLoader.classLoader.loadClass(getTestClass().getName()).getDeclaredConstructor().newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // method belongs to the JUnit-side class, so it cannot be invoked on test; a
                    // public no-argument method of the same name is looked up on the test's own
                    // class.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    // The reflection wrapper is removed, so assertion errors and exceptions reach
                    // JUnit as the test threw them.
                    throw e.getCause();
                }
            }
        };
    }
}
