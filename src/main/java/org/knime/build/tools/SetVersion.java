/*
 * Rewrites version numbers across a source tree to a new major.minor.revision value given on the
 * command line. main validates the arguments and hands the root to recSearch, which descends until
 * it reaches directories whose names match the plug-in pattern. For each such directory it calls a
 * change method for every known file present there: bundle manifest, feature.xml, .product files,
 * plugin.properties, about.ini, p2.inf and pom.xml. Each change method reads its file, rewrites it
 * whole and prints what it touches. The core plug-in also gets a log4j configuration copied for
 * the new version, and the product plug-in gets its splash screen updated through SplashTool.
 */
package org.knime.build.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.batik.transcoder.TranscoderException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.ManifestElement;
import org.eclipse.pde.internal.core.converter.PluginConverter;
import org.eclipse.pde.internal.core.feature.AbstractFeatureModel;
import org.eclipse.pde.internal.core.feature.WorkspaceFeatureModel;
import org.eclipse.pde.internal.core.ifeature.IFeature;
import org.eclipse.pde.internal.core.ifeature.IFeatureURL;
import org.eclipse.pde.internal.core.ifeature.IFeatureURLElement;
import org.eclipse.pde.internal.core.iproduct.IAboutInfo;
import org.eclipse.pde.internal.core.product.ProductModel;
import org.osgi.framework.BundleException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A command-line program to change the version in feature and manifest files.
 * 
 */
public final class SetVersion {

    /**
     * Manifest header whose value is rewritten; every other header is only re-wrapped by
     * splitOnComma.
     */
    private static final String BUNDLE_VERSION = "Bundle-Version";

    /**
     * Matches an update-site path with a major.minor number, e.g. "/update/3.7"; with newVersion
     * 4.1.0 both changeP2Inf and changeFeature turn it into "/update/4.1".
     */
    private static final Pattern UPDATE_URL_PATTERN = Pattern.compile("/update/\\d+\\.\\d+");

    private SetVersion() {

    }

    private static void usage() {
        System.out.print("Usage: " + SetVersion.class.getCanonicalName());
        System.out.println(" sourceDirectory newVersion [pluginPattern]");
    }

    /**
     * Changes the version of plug-ins in the given <b>sourceDirectory</b> to the <b>newVersion</b>.
     * 
     * @param args command line parameters. Use {@link #usage()} for parameter description.
     * @throws Exception on error
     */
    public static void main(final String[] args) throws Exception {

        // Fewer than two arguments prints usage and ends the process with status 1 before any
        // argument is read.
        if (args.length < 2) {
            usage();
            System.exit(1);
        }

        final File sourceDir = new File(args[0]);
        if (!sourceDir.isDirectory()) {
            throw new IllegalArgumentException("Directory '" + sourceDir + "' does not exist");
        }

        final String newVersion = args[1];
        // The whole argument must be three dot-separated digit groups such as 4.1.0; later code
        // splits it on dots and indexes parts 0 to 2, and because it holds only digits and dots it
        // can go straight into regex replacement strings.
        if (!newVersion.matches("^\\d+\\.\\d+\\.\\d+$")) {
            System.err.println("Illegal version format, major.minor.rev expected");
            System.exit(1);
        }

        final Pattern pattern;
        if (args.length > 2) {
            pattern = Pattern.compile(args[2]);
        } else {
            // The default needs ".knime." inside the whole directory name, so "org.knime.core"
            // matches but "org.knime" does not.
            pattern = Pattern.compile(".*\\.knime\\..*");
        }

        recSearch(sourceDir, newVersion, pattern);
    }

