/*
 * Command-line tool that writes one build date into a splash screen SVG and into a core plug-in's
 * KNIMEConstants.java. main checks that the splash file, the core plug-in directory and its
 * KNIMEConstants.java exist, then takes the date from the optional third argument or from today.
 * SplashTool receives the date twice: wrapped as "(Build <date>)" for the splash, bare for the
 * constant.
 */
package org.knime.build.tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A command-line program to change the date in the splash screen and the KNIMEConstants.
 * 
 */
public final class SetBuildDate {

    private SetBuildDate() {}

    private static void usage() {
        System.out.print("Usage: " + SetBuildDate.class.getCanonicalName());
        System.out.println(" splashFile corePluginDir [date]");

        System.out.println("If no date is given the current date is used.");
    }

    /**
     * Changes the splash and the KNIMEConstants' date.
     * 
     * @param args command line parameters (see {@link #usage()}).
     * @throws Exception on error
     */
    public static void main(final String[] args) throws Exception {
        // Without both paths, usage is printed and the process exits with status 1.
        if (args.length < 2) {
            usage();
            System.exit(1);
        }

        File splashFile = new File(args[0]);
        if (!splashFile.isFile()) {
            throw new IllegalArgumentException("Splash file '" + splashFile + "' does not exist");
        }

        File corePluginDir = new File(args[1]);
        if (!corePluginDir.isDirectory()) {
            throw new IllegalArgumentException("Core plugin directory '" + corePluginDir + "' does not exist");
        }
        File knimeConstants = new File(corePluginDir, "src/org/knime/core/node/KNIMEConstants.java");
        if (!knimeConstants.isFile()) {
            throw new IllegalArgumentException("KNIMEConstants.java not found in core plugin");
        }

        final String date;
        if (args.length > 2) {
            date = args[2];
        } else {
            // Full month name, two-digit day and four-digit year, in the JVM's default locale.
            date = new SimpleDateFormat("MMMM dd, yyyy").format(new Date());
        }

        System.out.println("Setting build date in " + splashFile.getAbsolutePath());
        // The destination is the splash file's own directory, so the SVG is overwritten in place
        // and its PNG and BMP renderings land beside it.
        SplashTool.changeSplashDate(splashFile, splashFile.getParentFile(), "(Build " + date + ")");

        System.out.println("Setting build date in " + knimeConstants.getAbsolutePath());
        SplashTool.changeConstantsDate(knimeConstants, date);

    }

}
