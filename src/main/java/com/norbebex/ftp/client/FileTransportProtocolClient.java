/*
 * Wraps an Apache Commons VFS file system manager to list, download and upload files on an FTP,
 * FTPS or SFTP server. A caller gets an instance from build(), sets host, credentials, protocol
 * and other settings through the chained with-methods, then calls connect(), which only builds the
 * FileSystemOptions. The network is reached later, when files(), download() or upload() resolve a
 * URI made from scheme, host, optional port and working directory. Credentials and timeout are
 * read only inside connect(), so they must be set before it. Downloaded copies stay on disk and
 * open until disconnect() releases them.
 */
package com.norbebex.ftp.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftp.FtpFileType;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

public class FileTransportProtocolClient {

	private DefaultFileSystemManager fileSystemManager;

	private String hostName;
	// Unset, the URI names no port and VFS takes the scheme's own: 21 for FTP and FTPS, 22 for SFTP.
	private Integer port;

	private String userName = "anonymous";
	private String password;
	/**
	 * Milliseconds; connect() passes it as the connect timeout for FTP and FTPS, and as the
	 * session timeout for SFTP.
	 */
	private Integer timeout = 5000;
	/**
	 * workDir() appends a trailing slash in place, so "/in" becomes "/in/" the first time a URI is
	 * built.
	 */
	private String workDir = "/";

	private FtpProtocol ftpProtocol = FtpProtocol.FTP;

	private FileSystemOptions fileSystemOptions;

	/**
	 * Grows by one stream per successful download; the file at the same index in temporaries backs
	 * it.
	 */
	private List<InputStream> downloads = new ArrayList<InputStream>();

	private List<File> temporaries = new ArrayList<File>();

	private FileTransportProtocolClient() throws IOException {
		this.fileSystemManager = new StandardFileSystemManager();
		// Registers the providers that resolveFile needs for each scheme.
		this.fileSystemManager.init();
	}

	public static FileTransportProtocolClient build() throws IOException {
		return new FileTransportProtocolClient();
	}

	/**
	 * Streams are closed before their files are deleted, since a file held open may not be
	 * deletable on some platforms. forceDelete throws if a file cannot be removed, which ends the
	 * loop and leaves later files in place.
	 */
	public void disconnect() throws IOException {
		fileSystemManager.freeUnusedResources();
		fileSystemManager.close();

		for (InputStream inputStream : downloads) {
			inputStream.close();
		}

		for (File file : temporaries) {
			FileUtils.forceDelete(file);
		}
	}

	public FileTransportProtocolClient withProtocol(FtpProtocol ftpProtocol) {
		this.ftpProtocol = ftpProtocol;
		return this;
	}

	public FileTransportProtocolClient withUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public FileTransportProtocolClient withPassword(String password) {
		this.password = password;
		return this;
	}

	public FileTransportProtocolClient connect() throws FileSystemException {

		this.fileSystemOptions = new FileSystemOptions();

		DefaultFileSystemConfigBuilder defaultFileSystemConfigBuilder = new DefaultFileSystemConfigBuilder();
		// The null domain leaves only user name and password, which default to "anonymous" and
		// null.
		defaultFileSystemConfigBuilder.setUserAuthenticator(fileSystemOptions, authentication());

		// The builder comes from the scheme, so each cast below holds only while the scheme string
		// matches its enum constant.
		FileSystemConfigBuilder fileSystemConfigBuilder = fileSystemManager.getFileSystemConfigBuilder(ftpProtocol.getProtocol());

		if (ftpProtocol.equals(FtpProtocol.SFTP)) {
			SftpFileSystemConfigBuilder sftpFileSystemConfigBuilder = (SftpFileSystemConfigBuilder) fileSystemConfigBuilder;
			// With "yes" the server's host key must already be known to the SSH client, or the
			// session is refused.
			sftpFileSystemConfigBuilder.setStrictHostKeyChecking(fileSystemOptions, "yes");
			// False makes workDir a path from the server root, not from the login user's home
			// directory.
			sftpFileSystemConfigBuilder.setUserDirIsRoot(fileSystemOptions, false);
			sftpFileSystemConfigBuilder.setTimeout(fileSystemOptions, timeout);

		} else if (ftpProtocol.equals(FtpProtocol.FTP)) {
			FtpFileSystemConfigBuilder ftpFileSystemConfigBuilder = (FtpFileSystemConfigBuilder) fileSystemConfigBuilder;
			ftpFileSystemConfigBuilder.setPassiveMode(fileSystemOptions, true);
			ftpFileSystemConfigBuilder.setConnectTimeout(fileSystemOptions, timeout);
			ftpFileSystemConfigBuilder.setUserDirIsRoot(fileSystemOptions, false);
			// Binary mode moves bytes unchanged, with no line-ending translation.
			ftpFileSystemConfigBuilder.setFileType(fileSystemOptions, FtpFileType.BINARY);
		} else if (ftpProtocol.equals(FtpProtocol.FTPS)) {
			FtpsFileSystemConfigBuilder ftpsFileSystemConfigBuilder = (FtpsFileSystemConfigBuilder) fileSystemConfigBuilder;
			ftpsFileSystemConfigBuilder.setPassiveMode(fileSystemOptions, true);
			ftpsFileSystemConfigBuilder.setConnectTimeout(fileSystemOptions, timeout);
			ftpsFileSystemConfigBuilder.setUserDirIsRoot(fileSystemOptions, false);
			ftpsFileSystemConfigBuilder.setFileType(fileSystemOptions, FtpFileType.BINARY);
		}

		return this;
	}

