// Stand-in for the older core platform launcher, which starts a whole host program that is not rebuilt here.
package org.eclipse.core.launcher;

import java.util.Arrays;

public class Main
{
    public static void eclipse_main(String[] args)
    {
        System.out.println(Main.class.getName() + " " + Arrays.toString(args) + " m7.launcher=" + System.getProperty("m7.launcher"));
    }
}
