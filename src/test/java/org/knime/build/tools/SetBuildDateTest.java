/*
 * Exercises the build-date tool on throwaway copies of a splash SVG and a core plugin folder that
 * holds a constants source file. The first test runs the tool with an explicit date and then
 * without one. It checks the SVG text, the rendered PNG and BMP images and the BUILD_DATE line.
 * The second test removes inputs one at a time and checks which IllegalArgumentException message
 * comes back. Files are written and read through SetVersionTest's Latin-1 helpers.
 */
package org.knime.build.tools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.knime.build.tools.SetVersionTest.read;
import static org.knime.build.tools.SetVersionTest.write;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetBuildDateTest {

    /**
     * Location of the constants file relative to the core plugin folder, where the tool is
     * expected to find it.
     */
    private static final String CONSTANTS = "src/org/knime/core/node/KNIMEConstants.java";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setsBuildDateInSplashAndConstants() throws Exception {
        File product = tmp.newFolder("org.knime.product");
        File splash = new File(product, "splash.svg");
        // The real splash from the test resources is copied because the tool must render it to
        // images, which an empty file would not allow.
        Files.copy(new File("src/test/resources/splash.svg").toPath(), splash.toPath());
        File core = tmp.newFolder("org.knime.core");
        // The é after the comment marker checks that non-ASCII bytes survive the rewrite, as the
        // startsWith assertion below confirms.
        write(core, CONSTANTS, "class KNIMEConstants { // \u00e9\n    public static final String BUILD_DATE = \"May 01, 2011\";\n}\n");

        // Arguments are the splash file, the core plugin folder and an optional date in "MMMM dd,
        // yyyy" form.
        SetBuildDate.main(new String[]{splash.getPath(), core.getPath(), "March 03, 2027"});

        assertTrue(read(product, "splash.svg").contains("<tspan>(Build March 03, 2027)</tspan>"));
        // ImageIO.read returns null for data it cannot decode, so a non-null result proves a
        // readable image was written beside the SVG.
        assertNotNull(ImageIO.read(new File(product, "splash.png")));
        assertNotNull(ImageIO.read(new File(product, "splash.bmp")));
        assertTrue(read(core, CONSTANTS).contains("public static final String BUILD_DATE = \"March 03, 2027\";\n"));
        assertTrue(read(core, CONSTANTS).startsWith("class KNIMEConstants { // \u00e9\n"));

        // Without a date argument the tool should use today's date, which the test formats with
        // the same pattern to compare.
        SetBuildDate.main(new String[]{splash.getPath(), core.getPath()});
        String today = new SimpleDateFormat("MMMM dd, yyyy").format(new Date());
        assertTrue(read(core, CONSTANTS).contains("BUILD_DATE = \"" + today + "\";"));
    }

    @Test
    public void refusesMissingInputs() throws Exception {
        File splash = new File(tmp.getRoot(), "splash.svg");
        File core = tmp.newFolder("org.knime.core");
        // The order matters: the splash is missing first, then it exists but the core folder does
        // not, then an empty core folder lacks KNIMEConstants.java.
        assertRefused("Splash file", splash, core);
        splash.createNewFile();
        assertRefused("Core plugin directory", splash, new File(tmp.getRoot(), "missing"));
        assertRefused("KNIMEConstants.java not found", splash, core);
    }

    /**
     * The AssertionError is not caught by the IllegalArgumentException handler, so a call that
     * returns normally fails the test, and so does any other exception.
     */
    private static void assertRefused(final String message, final File splash, final File core) throws Exception {
        try {
            SetBuildDate.main(new String[]{splash.getPath(), core.getPath()});
            throw new AssertionError("accepted " + splash + " " + core);
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(message));
        }
    }
}