	public FileTransportProtocolClient withPort(Integer port) {
		this.port = port;
		return this;
	}

	public FileTransportProtocolClient withHostName(String hostName) {
		this.hostName = hostName;
		return this;
	}

	public FileTransportProtocolClient withTimeout(Integer timeout) {
		this.timeout = timeout;
		return this;
	}

	public FileTransportProtocolClient withWorkingDirectory(String workDir) throws IOException {
		this.workDir = workDir;
		return this;
	}

	private UserAuthenticator authentication() {
		return new StaticUserAuthenticator(null, userName, password);
	}

	private String path() {
		// Example: port 2222, host "srv", workDir "/in" gives "<scheme>://srv:2222/in/"; with port
		// unset the ":2222" part is left out.
		return this.ftpProtocol.getProtocol() + "://" + hostName + (port == null ? "" : ":" + port) + workDir();
	}

	private String workDir() {
		// "/" is left alone; any other value gets one trailing slash, and since the field itself
		// changes, later calls add nothing.
		if (!workDir.equals("/") && !workDir.endsWith("/")) {
			workDir += "/";
		}
		return workDir;
	}

	public List<FileObject> files() throws IOException {
		FileObject remoteFile = fileSystemManager.resolveFile(path(), fileSystemOptions);
		// Children are read before the parent is closed.
		List<FileObject> files = Arrays.asList(remoteFile.getChildren());
		remoteFile.close();
		return files;
	}

	/**
	 * Copies the remote file into a temp file with a random UUID name and returns a stream over
	 * that local copy. Both stay open until disconnect(); a failed copy is closed and deleted at once.
	 */
	public InputStream download(String fileName) throws UnknownHostException, IOException {
		File download = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		try (FileOutputStream fileOutputStream = new FileOutputStream(download);
				FileObject remoteFile = fileSystemManager.resolveFile(path() + fileName, fileSystemOptions)) {
			// The copy runs inside the try, so a failure also closes the remote file object and
			// the local output before the catch removes the partial file.
			IOUtils.copy(remoteFile.getContent().getInputStream(), fileOutputStream);
		} catch (IOException e) {
			FileUtils.deleteQuietly(download);
			throw e;
		}
		// This fresh stream reads the finished local copy; it is handed to the caller and also
		// kept for disconnect().
		InputStream inputStream = new FileInputStream(download);
		this.downloads.add(inputStream);
		this.temporaries.add(download);
		return inputStream;
	}

	/**
	 * Buffers the caller's stream into a temp file and closes that stream. The target path is
	 * relative to the working directory, and the temp file is deleted afterwards, failed or not.
	 */
	public FileTransportProtocolClient upload(InputStream inputStream, String path) throws IOException {
		File upload = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		try {
			// Naming the caller's stream as a resource closes it whether or not the copy succeeds.
			try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(upload)) {
				IOUtils.copy(inputStream, fileOutputStream);
			}
			try (FileObject localFile = fileSystemManager.resolveFile(upload.getAbsolutePath());
					FileObject remoteFile = fileSystemManager.resolveFile(path() + "/" + path, fileSystemOptions)) {
				// SELECT_SELF copies only the local file itself to the remote target.
				remoteFile.copyFrom(localFile, Selectors.SELECT_SELF);
			}
		} finally {
			FileUtils.deleteQuietly(upload);
		}
		return this;
	}
}
