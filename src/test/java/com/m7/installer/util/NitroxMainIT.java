/*
 * Integration tests that run NitroxMain and check what the launcher classes print. start calls
 * main inside this JVM and captures System.out. startWithSpace runs startup.jar with java -jar in
 * a child JVM, from a folder whose name contains a space. The @BeforeAll copy must run before
 * startWithSpace. clearBootSettings resets boot properties after each test so in-process runs do
 * not inherit them.
 */
package com.m7.installer.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs NitroxMain from target/startup.jar, whose manifest brings in the launcher stand-in.
 */
class NitroxMainIT
{
    private static String start(String... args)
    {
        // Cleared so the printed m7.launcher value comes from this run of main, not from an
        // earlier one.
        System.clearProperty("m7.launcher");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush pushes each println into buf before it is read.
        System.setOut(new PrintStream(buf, true));
        try
        {
            NitroxMain.main(args);
        }
        finally
        {
            // Restores the real stream even if main throws, so later output is not swallowed.
            System.setOut(out);
        }
        return buf.toString();
    }

    /** Copies the jars to target/with space, whose URLs percent-encode the space. */
    @BeforeAll
    static void copyJarsToAFolderWithASpace() throws Exception
    {
        // The result of mkdirs is ignored when the folder already exists, and REPLACE_EXISTING
        // lets reruns overwrite the copies.
        new File("target/with space").mkdirs();
        for (String jar : new String[] { "startup.jar", "eclipse-launcher.jar", "nitrox-boot.jar" })
            Files.copy(new File("target", jar).toPath(), new File("target/with space", jar).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String startWithSpace() throws Exception
    {
        File out = new File("target/with-space.out");
        // The working directory makes startup.jar resolve inside the spaced folder, stderr is
        // merged into the file, and waitFor blocks until exit while its exit code is ignored.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dm7.nitrox.startup.log=true", "-jar", "startup.jar").directory(new File("target/with space")).redirectErrorStream(true).redirectOutput(out).start().waitFor();
        return new String(Files.readAllBytes(out.toPath()));
    }

    @AfterEach
    void clearBootSettings()
    {
        System.clearProperty("m7.nitrox.startup.log");
        System.clearProperty("m7.nitrox.disable.boot");
    }

    @Test
    void launchHandsArgumentsToThePlatformLauncher()
    {
        assertTrue(start("-data", "ws").contains("org.eclipse.equinox.launcher.Main [-data, ws] m7.launcher=true"));
        // An empty loader with a null parent is expected to yield the core launcher name.
        assertEquals("org.eclipse.core.launcher.Main", NitroxMain.getMainClassName(new URLClassLoader(new URL[0], null)));
    }

    @Test
    void cleanMarkerPutsCleanFirstOnce() throws Exception
    {
        File clean = new File("target/.clean");
        assertTrue(clean.createNewFile());
        // The marker puts -clean first and is deleted, so the next start sees the arguments
        // unchanged.
        assertTrue(start("-data", "ws").contains("[-clean, -data, ws]"));
        assertFalse(clean.exists());
        assertTrue(start("-data", "ws").contains("[-data, ws]"));

        clean = new File("target/with space/.clean");
        assertTrue(clean.createNewFile());
        // No arguments are passed here, so -clean stands alone.
        assertTrue(startWithSpace().contains("[-clean]"));
        assertFalse(clean.exists());
    }

    @Test
    void bootCreatesTheBootClassFromItsJar() throws Exception
    {
        System.setProperty("m7.nitrox.startup.log", "true");
        String out = start();
        assertTrue(out.contains("nitrox-boot.jar"), out);
        assertTrue(out.contains("boot: success"), out);

        System.setProperty("m7.nitrox.disable.boot", "true");
        out = start();
        // With boot disabled, the log must not mention the boot jar even though logging is still
        // on.
        assertFalse(out.contains("nitrox-boot.jar") || out.contains("boot: success"), out);

        assertTrue(startWithSpace().contains("boot: success"));
        File boot = new File("target/with space/nitrox-boot.jar");
        // After the jar becomes one byte, the expected log names its still-encoded with%20space
        // path.
        Files.write(boot.toPath(), new byte[] { 1 });
        out = startWithSpace();
        assertTrue(out.contains("with%20space/nitrox-boot.jar is a file"), out);
    }
}
