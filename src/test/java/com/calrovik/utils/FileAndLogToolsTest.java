/*
 * Checks KFileTools and KLog. KFileTools creates directories and files inside a JUnit
 * TemporaryFolder, reports sizes and refuses to overwrite existing paths. KLog's output is read
 * back from Robolectric's ShadowLog by tag. The refusal helper turns a thrown exception into its
 * message so that the exact refusal texts can be compared.
 */
package com.calrovik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** KFileTools and KLog, which log through android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class FileAndLogToolsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The message of the exception that the call throws. */
	private static String refusal(Callable<?> call) {
		try {
			call.call();
		} catch (Exception e) {
			return e.getMessage();
		}
		throw new AssertionError("not refused");
	}

	@Test
	public void createDirsAndFiles() throws Exception {
		String dir = folder.getRoot() + "/a/b/c";
		KFileTools.createDirs(dir);
		assertTrue(KFileTools.isDir(dir));
		String file = dir + "/f.txt";
		KFileTools.createFile(file, new ByteArrayInputStream("text".getBytes(StandardCharsets.UTF_8)));
		// The four UTF-8 bytes of "text" give a size of 4. For a directory the size is -1.
		assertEquals(4, KFileTools.getFileSize(file));
		assertEquals(-1, KFileTools.getFileSize(dir));

		// Passing null as the stream is enough here, because each refusal is expected before any
		// read. A read of null would end with a different message.
		assertEquals("Path exist: " + dir, refusal(() -> { KFileTools.createDirs(dir); return null; }));
		assertEquals("File exist: " + file, refusal(() -> { KFileTools.createFile(file, null); return null; }));
		String orphan = folder.getRoot() + "/none/f.txt";
		assertEquals("Directory not exist: " + folder.getRoot() + "/none", refusal(() -> { KFileTools.createFile(orphan, null); return null; }));
	}

	@Test
	public void failedCopyRemovesThePartFile() throws Exception {
		File file = new File(folder.getRoot(), "part.bin");
		// one chunk is written, then the source fails
		InputStream breaking = new InputStream() {
			private boolean sent = false;

			// The single-byte read always throws, so a copy that uses it fails before anything is
			// written.
			public int read() throws IOException {
				throw new IOException("cut off");
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (sent) {
					throw new IOException("cut off");
				}
				sent = true;
				b[off] = 'x';
				return 1;
			}
		};
		assertEquals("cut off", refusal(() -> { KFileTools.createFile(file.getPath(), breaking); return null; }));
		assertFalse(file.exists());
	}

	@Test
	public void logWritesCallerTitleAndParameters() {
		KLog.info("title", "p");
		KLog.error(new IllegalStateException("boom"), "x", null);
		List<String> info = new ArrayList<>();
		// ShadowLog keeps every line logged under the tag. info("title", "p") must give three
		// lines: caller as Class.method(line), then "title", then "P_0: p" with CRLF.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[INFO]")) {
			info.add(item.msg);
		}
		assertTrue(info.get(0).matches("FileAndLogToolsTest\\.logWritesCallerTitleAndParameters\\(\\d+\\)"));
		assertEquals(List.of("title", "P_0: p\r\n"), info.subList(1, 3));
		// The stack trace length varies, so the parameter lines are counted from the end. The last
		// stack line before them must be this method, prefixed with a tab and "ON ". A null
		// parameter prints as "null", and the last line ends with CRLF.
		List<ShadowLog.LogItem> error = ShadowLog.getLogsForTag("[ERROR]");
		assertEquals("java.lang.IllegalStateException: boom", error.get(0).msg);
		assertTrue(error.get(error.size() - 3).msg.startsWith("\tON com.calrovik.utils.FileAndLogToolsTest.logWritesCallerTitleAndParameters("));
		assertEquals("P_0: x", error.get(error.size() - 2).msg);
		assertEquals("P_1: null\r\n", error.get(error.size() - 1).msg);
	}
}
