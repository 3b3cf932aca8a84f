package com.cyretra.mutils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MUtilsTest {

	private static byte[] b(String s) {
		return s.getBytes();
	}

	@Test
	void replaceVariantsDifferInWhereTheyResume() {
		// "aab": the first replacement makes a new match before it, which only replace finds
		assertArrayEquals(b("b"), ByteArrayUtils.replace(b("aab"), b("ab"), b("b")));
		assertArrayEquals(b("ab"), ByteArrayUtils.replace2(b("aab"), b("ab"), b("b")));
		// "abb": the new match starts inside the replacement, which replace3 skips
		assertArrayEquals(b("cca"), ByteArrayUtils.replace2(b("abb"), b("ab"), b("ca")));
		assertArrayEquals(b("cab"), ByteArrayUtils.replace3(b("abb"), b("ab"), b("ca")));
		byte[] none = b("xyz");
		assertSame(none, ByteArrayUtils.replace3(none, b("ab"), b("c")));
	}

	@Test
	void findReachesTheVeryEndOfTheBuffer() {
		assertEquals(2, ByteArrayUtils.find(b("xyab"), b("ab")));
		assertEquals(-1, ByteArrayUtils.find(b("xya"), b("ab")));
		assertEquals(-1, ByteArrayUtils.find(b("abxy"), 1, b("ab")));
		assertFalse(ByteArrayUtils.equals(b("xya"), 2, b("ab")));
	}

	@Test
	void copyFileOnlyIfNewer(@TempDir File pDir) throws Exception {
		File src = new File(pDir, "src"), dst = new File(pDir, "dst");
		Files.write(src.toPath(), b("new"));
		Files.write(dst.toPath(), b("old"));
		dst.setLastModified(src.lastModified() + 10000);
		FileUtils.copyFile(dst, src, true);
		assertEquals("old", new String(Files.readAllBytes(dst.toPath())));
		dst.setLastModified(src.lastModified() - 10000);
		FileUtils.copyFile(dst, src, true);
		assertEquals("new", new String(Files.readAllBytes(dst.toPath())));
	}

	@Test
	void copyFilesWithAPrefixSkipsFoldersAndDeleteDirectoryRemovesTheTree(@TempDir File pDir) throws Exception {
		File src = new File(pDir, "src"), dst = new File(pDir, "dst");
		assertTrue(new File(src, "sub").mkdirs() && dst.mkdir());
		Files.write(new File(src, "a.txt").toPath(), b("a"));
		Files.write(new File(src, "sub/b.txt").toPath(), b("b"));
		FileUtils.copyFiles(dst, "p_", src);
		assertEquals(Arrays.asList("p_a.txt"), Arrays.asList(dst.list()));
		assertEquals("a", new String(Files.readAllBytes(new File(dst, "p_a.txt").toPath())));
		assertTrue(FileUtils.deleteDirectory(src));
		assertFalse(src.exists());
		assertThrows(FileNotFoundException.class, () -> FileUtils.deleteDirectory(src));
	}

	static class Base {
		private static int statCount = 1;
		private String myName = "base";
		private String greet(String pWho) {
			return "hello " + pWho + " from " + myName;
		}
	}

	static class Derived extends Base {
	}

	@Test
	void privateAccessReadsWritesAndCallsWhateverTheAccess() throws Exception {
		PrivateAccess.setStaticFieldValue(Base.class, "statCount", 5);
		assertEquals(5, PrivateAccess.getStaticFieldValue(Base.class, "statCount"));
		Derived d = new Derived();
		PrivateAccess.setFieldValue(d, "myName", "derived");
		assertEquals("derived", PrivateAccess.getFieldValue(d, "myName"));
		assertEquals("hello you from derived", PrivateAccess.invokeMethod(d, "greet", new Class[] { String.class }, new Object[] { "you" }));
		RuntimeException ex = assertThrows(RuntimeException.class, () -> PrivateAccess.getFieldValue(d, "missing"));
		assertEquals("Field missing not found or can't get value.", ex.getMessage());
		assertThrows(NoSuchFieldException.class, () -> PrivateAccess.getStaticFieldValue(Base.class, "missing"));
	}

	@Test
	void tetraConsumerAndThenRunsInOrder() {
		List<String> calls = new ArrayList<String>();
		TetraConsumer<String, String, String, String> first = (a, b, c, d) -> calls.add("first " + a + b + c + d);
		first.andThen((a, b, c, d) -> calls.add("then " + d)).accept("1", "2", "3", "4");
		assertEquals(Arrays.asList("first 1234", "then 4"), calls);
	}
}