    private static void recSearch(final File sourceDir, final String newVersion, final Pattern pattern)
            throws IOException, SVNException, CoreException, BundleException, XPathExpressionException,
            TranscoderException, TransformerException, SAXException {

        // Only visible subdirectories are considered; plain files at this level are ignored.
        for (File dir : sourceDir.listFiles()) {
            if (dir.isDirectory() && !dir.isHidden()) {
                // A matching directory is treated as one project and is not searched further; each
                // file below is optional and handled only if present.
                if (pattern.matcher(dir.getName()).matches()) {
                    //plug-in dir
                    File manifestFile =
                            new File(dir, "META-INF" + File.separator + "MANIFEST.MF");
                    if (manifestFile.exists()) {
                        changeBundleManifest(manifestFile, newVersion);
                    }

                    File featureFile = new File(dir, "feature.xml");
                    if (featureFile.exists()) {
                        changeFeature(featureFile, newVersion);
                    }

                    // Every regular file ending in .product directly inside the project is
                    // updated, not those in subfolders.
                    for (File productFile : dir.listFiles()) {
                        if (productFile.isFile() && productFile.getName().endsWith(".product")) {
                            changeProduct(productFile, newVersion);
                        }
                    }

                    File propertiesFile = new File(dir, "plugin.properties");
                    if (propertiesFile.exists()) {
                        changePluginAbout(propertiesFile, newVersion);
                    }

                    File aboutFile = new File(dir, "about.ini");
                    if (aboutFile.exists()) {
                        changeAboutIni(aboutFile, newVersion);
                    }

                    File p2Inf = new File(dir, "p2.inf");
                    if (p2Inf.exists()) {
                        changeP2Inf(p2Inf, newVersion);
                    }

                    File pom = new File(dir, "pom.xml");
                    if (pom.exists()) {
                        changePom(pom, newVersion);
                    }

                    // Only the core plug-in keeps per-version log4j files; when none exists for
                    // the new version, an existing one chosen by getPreviousLog4jFile is copied
                    // under the new name.
                    if ("org.knime.core".equals(dir.getName())) {
                        File configDir = new File(dir, "src" + File.separator + "log4j");
                        File current = new File(configDir, "log4j-" + newVersion + ".xml");
                        // An existing file for the new version is left as it is, so a rerun copies
                        // nothing.
                        if (!current.exists()) {
                            File previous = getPreviousLog4jFile(configDir, newVersion);
                            if (previous == null) {
                                System.err.println("No previous log4j.xml found in " + configDir);
                            } else {
                                System.out.println("Copying previous log4j.xml " + previous.getName() + " to "
                                        + current.getName());
                                XMLHelper.copy(previous, current);

                                SVNClientManager svnManager = SVNClientManager.newInstance();
                                // Schedules the new file for addition to the Subversion working
                                // copy; SVNDepth.EMPTY limits the add to this single file.
                                svnManager.getWCClient().doAdd(current, false, false, false, SVNDepth.EMPTY, false, false);
                            }
                        }
                    }

                    // Unlike the other files, splash.svg is not checked for existence before
                    // SplashTool parses it and writes the PNG and BMP renderings beside it.
                    if ("org.knime.product".equals(dir.getName())) {
                        File splashFile = new File(dir, "splash.svg");
                        System.out.println("Changing version in " + splashFile.getAbsolutePath());
                        SplashTool.changeSplashVersion(splashFile, splashFile.getParentFile(), newVersion);
                    }

                } else {
                    //go deeper into directories not matching the pattern
                    recSearch(dir, newVersion, pattern);
                }
            }
        }
    }

    /**
     * Only the instructions.configure property is changed, and the file is written back only when
     * it holds an update-site path; storing through Properties regenerates the whole file, so
     * comments from the original are not kept.
     */
    private static void changeP2Inf(final File p2Inf, final String newVersion) throws IOException {
        final Properties props = new Properties();
        // Read and stored like a properties file: ISO-8859-1, with other characters escaped.
        Reader in = new BufferedReader(new FileReader(p2Inf, StandardCharsets.ISO_8859_1));
        props.load(in);
        in.close();

        String configInst = props.getProperty("instructions.configure");
        if (configInst != null) {
            Matcher m = UPDATE_URL_PATTERN.matcher(configInst);
            if (m.find()) {
                // Example: newVersion 4.1.0 gives newParts {"4","1","0"}, so every "/update/3.7"
                // in the instruction becomes "/update/4.1".
                final String[] newParts = newVersion.split("\\.");
                configInst = m.replaceAll("/update/" + newParts[0] + "." + newParts[1]);

                props.setProperty("instructions.configure", configInst);
                System.out.println("Changing Update Site URLs in " + p2Inf);
                OutputStream out = new FileOutputStream(p2Inf);
                props.store(out, null);
                out.close();
            }
        }
    }

