/*
 * Provides shared XML and file helpers: a static initializer builds one parser without
 * external-entity expansion, one UTF-8 indenting serializer and an XPath factory. Any setup
 * failure makes loading the class fail. It also supplies the platform line separator and a
 * byte-for-byte file copy.
 */
package org.knime.build.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathFactory;

public final class XMLHelper {
	static final DocumentBuilder parser;
	static final Transformer serializer;
	static final XPathFactory xPathFactory;

	static {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			parser = dbf.newDocumentBuilder();
			TransformerFactory tf = TransformerFactory.newInstance();
			serializer = tf.newTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			xPathFactory = XPathFactory.newInstance();
		} catch (Exception ex) {
			// Checked exceptions are wrapped because a static initializer cannot throw them.
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		}
	}

	private XMLHelper() { // not to be instantiated
	}

	/**
	 * UpdateCopyrightYear uses this to join the lines it rewrites.
	 */
	static final String LINE_SEP = System.getProperty("line.separator");

	public static void copy(File file, File destination) throws IOException {
		byte[] cache = new byte[8192];
		int read;

		OutputStream copyOutStream = new FileOutputStream(destination);
		InputStream copyInStream = new FileInputStream(file);
		// read returns -1 at end of input, which ends the loop; each pass writes only the bytes
		// actually read.
		while ((read = copyInStream.read(cache, 0, cache.length)) > 0) {
			copyOutStream.write(cache, 0, read);
		}
		copyOutStream.close();
		copyInStream.close();
	}
}
