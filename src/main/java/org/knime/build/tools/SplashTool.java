package org.knime.build.tools;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.XMLAbstractTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Helper to change the version and build date in the splash screen and the KNIMEConstants, regenerating the
 * splash images.
 * 
 */
public final class SplashTool {

    /**
     * XML parser class used by the transcoder: Xerces if available, otherwise Batik's default, or
     * <code>null</code> if neither can be loaded.
     */
    private static final String parserClassName;
    static {
        // The JDK-internal Xerces SAX parser is preferred, then Batik's configured parser. If
        // neither class loads, the transcoder gets no parser hint.
        String className = "com.sun.org.apache.xerces.internal.parsers.SAXParser"; // Xerces
        try {
            SplashTool.class.getClassLoader().loadClass(className);
        } catch (final ClassNotFoundException e) {
            className = null; // tried, but not available
        }
        if (className == null) { // if Xerces not available
            className = XMLResourceDescriptor.getXMLParserClassName(); // Batik standard
            try {
                SplashTool.class.getClassLoader().loadClass(className);
            } catch (final ClassNotFoundException e) {
                className = null;
            }
        }
        parserClassName = className;
    }

    private static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * Matches only this exact spacing with a non-empty quoted value.
     */
    private static final Pattern BUILD_DATE_PATTERN =
            Pattern.compile("public static final String BUILD_DATE = \".+\";");

    private SplashTool() {

    }

    /**
     * PNG transcoder that renders into images without an alpha channel.
     */
    private static class MyPNGTranscoder extends PNGTranscoder {
        /**
         * {@inheritDoc}
         */
        @Override
        public BufferedImage createImage(final int w, final int h) {
            // TYPE_INT_BGR has no alpha channel, so the PNG read back for BMP conversion is
            // opaque, which the JDK's BMP writer needs.
            return new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        }
    }

    /**
     * Changes the version in the given <b>splashFile</b> to the <b>newVersion</b>.
     * 
     * @param splashFile the splash screen svg file
     * @param destDir the destination directory for the changed file and images
     * @param newVersion the version to be set
     * @throws TranscoderException on error
     * @throws IOException on error
     * @throws TransformerException on error
     * @throws XPathExpressionException on error
     * @throws SAXException on error
     */
    public static void changeSplashVersion(final File splashFile, final File destDir, final String newVersion)
            throws TranscoderException, IOException, TransformerException, XPathExpressionException, SAXException {

        final Document doc = XMLHelper.parser.parse(splashFile);
        final XPath xpath = XMLHelper.xPathFactory.newXPath();

        //search for version text node
        Element versionNode = (Element)xpath.evaluate("//text[@id = 'KNIME-Version']/tspan", doc.getDocumentElement(),
                XPathConstants.NODE);

        //replace it
        Text text = (Text)versionNode.getFirstChild();
        versionNode.removeChild(text);
        // Only the first child text is replaced, and the label becomes "Version " plus the new
        // version.
        versionNode.appendChild(doc.createTextNode("Version " + newVersion));

        //save the modified XML file
        File changedFile = new File(destDir, splashFile.getName());
        Source domSource = new DOMSource(doc);
        Result streamResult = new StreamResult(changedFile);
        XMLHelper.serializer.transform(domSource, streamResult);

        //convert to images
        convertSvg(changedFile, destDir);
    }

    /**
     * Changes the date in the splash screen.
     * 
     * @param splashFile the splash screen svg file
     * @param destDir the destination directory for the changed file and images
     * @param date the date to be set
     * @throws TransformerException on error
     * @throws IOException on error
     * @throws TranscoderException on error
     * @throws XPathExpressionException on error
     * @throws SAXException on error
     */
    public static void changeSplashDate(final File splashFile, final File destDir, final String date)
            throws TransformerException, IOException, TranscoderException, XPathExpressionException, SAXException {

        final Document doc = XMLHelper.parser.parse(splashFile);
        final XPath xpath = XMLHelper.xPathFactory.newXPath();

        //search for builddate text node
        Element builddateNode =
                (Element)xpath.evaluate("//text[@id = 'KNIME-Builddate']/tspan", doc.getDocumentElement(),
                        XPathConstants.NODE);

        //replace it
        Text text = (Text)builddateNode.getFirstChild();
        builddateNode.removeChild(text);
        builddateNode.appendChild(doc.createTextNode(date));

        //save the modified XML file
        File changedFile = new File(destDir, splashFile.getName());
        Source domSource = new DOMSource(doc);
        Result streamResult = new StreamResult(changedFile);
        XMLHelper.serializer.transform(domSource, streamResult);

        //convert to images
        convertSvg(changedFile, destDir);
    }

    private static void convertSvg(final File splashFile, final File destDir)
            throws IOException, TranscoderException {
        //create transcoder
        PNGTranscoder svg2png = new MyPNGTranscoder();
        if (parserClassName != null) {
            svg2png.addTranscodingHint(XMLAbstractTranscoder.KEY_XML_PARSER_CLASSNAME, parserClassName);
        }

        //converted PNG file
        TranscoderInput in = new TranscoderInput(splashFile.toURI().toString());
        // The PNG and BMP take the SVG's name, with every ".svg" in it replaced.
        File splashPNG = new File(destDir, splashFile.getName().replace(".svg", ".png"));
        FileOutputStream os = new FileOutputStream(splashPNG);
        try {
            TranscoderOutput out = new TranscoderOutput(os);
            svg2png.transcode(in, out);
        } finally {
            // The stream is closed before the PNG is read back below, so its bytes are complete on
            // disk.
            os.close();
        }

        //write BMP file
        File splashBMP = new File(destDir, splashFile.getName().replace(".svg", ".bmp"));
        ImageIO.write(ImageIO.read(splashPNG), "bmp", splashBMP);
    }

    /**
     * Changes the build date in the KNIMEConstants source file.
     * 
     * @param knimeConstants KNIMEConstants file
     * @param date the date to be set
     * @throws IOException on error
     */
    public static void changeConstantsDate(final File knimeConstants, final String date) throws IOException {

        // ISO-8859-1 maps each byte to one char and back, so bytes are kept whatever the encoding.
        BufferedReader in = new BufferedReader(new FileReader(knimeConstants, StandardCharsets.ISO_8859_1));
        // The file length in bytes serves only as an initial capacity hint.
        StringBuilder buf = new StringBuilder((int)knimeConstants.length());

        String line;
        while ((line = in.readLine()) != null) {
            Matcher m = BUILD_DATE_PATTERN.matcher(line);
            if (m.find()) {
                // The date goes into a regex replacement string, so '$' or '\' in it are treated
                // as group references or escapes. Only the first match per line is replaced.
                line = m.replaceFirst("public static final String BUILD_DATE = \"" + date + "\";");
            }

            // Lines are rejoined with the platform separator, so a trailing separator is always
            // written.
            buf.append(line).append(LINE_SEP);
        }
        in.close();

        final FileWriter out = new FileWriter(knimeConstants, StandardCharsets.ISO_8859_1);
        out.write(buf.toString());
        out.close();
    }
}