    private static void changeAboutIni(final File aboutFile, final String newVersion) throws IOException {
        System.out.println("Changing " + aboutFile.getAbsolutePath());

        StringBuilder buf = new StringBuilder();
        // ISO-8859-1 maps each byte to one char and back, so bytes are kept whatever the encoding.
        BufferedReader in = new BufferedReader(new FileReader(aboutFile, StandardCharsets.ISO_8859_1));
        String line;
        while ((line = in.readLine()) != null) {
            // Every match on the line is replaced, and the whitespace after the colon collapses to
            // one space, e.g. "Version:   3.7.2" becomes "Version: 4.1.0".
            line = line.replaceAll("Version:\\s+\\d+\\.\\d+\\.\\d+", "Version: " + newVersion);
            // Lines are rejoined with XMLHelper.LINE_SEP, so the original line endings are not
            // kept, a last line without a line break gains one, and the file is rewritten even
            // when nothing matched.
            buf.append(line).append(XMLHelper.LINE_SEP);
        }
        in.close();

        FileWriter out = new FileWriter(aboutFile, StandardCharsets.ISO_8859_1);
        out.write(buf.toString());
        out.close();
    }

    private static void changePluginAbout(final File propertiesFile, final String newVersion) throws IOException,
            CoreException {
        System.out.println("Changing " + propertiesFile.getAbsolutePath());

        StringBuilder buf = new StringBuilder();
        BufferedReader in = new BufferedReader(new FileReader(propertiesFile, StandardCharsets.ISO_8859_1));
        String line;
        while ((line = in.readLine()) != null) {
            // Example: "Welcome to KNIME 3.7.2" becomes "Welcome to KNIME 4.1.0"; the rest of the
            // file is copied line by line as in changeAboutIni.
            line = line.replaceAll("Welcome to KNIME\\s+\\d+\\.\\d+\\.\\d+", "Welcome to KNIME " + newVersion);
            buf.append(line).append(XMLHelper.LINE_SEP);
        }
        in.close();

        FileWriter out = new FileWriter(propertiesFile, StandardCharsets.ISO_8859_1);
        out.write(buf.toString());
        out.close();
    }

    private static void changeProduct(final File productFile, final String newVersion) throws IOException,
            CoreException {
        System.out.println("Changing product " + productFile.getAbsolutePath());

        ProductModel productModel = new ProductModel();
        FileInputStream in = new FileInputStream(productFile);
        productModel.load(in, true);
        in.close();

        //change product version
        String version = productModel.getProduct().getVersion();
        // Version rule shared with changeFeature and changeBundleManifest: fewer than three
        // segments is rejected before anything is written, three are replaced outright, and more
        // keep only the fourth as qualifier, e.g. "3.7.2.x" with 4.1.0 becomes "4.1.0.x", while
        // any fifth segment is dropped.
        String[] parts = version.split("\\.");
        if (parts.length < 3) {
            throw new IllegalArgumentException("Unexpected product version: " + version);
        } else if (parts.length == 3) {
            version = newVersion;
        } else {
            //keep build number
            version = newVersion + "." + parts[3];
        }

        productModel.getProduct().setVersion(version);

        //change about message (Version)
        IAboutInfo aboutInfo = productModel.getProduct().getAboutInfo();
        if (aboutInfo != null) {
            final String text = aboutInfo.getText();
            if (text != null) {
                // Only the first "KNIME vX.Y.Z" in the about text changes; text without it is set
                // back unchanged.
                String newText = text.replaceFirst("KNIME v\\d+\\.\\d+\\.\\d+", "KNIME v" + newVersion);
                aboutInfo.setText(newText);
            } else {
                System.err.println("No about message found in " + productFile);
            }
        } else {
            System.err.println("No about message found in " + productFile);
        }

        // write product model
        PrintWriter out = new PrintWriter(productFile, StandardCharsets.UTF_8);
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        productModel.getProduct().write("", out);

        out.close();
    }

