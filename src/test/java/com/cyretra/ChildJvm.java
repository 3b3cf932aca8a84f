package com.cyretra;

import com.cyretra.mutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helper: runs a main class in a child JVM (this JVM's java, the test classpath) in a new
 * temporary folder, its output going to out.log there. close() stops it and deletes the folder.
 */
public class ChildJvm implements AutoCloseable {

	public final File myDir;
	public final Process myProcess;

	public ChildJvm(File pDir, String pMainClass, String... pArgs) throws IOException {
		myDir = pDir;
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), pMainClass));
		cmd.addAll(Arrays.asList(pArgs));
		myProcess = new ProcessBuilder(cmd).directory(pDir).redirectErrorStream(true)
				.redirectOutput(new File(pDir, "out.log")).start();
	}

	public static File newDir() throws IOException {
		return Files.createTempDirectory("childjvm").toFile();
	}

	/** Starts the forwarder with test.properties holding pSettings, and waits for pReady in its log. */
	public static ChildJvm forwarder(String pSettings, String pReady) throws Exception {
		File dir = newDir();
		Files.write(new File(dir, "test.properties").toPath(), pSettings.getBytes("ISO-8859-1"));
		ChildJvm jvm = new ChildJvm(dir, "com.cyretra.mforwarder.MForwardServers", "test.properties");
		jvm.awaitLog(pReady);
		return jvm;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public String log() throws IOException {
		return new String(Files.readAllBytes(new File(myDir, "out.log").toPath()), "ISO-8859-1");
	}

	public void awaitLog(String pText) throws Exception {
		for (int i = 0; i < 150 && !log().contains(pText); i++) Thread.sleep(100);
		if (!log().contains(pText)) fail("'" + pText + "' not logged:\n" + log());
	}

	@Override
	public void close() throws Exception {
		myProcess.destroy();
		if (!myProcess.waitFor(10, TimeUnit.SECONDS)) myProcess.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		FileUtils.deleteDirectory(myDir);
	}
}
