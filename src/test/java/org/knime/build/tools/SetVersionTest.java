/*
 * Builds a small tree of KNIME plugin, feature and product files and imports it into a local
 * Subversion repository with SVNKit. It then checks out a working copy, runs the version tool on
 * it, and checks each file's rewritten version strings. The static write and read helpers, which
 * the other tests in this package also use, move text as ISO-8859-1. In that charset each char
 * maps to one byte, so é round-trips. A second test checks the tool's IllegalArgumentException for
 * a two-part feature version and for a missing directory.
 */
package org.knime.build.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;

public class SetVersionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent folders are created so callers can pass nested relative paths; an existing file is
     * truncated and overwritten.
     */
    static void write(final File root, final String path, final String content) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content, StandardCharsets.ISO_8859_1);
    }

    /**
     * Uses the same charset as write, so text written there comes back unchanged.
     */
    static String read(final File root, final String path) throws IOException {
        return Files.readString(new File(root, path).toPath(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void setsVersionInAllPluginFiles() throws Exception {
        File src = tmp.newFolder("src");
        // Manifest-Version is listed second and Require-Bundle sits on one line; the assertions
        // below expect Manifest-Version moved first and each bundle on its own continuation line
        // starting with a space.
        write(src, "org.knime.core/META-INF/MANIFEST.MF", "Bundle-Name: KNIME Core\nManifest-Version: 1.0\n"
                + "Bundle-Version: 2.5.3.qualifier\nRequire-Bundle: org.eclipse.core.runtime,org.eclipse.ui,"
                + "org.apache.xmlbeans;bundle-version=\"2.4.0\",org.knime.base\n");
        write(src, "org.knime.core/plugin.properties", "about=Welcome to KNIME 2.5.3 \u00e9\n");
        write(src, "org.knime.core/about.ini", "Version: 2.5.3 \u00e9\n");
        // The pom splits 2.5.3 into "2.5" and ".3"; setting 2.6.1 should give "2.6" and ".1".
        write(src, "org.knime.core/pom.xml", "<project><properties><knime.es.version>2.5</knime.es.version>"
                + "<knime.es.qualifier>.3</knime.es.qualifier></properties></project>");
        // Of the two log4j files, the content of 2.1.0 is expected in a new log4j-2.6.1.xml that
        // is scheduled for addition in the working copy.
        write(src, "org.knime.core/src/log4j/log4j-2.0.0.xml", "<two-zero/>");
        write(src, "org.knime.core/src/log4j/log4j-2.1.0.xml", "<two-one/>");
        // The update URL carries only major.minor, so 2.6.1 should turn the trailing 2.5 into 2.6.
        write(src, "org.knime.features.base/feature.xml", "<feature id=\"f\" version=\"2.5.3\"><url>"
                + "<update url=\"http://host/update/2.5\"/></url></feature>");
        // Both repository entries in the property must be updated, not just the first.
        write(src, "org.knime.features.base/p2.inf", "instructions.configure=addRepository(type:0,location:"
                + "http${#58}//host/update/2.5);addRepository(type:1,location:http${#58}//host/update/2.5);\n");
        write(src, "org.knime.product/knime.product", "<product id=\"p\" version=\"2.5.3.qualifier\">"
                + "<aboutInfo><text>KNIME v2.5.3 analytics</text></aboutInfo></product>");
        Files.copy(new File("src/test/resources/splash.svg").toPath(), new File(src, "org.knime.product/splash.svg")
                .toPath());

        // Registers SVNKit's support for file-based repository URLs so the local repository below
        // can be opened.
        FSRepositoryFactory.setup();
        SVNURL repo = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
        SVNClientManager svn = SVNClientManager.newInstance();
        // Import does not put src under version control, so a checkout is needed to give the tool
        // a real working copy in which it can add files.
        svn.getCommitClient().doImport(src, repo, "import", null, false, false, SVNDepth.INFINITY);
        File wc = new File(tmp.getRoot(), "wc");
        svn.getUpdateClient().doCheckout(repo, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);

        SetVersion.main(new String[]{wc.getPath(), "2.6.1"});

        String manifest = read(wc, "org.knime.core/META-INF/MANIFEST.MF");
        assertTrue(manifest, manifest.startsWith("Manifest-Version: 1.0\n"));
        assertTrue(manifest, manifest.contains("Bundle-Version: 2.6.1.qualifier\n"));
        assertTrue(manifest, manifest.contains("Bundle-Name: KNIME Core\n"));
        assertTrue(manifest, manifest.contains("Require-Bundle: org.eclipse.core.runtime,\n org.eclipse.ui,\n"
                + " org.apache.xmlbeans;bundle-version=\"2.4.0\",\n org.knime.base\n"));
        assertTrue(read(wc, "org.knime.core/plugin.properties").startsWith("about=Welcome to KNIME 2.6.1 \u00e9"));
        assertTrue(read(wc, "org.knime.core/about.ini").startsWith("Version: 2.6.1 \u00e9"));
        String pom = read(wc, "org.knime.core/pom.xml");
        assertTrue(pom, pom.contains("<knime.es.version>2.6</knime.es.version>"));
        assertTrue(pom, pom.contains("<knime.es.qualifier>.1</knime.es.qualifier>"));

        File log4j = new File(wc, "org.knime.core/src/log4j/log4j-2.6.1.xml");
        assertEquals("<two-one/>", Files.readString(log4j.toPath()));
        // With remote false, doStatus reads only the local working copy; STATUS_ADDED means
        // scheduled for addition, not committed.
        assertEquals(SVNStatusType.STATUS_ADDED, svn.getStatusClient().doStatus(log4j, false).getNodeStatus());

        String feature = read(wc, "org.knime.features.base/feature.xml");
        assertTrue(feature, feature.contains("version=\"2.6.1\""));
        assertTrue(feature, feature.contains("url=\"http://host/update/2.6\""));
        // Parsing as Properties compares the value after escapes and line continuations are
        // resolved, so the check does not depend on how the tool lays out the line.
        Properties p2 = new Properties();
        try (Reader in = new FileReader(new File(wc, "org.knime.features.base/p2.inf"))) {
            p2.load(in);
        }
        assertEquals("addRepository(type:0,location:http${#58}//host/update/2.6);addRepository(type:1,location:"
                + "http${#58}//host/update/2.6);", p2.getProperty("instructions.configure"));

        String product = read(wc, "org.knime.product/knime.product");
        assertTrue(product, product.contains("version=\"2.6.1.qualifier\""));
        assertTrue(product, product.contains("KNIME v2.6.1 analytics"));
        // The splash must show the new version, and the PNG and BMP renderings must be regenerated
        // and readable.
        assertTrue(read(wc, "org.knime.product/splash.svg").contains("Version 2.6.1"));
        assertNotNull(ImageIO.read(new File(wc, "org.knime.product/splash.png")));
        assertNotNull(ImageIO.read(new File(wc, "org.knime.product/splash.bmp")));
    }

    @Test
    public void refusesBadInput() throws Exception {
        File src = tmp.newFolder("src");
        write(src, "org.knime.features.base/feature.xml", "<feature id=\"f\" version=\"2.5\"/>");
        try {
            SetVersion.main(new String[]{src.getPath(), "2.6.1"});
            // Thrown inside the try but not caught by the IllegalArgumentException handler, so
            // reaching it fails the test.
            throw new AssertionError("a two-part feature version was accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("Unexpected feature version: 2.5", expected.getMessage());
        }
        try {
            SetVersion.main(new String[]{new File(src, "missing").getPath(), "2.6.1"});
            throw new AssertionError("a missing directory was accepted");
        } catch (IllegalArgumentException expected) {
            // Only the end of the message is fixed.
            assertTrue(expected.getMessage().endsWith("does not exist"));
        }
    }
}