    private static void changeFeature(final File featureFile, final String newVersion) throws IOException,
            CoreException {
        System.out.println("Changing feature " + featureFile.getAbsolutePath());

        // The feature is loaded through the PDE workspace model so its version and update URL can
        // be edited and written back as XML.
        AbstractFeatureModel featureModel = new WorkspaceFeatureModel();
        FileInputStream in = new FileInputStream(featureFile);
        featureModel.load(in, true);
        in.close();

        IFeature feature = featureModel.getFeature();
        String version = feature.getVersion();
        String[] parts = version.split("\\.");
        if (parts.length < 3) {
            throw new IllegalArgumentException("Unexpected feature version: " + version);
        } else if (parts.length == 3) {
            version = newVersion;
        } else {
            //keep build number
            version = newVersion + "." + parts[3];
        }

        feature.setVersion(version);

        //change update site URL
        IFeatureURL url = feature.getURL();
        // The update-site path is optional: a feature without a url or update element only gets
        // its version changed.
        if (url != null) {
            IFeatureURLElement updateUrl = url.getUpdate();
            if (updateUrl != null) {
                String s = updateUrl.getURL().toExternalForm();

                Matcher m = UPDATE_URL_PATTERN.matcher(s);
                if (m.find()) {
                    final String[] newParts = newVersion.split("\\.");
                    // Only the first match changes, unlike changeP2Inf which replaces every match.
                    s = m.replaceFirst("/update/" + newParts[0] + "." + newParts[1]);
                    updateUrl.setURL(new URL(s));
                    System.out.println("\tchanging Update Site URL to " + updateUrl.getURL());
                }
            }
        }

        // write feature model
        PrintWriter out = new PrintWriter(featureFile, StandardCharsets.UTF_8);
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        feature.write("", out);

        out.close();
    }

    private static void changeBundleManifest(final File manifestFile, final String newVersion) throws IOException,
            BundleException {
        System.out.println("Changing MANIFEST " + manifestFile.getAbsolutePath());

        InputStream in = new FileInputStream(manifestFile);
        // The raw cast lets entries of the parsed header map be replaced in place with new String
        // values.
        @SuppressWarnings({"unchecked", "rawtypes"})
        Map<Object, Object> attrs = (Map)ManifestElement.parseBundleManifest(in, null);
        in.close();

        for (Map.Entry<Object, Object> entry : attrs.entrySet()) {
            if (entry.getKey().equals(BUNDLE_VERSION)) {
                String version = entry.getValue().toString();
                String[] parts = version.split("\\.");
                if (parts.length < 3) {
                    throw new IllegalArgumentException("Unexpected bundle version: " + version);
                } else if (parts.length == 3) {
                    version = newVersion;
                } else {
                    //keep build number
                    version = newVersion + "." + parts[3];
                }
                entry.setValue(version);
            } else {
                //split long manifest elements
                entry.setValue(splitOnComma(entry.getKey().toString(), entry.getValue().toString()));
            }
        }

        // The whole manifest is regenerated from the map by PluginConverter and written as UTF-8.
        FileWriter writer = new FileWriter(manifestFile, StandardCharsets.UTF_8);
        new PluginConverter(null).writeManifest(attrs, writer);
        writer.close();
    }

