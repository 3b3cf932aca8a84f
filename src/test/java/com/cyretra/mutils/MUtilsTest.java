/*
 * Tests the mutils helpers: the three ByteArrayUtils replace variants, and find/equals at buffer
 * edges. It also covers FileUtils copying and deletion in a temporary folder, PrivateAccess on
 * private members of Base and Derived, and TetraConsumer.andThen.
 */
package com.cyretra.mutils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MUtilsTest {

	private static byte[] b(String s) {
		return s.getBytes();
	}

	@Test
	void replaceVariantsDifferInWhereTheyResume() {
		// "aab": the first replacement makes a new match before it, which only replace finds
		assertArrayEquals(b("b"), ByteArrayUtils.replace(b("aab"), b("ab"), b("b")));
		// Trace for replace: "aab" becomes "ab" at index 1, and rescanning finds "ab" again,
		// giving "b". replace2 resumes after the inserted "b" and stops at "ab".
		assertArrayEquals(b("ab"), ByteArrayUtils.replace2(b("aab"), b("ab"), b("b")));
		// "abb": the new match starts inside the replacement, which replace3 skips
		assertArrayEquals(b("cca"), ByteArrayUtils.replace2(b("abb"), b("ab"), b("ca")));
		// Trace: "abb" first becomes "cab". replace2 then matches "ab" at index 1, giving "cca",
		// while replace3 keeps "cab".
		assertArrayEquals(b("cab"), ByteArrayUtils.replace3(b("abb"), b("ab"), b("ca")));
		byte[] none = b("xyz");
		// With the mask absent, replace3 hands back the very same array.
		assertSame(none, ByteArrayUtils.replace3(none, b("ab"), b("c")));
	}

	@Test
	void replaceEndsWhenTheReplacementHoldsTheMaskOrTheMaskIsEmpty() {
		// The preemptive timeout turns a replacement loop that never ends into a failed test.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			// Here the replacement "abab" holds the mask, yet only one replacement is expected.
			assertArrayEquals(b("xabab"), ByteArrayUtils.replace(b("xab"), b("ab"), b("abab")));
			assertArrayEquals(b("cab"), ByteArrayUtils.replace2(b("ab"), b("ab"), b("cab")));
			byte[] buf = b("xy");
			// An empty mask makes all three variants return the input array itself.
			assertSame(buf, ByteArrayUtils.replace(buf, b(""), b("z")));
			assertSame(buf, ByteArrayUtils.replace2(buf, b(""), b("z")));
			assertSame(buf, ByteArrayUtils.replace3(buf, b(""), b("z")));
		});
	}

	@Test
	void findReachesTheVeryEndOfTheBuffer() {
		// A match ending on the last byte counts; a partial mask at the end does not.
		assertEquals(2, ByteArrayUtils.find(b("xyab"), b("ab")));
		assertEquals(-1, ByteArrayUtils.find(b("xya"), b("ab")));
		// Starting at offset 1 skips the match at index 0.
		assertEquals(-1, ByteArrayUtils.find(b("abxy"), 1, b("ab")));
		assertFalse(ByteArrayUtils.equals(b("xya"), 2, b("ab")));
	}

	@Test
	void copyFileOnlyIfNewer(@TempDir File pDir) throws Exception {
		File src = new File(pDir, "src"), dst = new File(pDir, "dst");
		Files.write(src.toPath(), b("new"));
		Files.write(dst.toPath(), b("old"));
		// copyFile takes the destination first. With the flag true, a destination 10 seconds newer
		// than the source stays unchanged, and one 10 seconds older is overwritten.
		dst.setLastModified(src.lastModified() + 10000);
		FileUtils.copyFile(dst, src, true);
		assertEquals("old", new String(Files.readAllBytes(dst.toPath())));
		dst.setLastModified(src.lastModified() - 10000);
		FileUtils.copyFile(dst, src, true);
		assertEquals("new", new String(Files.readAllBytes(dst.toPath())));
		// a source that can't be opened leaves the destination as it was
		assertThrows(FileNotFoundException.class, () -> FileUtils.copy(dst.getPath(), new File(pDir, "missing").getPath()));
		assertEquals("new", new String(Files.readAllBytes(dst.toPath())));
	}

	@Test
	void copyFilesWithAPrefixSkipsFoldersAndDeleteDirectoryRemovesTheTree(@TempDir File pDir) throws Exception {
		File src = new File(pDir, "src"), dst = new File(pDir, "dst");
		assertTrue(new File(src, "sub").mkdirs() && dst.mkdir());
		Files.write(new File(src, "a.txt").toPath(), b("a"));
		Files.write(new File(src, "sub/b.txt").toPath(), b("b"));
		// Only the top-level file is copied, with "p_" in front of its name; the sub folder is
		// skipped.
		FileUtils.copyFiles(dst, "p_", src);
		assertEquals(Arrays.asList("p_a.txt"), Arrays.asList(dst.list()));
		assertEquals("a", new String(Files.readAllBytes(new File(dst, "p_a.txt").toPath())));
		assertTrue(FileUtils.deleteDirectory(src));
		assertFalse(src.exists());
		// A second delete of the now missing folder throws instead of returning false.
		assertThrows(FileNotFoundException.class, () -> FileUtils.deleteDirectory(src));
	}

	/**
	 * Its members are private, so they are reached only through PrivateAccess. Derived hides fail
	 * and statFail with throwing versions, which shows which version gets called.
	 */
	static class Base {
		private static int statCount = 1;
		private String myName = "base";
		private String greet(String pWho) {
			return "hello " + pWho + " from " + myName;
		}
		private String fail() {
			return "base";
		}
		private static String statFail() {
			return "base";
		}
	}

	static class Derived extends Base {
		private int myFailCount = 0;
		private String fail() {
			myFailCount++;
			throw new IllegalStateException("failed");
		}
		private static String statFail() {
			throw new IllegalStateException("failed");
		}
	}

	@Test
	void privateAccessReadsWritesAndCallsWhateverTheAccess() throws Exception {
		PrivateAccess.setStaticFieldValue(Base.class, "statCount", 5);
		assertEquals(5, PrivateAccess.getStaticFieldValue(Base.class, "statCount"));
		Derived d = new Derived();
		// myName and greet are declared only in Base, so using them on a Derived shows that lookup
		// reaches superclass members.
		PrivateAccess.setFieldValue(d, "myName", "derived");
		assertEquals("derived", PrivateAccess.getFieldValue(d, "myName"));
		assertEquals("hello you from derived", PrivateAccess.invokeMethod(d, "greet", new Class[] { String.class }, new Object[] { "you" }));
		// An unknown instance field ends in a RuntimeException with this message, while an unknown
		// static field throws NoSuchFieldException.
		RuntimeException ex = assertThrows(RuntimeException.class, () -> PrivateAccess.getFieldValue(d, "missing"));
		assertEquals("Field missing not found or can't get value.", ex.getMessage());
		assertThrows(NoSuchFieldException.class, () -> PrivateAccess.getStaticFieldValue(Base.class, "missing"));
	}

	@Test
	void privateAccessHandsOnWhatTheCalledMethodThrowsAndCallsItOnce() {
		Derived d = new Derived();
		RuntimeException ex = assertThrows(RuntimeException.class, () -> PrivateAccess.invokeMethod(d, "fail", new Class[0], new Object[0]));
		// Derived's fail runs, not Base's, and its exception sits two causes below the one
		// PrivateAccess throws.
		assertEquals("failed", ex.getCause().getCause().getMessage());
		// The failing method was called once, with no retry.
		assertEquals(1, d.myFailCount);
		ex = assertThrows(RuntimeException.class, () -> PrivateAccess.invokeStaticMethod(Derived.class, "statFail", new Class[0], new Object[0]));
		assertEquals("failed", ex.getCause().getCause().getMessage());
	}

	@Test
	void tetraConsumerAndThenRunsInOrder() {
		List<String> calls = new ArrayList<String>();
		TetraConsumer<String, String, String, String> first = (a, b, c, d) -> calls.add("first " + a + b + c + d);
		// andThen runs the first consumer and then the second, both with the same four arguments.
		first.andThen((a, b, c, d) -> calls.add("then " + d)).accept("1", "2", "3", "4");
		assertEquals(Arrays.asList("first 1234", "then 4"), calls);
	}
}
