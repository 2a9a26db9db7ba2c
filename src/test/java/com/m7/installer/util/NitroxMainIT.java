package com.m7.installer.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs NitroxMain from target/startup.jar, whose manifest brings in the launcher stand-in.
 */
class NitroxMainIT
{
    private static String start(String... args)
    {
        System.clearProperty("m7.launcher");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            NitroxMain.main(args);
        }
        finally
        {
            System.setOut(out);
        }
        return buf.toString();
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
        assertEquals("org.eclipse.core.launcher.Main", NitroxMain.getMainClassName(new URLClassLoader(new URL[0], null)));
    }

    @Test
    void cleanMarkerPutsCleanFirstOnce() throws Exception
    {
        File clean = new File("target/.clean");
        assertTrue(clean.createNewFile());
        assertTrue(start("-data", "ws").contains("[-clean, -data, ws]"));
        assertFalse(clean.exists());
        assertTrue(start("-data", "ws").contains("[-data, ws]"));
    }

    @Test
    void bootCreatesTheBootClassFromItsJar()
    {
        System.setProperty("m7.nitrox.startup.log", "true");
        String out = start();
        assertTrue(out.contains("nitrox-boot.jar"), out);
        assertTrue(out.contains("boot: success"), out);

        System.setProperty("m7.nitrox.disable.boot", "true");
        out = start();
        assertFalse(out.contains("nitrox-boot.jar") || out.contains("boot: success"), out);
    }
}
