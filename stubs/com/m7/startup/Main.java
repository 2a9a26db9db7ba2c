// Stand-in for the boot class of nitrox-boot.jar, a separate part that is not built here.
package com.m7.startup;

public class Main
{
    public Main()
    {
        System.out.println("boot stand-in loaded from " + Main.class.getProtectionDomain().getCodeSource().getLocation());
    }
}
