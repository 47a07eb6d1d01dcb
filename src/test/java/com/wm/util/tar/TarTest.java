/*
 * Tests the command-line tar tool from start to finish, and checks that its extractor refuses bad
 * archives. One test creates, lists and extracts a gzip archive through Tar.main while stdout is
 * captured. Two more tests build archives by hand with TarOutputStream: one has an entry path that
 * climbs out of the target, and one is cut short. They call Tar.extract directly and expect an
 * IOException.
 */
package com.wm.util.tar;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TarTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Swaps System.out for a buffer while Tar.main runs and restores it in finally, even if main
	 * throws. Carriage returns are stripped so the listing checks hold with either line ending.
	 */
	private static String run(String... args) throws IOException {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Tar.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString().replace("\r", "");
	}

	@Test
	public void createListExtractGzip() throws IOException {
		File src = tmp.newFolder("src");
		new File(src, "sub").mkdir();
		// 1300 bytes fill three 512-byte tar blocks (512 + 512 + 276). The value 255 - i % 256
		// makes a repeating descending pattern, so a lost or misordered block changes the bytes
		// compared after extraction.
		byte[] bin = new byte[1300];
		for (int i = 0; i < bin.length; i++)
			bin[i] = (byte) (255 - i % 256);
		Files.write(new File(src, "sub/b.bin").toPath(), bin);
		Files.write(new File(src, "a.txt").toPath(), "hello\n".getBytes("UTF-8"));
		String tgz = new File(tmp.getRoot(), "t.tgz").getPath();

		// The listing and extraction checks below expect every entry name to start with the -p
		// prefix pre/.
		run("-c", "-z", "-p", "pre", tgz, src.getPath());
		String listing = run("-t", "-z", tgz);
		assertTrue(listing, listing.contains("pre/sub/b.bin\n"));
		assertTrue(listing, listing.startsWith("pre/"));

		File out = tmp.newFolder("out");
		run("-x", "-z", tgz, out.getPath());
		assertArrayEquals(bin, Files.readAllBytes(new File(out, "pre/sub/b.bin").toPath()));
		assertEquals("hello\n", new String(Files.readAllBytes(new File(out, "pre/a.txt").toPath()), "UTF-8"));
	}

	@Test
	public void extractRefusesEntryOutsideTarget() throws IOException {
		File tar = new File(tmp.getRoot(), "evil.tar");
		TarOutputStream to = new TarOutputStream(new FileOutputStream(tar));
		// The ../ points one level above the target folder, at the temporary root, which is where
		// the check after the catch looks for evil.txt.
		TarEntry te = new TarEntry("../evil.txt");
		te.setSize(4);
		to.putNextEntry(te);
		to.write("boom".getBytes("UTF-8"));
		to.closeEntry();
		to.close();
		File target = tmp.newFolder("target");
		try {
			Tar.extract(tar.getPath(), target.getPath(), false, false, true);
			fail("entry outside the target was extracted");
		} catch (IOException expected) {
		}
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void truncatedArchiveFailsWithIOException() throws IOException {
		File tar = new File(tmp.getRoot(), "cut.tar");
		TarOutputStream to = new TarOutputStream(new FileOutputStream(tar));
		TarEntry te = new TarEntry("big.bin");
		te.setSize(1300);
		to.putNextEntry(te);
		to.write(new byte[1300]);
		to.closeEntry();
		to.close();
		byte[] whole = Files.readAllBytes(tar.toPath());
		// Keeps the 512-byte header plus 700 of the 1300 data bytes, so the entry's declared size
		// runs past the end of the file.
		Files.write(tar.toPath(), Arrays.copyOf(whole, 512 + 700));
		try {
			Tar.extract(tar.getPath(), tmp.newFolder("cut").getPath(), false, false, true);
			fail("a truncated archive was extracted");
		} catch (IOException expected) {
		}
	}
}
