/*
 * Starts the local FTP, FTPS and SFTP servers once for the class over a temp root holding
 * work/data.bin and work/folder/inner.bin, then runs every protocol through connect, list,
 * download, upload and disconnect against that same tree. The servers, the root and the tree are
 * static and shared, so files uploaded by one test stay in work for the others. SFTP host-key
 * checking reads known_hosts through the vfs.sftp.sshdir system property; tests that swap a system
 * property restore it in a finally block.
 */
package com.norbebex.ftp.client;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.vfs2.FileSystemException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class FileTransportProtocolClientTest {

	// CR LF, a lone LF and a non-ASCII byte: a text-mode transfer would change them.
	private static final byte[] BYTES = { 'a', '\r', '\n', 'b', '\n', (byte) 0xE9 };

	@TempDir
	static File root;
	@TempDir
	static File sshDir;
	private static File work;
	private static Servers servers;

	@BeforeAll
	static void start() throws Exception {
		work = new File(root, "work");
		FileUtils.writeByteArrayToFile(new File(work, "data.bin"), BYTES);
		FileUtils.writeByteArrayToFile(new File(work, "folder/inner.bin"), BYTES);
		// Port 0 lets each server take a free port, and the constructor writes the SFTP host key
		// into sshDir/known_hosts.
		servers = new Servers(root, 0, 0, 0, sshDir);
		// This is set before any client opens an SFTP connection, so those connections check the
		// host key against the known_hosts just written.
		System.setProperty("vfs.sftp.sshdir", sshDir.getPath());
	}

	@AfterAll
	static void stop() throws IOException {
		servers.stop();
	}

	// The working directory is given without a trailing slash throughout.
	private static FileTransportProtocolClient client(FtpProtocol protocol) throws IOException {
		return FileTransportProtocolClient.build().withProtocol(protocol).withHostName("localhost")
				.withPort(servers.port(protocol)).withUserName(Servers.USER).withPassword(Servers.PASSWORD)
				.withWorkingDirectory("/work");
	}

	@ParameterizedTest
	@EnumSource(FtpProtocol.class)
	void listsDirectChildren(FtpProtocol protocol) throws IOException {
		FileTransportProtocolClient client = client(protocol).connect();
		Set<String> names = client.files().stream().map(file -> file.getName().getBaseName()).collect(toSet());
		client.disconnect();
		// containsAll is used instead of equality because uploads from other tests may already sit
		// in work; the absence of inner.bin shows the listing does not descend into folder.
		assertTrue(names.containsAll(Set.of("data.bin", "folder")) && !names.contains("inner.bin"), names::toString);
	}

	@ParameterizedTest
	@EnumSource(FtpProtocol.class)
	void downloadsExactBytes(FtpProtocol protocol) throws IOException {
		FileTransportProtocolClient client = client(protocol).connect();
		// Equality with BYTES, which holds CR LF, a lone LF and a non-ASCII byte, shows the
		// transfer was binary.
		assertArrayEquals(BYTES, client.download("data.bin").readAllBytes());
		client.disconnect();
	}

	@ParameterizedTest
	@EnumSource(FtpProtocol.class)
	void uploadsIntoWorkingDirectoryAndSubFolders(FtpProtocol protocol) throws IOException {
		FileTransportProtocolClient client = client(protocol).connect();
		// The second upload needs the folders new/<protocol> created on the server; the protocol
		// in each name keeps the parameterized runs apart.
		client.upload(new ByteArrayInputStream(BYTES), protocol + ".bin");
		client.upload(new ByteArrayInputStream(BYTES), "new/" + protocol + "/up.bin");
		client.disconnect();
		// The result is read straight from disk, so this check does not rely on download working.
		assertArrayEquals(BYTES, FileUtils.readFileToByteArray(new File(work, protocol + ".bin")));
		assertArrayEquals(BYTES, FileUtils.readFileToByteArray(new File(work, "new/" + protocol + "/up.bin")));
	}

	@Test
	void disconnectClosesDownloadsAndDeletesTheirCopies(@TempDir File temp) throws IOException {
		String tmpdir = System.getProperty("java.io.tmpdir");
		// The download's local copy is expected under java.io.tmpdir, so an empty temp folder lets
		// the test count it: one entry after download, none after disconnect.
		System.setProperty("java.io.tmpdir", temp.getPath());
		try {
			FileTransportProtocolClient client = client(FtpProtocol.FTP).connect();
			InputStream download = client.download("data.bin");
			assertEquals(1, temp.list().length);
			client.disconnect();
			assertThrows(IOException.class, download::read);
			assertEquals(0, temp.list().length);
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
	}

	@Test
	void defaultUserIsAnonymous() throws IOException {
		// Protocol, user and password are left to the builder's defaults, and the port is the FTP
		// server's, where Servers registers an anonymous user.
		FileTransportProtocolClient client = FileTransportProtocolClient.build().withHostName("localhost")
				.withPort(servers.port(FtpProtocol.FTP)).withWorkingDirectory("/work").connect();
		assertFalse(client.files().isEmpty());
		client.disconnect();
	}

	@ParameterizedTest
	@EnumSource(FtpProtocol.class)
	void missingFileOrWrongPasswordEndsInFileSystemException(FtpProtocol protocol) throws IOException {
		FileTransportProtocolClient client = client(protocol).connect();
		assertThrows(FileSystemException.class, () -> client.download("missing.bin"));
		client.disconnect();
		// The receiver of the method reference is evaluated at once, so connect with the wrong
		// password must itself succeed; the failure is expected only when files runs.
		assertThrows(FileSystemException.class, client(protocol).withPassword("wrong").connect()::files);
	}

	@Test
	void sftpRefusesHostMissingFromKnownHosts(@TempDir File emptySshDir) throws IOException {
		// An empty known_hosts means the server's host key is unknown to the client.
		FileUtils.touch(new File(emptySshDir, "known_hosts"));
		System.setProperty("vfs.sftp.sshdir", emptySshDir.getPath());
		try {
			assertThrows(FileSystemException.class, client(FtpProtocol.SFTP).connect()::files);
		} finally {
			// Restored so later SFTP tests check against the known_hosts that Servers wrote.
			System.setProperty("vfs.sftp.sshdir", sshDir.getPath());
		}
	}
}
