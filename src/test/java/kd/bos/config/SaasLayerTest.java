/*
 * Tests how SaasLayer builds config resource paths from the product line and the service domains
 * registered on the classpath. It also tests that its static initialisation fails when two product
 * lines are registered. The second test loads a separate copy of SaasLayer in an isolated class
 * loader whose extra services file adds a second ProductLine, so the copy already loaded for the
 * first test is untouched.
 */
package kd.bos.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class SaasLayerTest {

    @Test
    void pathsOfTheProductLineAndTheDomains() {
        // These expectations need TestProductLine ("x") and the Fi and Blank domains registered as
        // services on the test classpath. The unprefixed path comes first, then the one prefixed
        // with the product line name.
        assertArrayEquals(new String[]{"/config/threadpoolconfig.xml", "/x/config/threadpoolconfig.xml"},
                SaasLayer.getConfigByType(ConfigSense.UnifiedThreadPool));
        // the blank domain is skipped
        assertArrayEquals(new String[]{"/_domain_/fi/config/mqqueueconfig.xml"},
                SaasLayer.getConfigByDomains(ConfigSense.MqQueueConfig));
    }

    @Test
    void twoProductLinesFailTheLoad() throws Exception {
        Path dir = Files.createTempDirectory("saas");
        Path services = dir.resolve("META-INF/services/kd.bos.ProductLine");
        Files.createDirectories(services.getParent());
        Files.writeString(services, TestDomains.OtherProductLine.class.getName() + "\n");
        // The loader sees the code locations of SaasLayer, the test classes and the logging
        // library, plus the temp directory whose services file names OtherProductLine. Its parent
        // is the platform loader, so it shares none of these classes with the application loader.
        URL[] urls = {location(SaasLayer.class), location(TestProductLine.class), location(LoggerFactory.class), dir.toUri().toURL()};
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            // ServiceLoader.load looks in the thread's context class loader
            Thread.currentThread().setContextClassLoader(loader);
            // Passing initialize=true runs the static initialiser, and the failure surfaces as
            // ExceptionInInitializerError. The cause is compared by class name because KDException
            // loaded by the new loader is a different class from the one this test sees.
            ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class,
                    () -> Class.forName(SaasLayer.class.getName(), true, loader));
            assertEquals("kd.bos.exception.KDException", e.getCause().getClass().getName());
        } finally {
            // Restoring the previous loader keeps later tests from finding services through the
            // closed loader.
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * The code source location is the directory or jar the class was loaded from.
     */
    private static URL location(Class<?> clazz) {
        return clazz.getProtectionDomain().getCodeSource().getLocation();
    }
}
