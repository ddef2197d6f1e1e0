package org.knime.build.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.batik.transcoder.TranscoderException;
import org.tmatesoft.svn.core.SVNException;
import org.xml.sax.SAXException;

public final class UpdateCopyrightYear {
	private UpdateCopyrightYear() {
		// not to be instantiated
	}

	private static final Pattern COPYRIGHT = Pattern.compile("(Copyright,? (?:\\(C\\) )?20\\d{2,2} - )(20\\d{2,2})");
	/**
	 * The extension check is case-sensitive, so "lib.JAR" is still processed.
	 */
	private static final Pattern EXCLUDE_FILES = Pattern.compile(".+\\.(?:jar|zip|png|gif|bmp|dll)$");

	private static void usage() {
		System.out.print("Usage: " + UpdateCopyrightYear.class.getCanonicalName());
		System.out.println(" sourceDirectory year [pluginPattern]");
	}

	/**
	 * Updates the end year of copyright notices in all matching plugin directories.
	 *
	 * @param args source directory, new year and an optional plugin directory pattern
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			usage();
			System.exit(1);
		}
		File sourceDir = new File(args[0]);
		if (!sourceDir.isDirectory()) {
			throw new IllegalArgumentException("Directory '" + sourceDir + "' does not exist");
		}

		String year = args[1];

		Pattern pattern;
		// The optional third argument must match a whole directory name; the default ".*" matches
		// every visible subdirectory of the source directory.
		if (args.length > 2) {
			pattern = Pattern.compile(args[2]);
		} else {
			pattern = Pattern.compile(".*");
		}

		recSearch(sourceDir, year, pattern);
	}

	private static void recSearch(File sourceDir, final String year, final Pattern pattern) throws IOException, TransformerException, SAXException, XPathExpressionException, SVNException,
			TranscoderException {
		// Only directories are handled here, so plain files on the way down are never touched, and
		// a matching directory is not searched for nested matches.
		for (File dir : sourceDir.listFiles()) {
			if (dir.isDirectory() && !dir.isHidden()) {
				if (pattern.matcher(dir.getName()).matches()) {
					updateFiles(dir, year);
				} else {
					recSearch(dir, year, pattern);
				}
			}
		}
	}

	private static void updateFiles(File sourceDir, final String year) throws IOException, TransformerException, SAXException, XPathExpressionException, SVNException, TranscoderException {
		for (File f : sourceDir.listFiles()) {
			if (f.isDirectory() && !f.isHidden() && !".svn".equals(f.getName())) {
				updateFiles(f, year);
			} else if (f.isFile() && !EXCLUDE_FILES.matcher(f.getName()).matches()) {
				updateCopyrightYear(f, year);
			}
		}
	}

	private static void updateCopyrightYear(File file, final String year) throws IOException {
		StringBuilder buf = new StringBuilder();
		// ISO-8859-1 maps each byte to one char and back, so bytes are kept whatever the encoding.
		BufferedReader in = new BufferedReader(new FileReader(file, StandardCharsets.ISO_8859_1));
		boolean match = false;
		String line;
		while ((line = in.readLine()) != null) {
			Matcher m = COPYRIGHT.matcher(line);
			// A line is rewritten only if its first notice has a different end year; replaceAll
			// then updates every notice on that line.
			if (m.find() && !year.equals(m.group(2))) {
				match = true;
				buf.append(m.replaceAll("$1" + year));
			} else {
				buf.append(line);
			}
			// Lines are rejoined with the platform separator, so a rewritten file gets platform
			// line endings and a final separator.
			buf.append(XMLHelper.LINE_SEP);
		}
		in.close();
		if (match) {
			System.out.println("Changing copyright year in " + file);
			FileWriter out = new FileWriter(file, StandardCharsets.ISO_8859_1);
			out.write(buf.toString());
			out.close();
		}
	}
}