    private static void changePom(final File pomFile, final String newVersion) throws IOException,
            TransformerException, XPathExpressionException, SAXException {

        // From 4.1.0 the pom gets version "4.1" and qualifier ".0", the leading dot included.
        String[] parts = newVersion.split("\\.");
        String version = parts[0] + "." + parts[1];
        String qualifier = "." + parts[2];

        Document doc = XMLHelper.parser.parse(pomFile);
        XPath xpath = XMLHelper.xPathFactory.newXPath();

        //search for knime es version
        Element versionNode =
                (Element)xpath.evaluate("/project/properties/knime.es.version",
                        doc.getDocumentElement(), XPathConstants.NODE);
        // A pom without knime.es.version is left untouched; when present, knime.es.qualifier is
        // expected beside it, and each element's first child is swapped for a new text node.
        if (versionNode != null) {
            //replace it
            System.out.println("Changing pom.xml " + pomFile.getAbsolutePath());
            versionNode.removeChild(versionNode.getFirstChild());
            versionNode.appendChild(doc.createTextNode(version));

            Element qualifierNode =
                    (Element)xpath.evaluate("/project/properties/knime.es.qualifier",
                            doc.getDocumentElement(), XPathConstants.NODE);

            qualifierNode.removeChild(qualifierNode.getFirstChild());
            qualifierNode.appendChild(doc.createTextNode(qualifier));

            //save it
            Source domSource = new DOMSource(doc);
            Result streamResult = new StreamResult(pomFile);
            // The serializer rewrites the whole document, so the pom's layout follows its output
            // settings.
            XMLHelper.serializer.transform(domSource, streamResult);
        }

    }

    /**
     * If the line is longer than 78 chars, splits it on commas.
     * 
     * @param key the key name
     * @param value the line value
     * @return the returned String could be multi-line.
     */
    private static String splitOnComma(final String key, final String value) {

        // The length is counted over the header as written, key plus ": " plus value; a value that
        // already contains a newline is returned as is.
        if (value.indexOf('\n') >= 0 || (key + ": " + value).length() <= 78) {
            //return already multi-line values or small values as they are
            return value;
        }

        String[] values = ManifestElement.getArrayFromList(value);
        if (values == null || values.length == 0) {
            return value;
        }

        // Capacity is the original length plus three characters for each separator added; it is
        // only an initial size.
        StringBuffer sb = new StringBuffer(value.length() + (values.length - 1) * ",\n ".length());
        for (int i = 0; i < values.length - 1; i++) {
            // Each continuation line starts with a space, which the manifest format reads as part
            // of the previous header, e.g. "a,b,c" becomes a,\n b,\n c.
            sb.append(values[i]).append(",\n ");
        }
        sb.append(values[values.length - 1]);

        return sb.toString();

    }

    /**
     * Finds an existing log4j file to copy from by scanning version numbers from newVersion's
     * major down to 1, returning null when none is found.
     */
    private static File getPreviousLog4jFile(final File configDir, final String newVersion) {
        File prev = null;

        String[] parts = newVersion.split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = Integer.parseInt(parts[1]);
        int revision = Integer.parseInt(parts[2]);

        //search and return the most recent log4j file
        outer: for (int maj = major; maj >= 1 && prev == null; maj--) {
            // Within a major, minors are tried from 0 upward and, within each minor, revisions
            // from 0 upward; each existing file reached overwrites prev, so the last one in that
            // order wins.
            for (int min = 0; ; min++) {
                for (int rev = 0; ; rev++) {
                    // The new version itself is skipped, as it is the file being created.
                    if (maj == major && min == minor && rev == revision) {
                        continue;
                    }
                    File f = new File(configDir + File.separator + "log4j-" + maj + "." + min + "." + rev + ".xml");
                    if (!f.exists()) {
                        // A missing .0 revision ends the whole major and moves to the next lower
                        // one, which runs only if nothing was found yet; any other missing
                        // revision moves on to the next minor.
                        if (rev == 0) {
                            continue outer;
                        } else {
                            break;
                        }
                    }
                    // Example: for 4.1.0 with only 4.0.0 and 4.0.1 present, prev becomes 4.0.1;
                    // 4.1.1 is missing so the scan moves to minor 2, 4.2.0 is missing, and the
                    // outer loop stops because prev is set.
                    prev = f;
                }
            }
        }

        // Files only reachable across a gap in the numbering, such as 3.1.0 when 3.0.0 is absent,
        // are never found.
        return prev;
    }
}
