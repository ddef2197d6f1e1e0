package org.knime.build.tools;

import static org.junit.Assert.assertEquals;
import static org.knime.build.tools.SetVersionTest.read;
import static org.knime.build.tools.SetVersionTest.write;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateCopyrightYearTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void updatesEndYearInMatchingFolders() throws Exception {
		File root = tmp.getRoot();
		String notice = "Copyright (C) 2003 - 2011 KNIME\r\n";
		// icon.png and .svn/entries sit inside a matching folder, so they show that images and SVN
		// metadata are skipped; other/ fails the regex.
		String[] untouched = {"org.knime.a/icon.png", "org.knime.a/.svn/entries", "other/Readme.txt"};
		for (String path : untouched) {
			write(root, path, notice);
		}
		write(root, "org.knime.a/src/A.java", "/* \u00e9\n * " + notice + " */\n");
		// Two ranges with different end years on one line both become 2026.
		write(root, "org.knime.a/about.txt", "Copyright, 2004 - 2010 and Copyright 2004 - 2011\n");

		UpdateCopyrightYear.main(new String[] {root.getPath(), "2026", "org\\.knime\\..*"});

		// Rewritten files end every line with the platform separator, while untouched files keep
		// their CRLF.
		String sep = System.lineSeparator();
		assertEquals("/* \u00e9" + sep + " * Copyright (C) 2003 - 2026 KNIME" + sep + " */" + sep, read(root, "org.knime.a/src/A.java"));
		assertEquals("Copyright, 2004 - 2026 and Copyright 2004 - 2026" + sep, read(root, "org.knime.a/about.txt"));
		for (String path : untouched) {
			assertEquals(notice, read(root, path));
		}
	}
}
