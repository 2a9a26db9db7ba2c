/*
 * Starts an Eclipse launcher from the directory holding startup.jar. main first runs nitroxBoot,
 * which may instantiate a startup class from nitrox-boot.jar in that directory. It then, on the
 * AWT event thread, picks the launcher class and reflectively calls its static eclipse_main with
 * the arguments. If a .clean marker file sits beside startup.jar, it is deleted and "-clean" is
 * put in front of the arguments. The m7.launcher system property is set to "true" just before that
 * call.
 */
package com.m7.installer.util;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Eclipse main
 * 
 */

public class NitroxMain 
{
	/**
	 * Name of the static entry method looked up on the launcher class; it must take a single
	 * String[] parameter.
	 */
	private static final String ECLIPSE_MAIN = "eclipse_main";
	
	public static void main(final String[] args) 
	{		
		NitroxMain.nitroxBoot();
		
		try
		{
			EventQueue.invokeAndWait(new Runnable()
			{
				public void run()
				{
					try
					{
						// The class loader of the anonymous Runnable decides which launcher class
						// name is used.
						Method invokeMain = Class.forName (NitroxMain.getMainClassName (getClass().
								getClassLoader())).getDeclaredMethod (ECLIPSE_MAIN, new Class[] { args.getClass() });
						
						String[] launchArgs = args;
						// The marker is deleted as it is detected, so "-clean" is added once per
						// marker file, e.g. args {"-data","x"} become {"-clean","-data","x"}.
						if(addClean())
						{
							launchArgs = new String[args.length + 1];
							launchArgs[0] = "-clean";
							System.arraycopy(args, 0, launchArgs, 1, args.length);
						}
						
                        System.getProperties().setProperty("m7.launcher", "true");
					
						invokeMain.invoke (null, new Object[] { launchArgs });		
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
       
    /**
     * Returns org.eclipse.equinox.launcher.Main if the loader can see its .class resource, else
     * org.eclipse.core.launcher.Main.
     */
    public static final String getMainClassName (ClassLoader cl)
    {
        //Prefer the Equinox launcher when it is available        
        String equinoxMain = "org.eclipse.equinox.launcher.Main";
        String resourceName = equinoxMain.replace('.','/') + ".class";
        return (cl.getResource(resourceName) != null) ? equinoxMain : "org.eclipse.core.launcher.Main";        
    }
    
    private static boolean addClean()
    {
        
        try
		{
        	// For a class loaded from "jar:file:/opt/app/startup.jar!/..." the root is
        	// "file:/opt/app/", so the marker is /opt/app/.clean.
        	String rootPath = getRootPath();
			URL cleanURL = new URL(rootPath + ".clean");
            
			File cleanFile = new File (URI.create (cleanURL.getPath()).getPath());
            if (!cleanFile.exists())
            	return false;

            cleanFile.delete();
            return true;
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
        return false;
    }
   
    /**
     * Returns the URL-path prefix up to startup.jar, or null when the class was not loaded from a
     * path containing startup.jar.
     */
    private static String getRootPath()
    {
    	
		URL url = ClassLoader.getSystemResource (NitroxMain.class.getName().replace('.','/')+".class");
		String path = url.getPath();
		int startupLoc = path.lastIndexOf("startup.jar");
		
		if(startupLoc != -1)
			return path.substring(0,startupLoc);		
		return null;
    }
    
    private static void nitroxBoot()
    {
        // Boolean.getBoolean is true only when the property equals "true", so boot runs unless it
        // is set exactly that way.
        if (!Boolean.getBoolean ("m7.nitrox.disable.boot"))
        {
            boolean startupLog = Boolean.getBoolean ("m7.nitrox.startup.log");
            
            URL url = null;
            try
            {
                url = ClassLoader.getSystemResource (NitroxMain.class.getName().replace('.','/')+".class");
                String path = url.getPath();
                
    			int startupLoc = path.lastIndexOf("startup.jar");

    			if(startupLoc != -1)
    			{
    				String rootPath = path.substring(0,startupLoc);
                                      
                    url = new URL (rootPath+"nitrox-boot.jar");
                    
                    File nbjar = new File (URI.create (url.getPath()).getPath());
                    if (nbjar.isFile())
                    {                        
                        // Only the side effects of loading and constructing com.m7.startup.Main
                        // are used; the instance is discarded.
                        new URLClassLoader (new URL[] {url}).loadClass ("com.m7.startup.Main").newInstance();
                        
                        if (startupLog)
                        {
                            System.out.println ("NitroX boot: success");
                        }
                    }
                    else
                    {
                        if (startupLog)
                        {
                            System.out.println ("NitroX boot: not found");
                        }
                    }
    			}
    			else
    			{
    				System.out.println("Cannot find startup.jar");
    			}
            }
            catch (Exception e)
            {            
                // url still holds the class resource if the failure came before nitrox-boot.jar's
                // URL was built, so the report names whichever was reached.
                if (url != null)
                {
                    File f = new File (URI.create (url.getPath()).getPath());
                    String msg = " does not exist";
                    
                    if (f.isFile())
                        msg = " is a file";
                    else if (f.isDirectory())
                        msg = " is a directory";
                    
                    System.out.println (url.toString()+msg);
                }
                
                e.printStackTrace();
            }
        }
    }
}
