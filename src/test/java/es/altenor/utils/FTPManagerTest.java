/*
 * Tests FTPManager against a real FTP server that FtpTestServer starts before each test and stops
 * after it, serving the stubs/ftp folder. Server listings are compared with the top folders of
 * stubs/ftp. Downloaded files are compared byte by byte with the stubs they came from, and the
 * ConnectionData counters with the expected count and sizes. One test stops the server first, so
 * every call meets a closed port.
 */
package es.altenor.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.ftpserver.FtpServer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class FTPManagerTest {

	/**
	 * Relative to the working directory, the same folder the test server serves, so expected
	 * contents can be read straight from disk.
	 */
	private static final Path STUBS = Path.of("stubs/ftp");
	/**
	 * Kept in ascending order so it can be compared with a listing passed through sorted.
	 */
	private static final String[] TOP = {"Actualizacion_2.0.txt", "Serie32_1.0", "Serie64_2.0"};

	private FtpServer server;

	@TempDir
	Path local;

	@BeforeEach
	void startServer() throws Exception {
		server = FtpTestServer.start();
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	/**
	 * Sorts in place and returns the same array, so the assertions do not depend on the order the
	 * server lists entries in.
	 */
	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	/** Ficheros bajo un directorio, relativos a él */
	private static List<String> files(Path root) throws IOException {
		// The walk stream holds open directory handles, hence try-with-resources; relative sorted
		// paths make the result comparable with the expected lists.
		try (Stream<Path> paths = Files.walk(root)) {
			return paths.filter(Files::isRegularFile).map(p -> root.relativize(p).toString()).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void getVersionsListsTopFoldersAndReportsWrongPassword() throws Exception {
		assertArrayEquals(TOP, sorted(new FTPManager().getVersions("demo", "secret")));
		// A rejected password surfaces as FTPConnectionClosedException, not as a login result.
		assertThrows(FTPConnectionClosedException.class, () -> new FTPManager().getVersions("demo", "mala"));
	}

	@Test
	void everyCallReportsAnUnreachableServer() {
		// With the listener gone every connection attempt fails; the next check separates this
		// plain IOException from the wrong-password case above.
		server.stop();
		IOException noServer = assertThrows(IOException.class, () -> new FTPManager().getVersions("demo", "secret"));
		assertFalse(noServer instanceof FTPConnectionClosedException);
		assertThrows(IOException.class, () -> new FTPManager().connect());
		assertThrows(IOException.class, () -> new FTPManager().connectar("localhost"));
		assertThrows(IOException.class, () -> new FTPManager().obtnerFicherosFTP("localhost", "demo", "secret"));
		// downloadVersion needs a Shell, so a Display is built here and disposed in finally,
		// letting later tests create their own.
		Display display = new Display();
		try {
			assertThrows(IOException.class, () -> new FTPManager().downloadVersion(new Shell(display), new ConnectionData()));
		} finally {
			display.dispose();
		}
	}

	/**
	 * FULL expects every file under the version folder; STANDARD and MANUALS each expect only a
	 * fixed subset of folders plus the top files.
	 */
	static Stream<Arguments> downloads() throws IOException {
		return Stream.of(
			Arguments.of("Serie64_2.0", DOWNLOADS.FULL, files(STUBS.resolve("Serie64_2.0"))),
			Arguments.of("Serie64_2.0", DOWNLOADS.STANDARD, List.of("LEEME.txt", "Serie64/aplicacion.txt",
				"Utilidades sistema/utilidades.txt", "cli_swt/cliente.txt", "instalar/instalar.exe")),
			Arguments.of("Serie32_1.0", DOWNLOADS.MANUALS, List.of("LEEME.txt", "Manuales/Usuario/guia.txt",
				"Manuales/manual.txt", "Serie32/aplicacion.txt", "instalar/instalar.exe")));
	}

	@ParameterizedTest
	@MethodSource("downloads")
	void downloadVersionTakesTheFoldersOfItsType(String version, int type, List<String> expected) throws Exception {
		ConnectionData data = new ConnectionData();
		data.setUser("demo");
		data.setPass("secret");
		data.setVersion(version);
		data.setDownloadType(type);
		data.setLocalDirectory(local.toString());

		Display display = new Display();
		try {
			new FTPManager().downloadVersion(new Shell(display), data);
		} finally {
			display.dispose();
		}

		// Exactly the expected files must exist under the local version folder, none extra.
		assertEquals(expected, files(local.resolve(version)));
		long size = 0;
		for (String file : expected) {
			// Files.mismatch returns -1 only for identical contents; the file name is the failure
			// message.
			assertEquals(-1, Files.mismatch(STUBS.resolve(version).resolve(file), local.resolve(version).resolve(file)), file);
			size += Files.size(STUBS.resolve(version).resolve(file));
		}
		// After a finished download the partial size must have reached the total size, both equal
		// to the summed stub sizes.
		assertEquals(expected.size(), data.getTotalFiles());
		assertEquals(size, data.getTotalSize());
		assertEquals(size, data.getPartialSize());
		assertTrue(data.getDownloadFinish());
	}

	@Test
	void serverFilesAndOneUpdate() throws Exception {
		assertArrayEquals(TOP, sorted(new FTPManager().obtnerFicherosFTP("localhost", "demo", "secret")));

		Path update = local.resolve("actualizacion.txt");
		// Only the prefix Actualizacion is given, yet the mismatch check below expects the
		// contents of Actualizacion_2.0.txt.
		new FTPManager().descargarActualizacion("localhost", "demo", "secret", "Actualizacion", update.toString(), Optional.empty(), Optional.empty());
		assertEquals(-1, Files.mismatch(STUBS.resolve("Actualizacion_2.0.txt"), update));
	}
}
