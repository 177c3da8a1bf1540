/*
 * Runs an Apache FtpServer for plain FTP, another for FTPS with explicit TLS, and an Apache SSHD
 * server with an SFTP subsystem, all serving the same root folder. The constructor starts them in
 * that order and records each bound port by protocol for port() to return. known_hosts is written
 * last, once the SSH port and the generated host key are known. stop() shuts down every started
 * server, and main keeps them running on fixed ports.
 */
package com.norbebex.ftp.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Real FTP, FTPS (explicit TLS) and SFTP servers on localhost over one folder, for the tests and,
 * through main, for trying the example by hand.
 */
class Servers {

	static final String USER = "user";
	static final String PASSWORD = "secret";

	/**
	 * Both FTP servers are collected here so that stop can reach them.
	 */
	private final List<FtpServer> ftpServers = new ArrayList<FtpServer>();
	private final SshServer sshServer = SshServer.setUpDefaultServer();
	/**
	 * port() unboxes the stored value, so it works only for the three protocols put in by the
	 * constructor.
	 */
	private final Map<FtpProtocol, Integer> ports = new EnumMap<FtpProtocol, Integer>(FtpProtocol.class);

	/**
	 * Starts the three servers on the given ports (0 takes a free one) and writes the SFTP server's
	 * host key to sshDir/known_hosts.
	 */
	Servers(File root, int ftpPort, int ftpsPort, int sftpPort, File sshDir) throws Exception {
		// A null SSL configuration leaves this listener as plain FTP.
		ports.put(FtpProtocol.FTP, startFtp(root, ftpPort, null));
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(new File(Servers.class.getResource("/ftps.p12").toURI()));
		ssl.setKeystorePassword("password");
		// The keystore is loaded from the test classpath; startFtp turns implicit SSL off, so
		// clients upgrade with explicit TLS.
		ports.put(FtpProtocol.FTPS, startFtp(root, ftpsPort, ssl.createSslConfiguration()));

		sshServer.setHost("localhost");
		sshServer.setPort(sftpPort);
		// The host key is generated by the provider, which is why known_hosts is written from it
		// after start.
		sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshServer.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		// Paths are rooted at root, so /work reaches root/work just as it does for the FTP users,
		// whose home is root.
		sshServer.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath().toAbsolutePath()));
		sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// VFS runs "id -u" when it opens an SFTP file system.
		sshServer.setCommandFactory(new ProcessShellCommandFactory());
		sshServer.start();
		// Read after start, so a requested port of 0 becomes the one actually bound.
		ports.put(FtpProtocol.SFTP, sshServer.getPort());
		PublicKey hostKey = sshServer.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
		// The bracketed host:port form is the known_hosts syntax for a non-default SSH port; the
		// file is overwritten with this single entry.
		Files.writeString(new File(sshDir, "known_hosts").toPath(),
				"[localhost]:" + sshServer.getPort() + " " + PublicKeyEntry.toString(hostKey) + "\n");
	}

	private int startFtp(File root, int port, SslConfiguration ssl) throws Exception {
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("localhost");
		listenerFactory.setPort(port);
		listenerFactory.setSslConfiguration(ssl);
		listenerFactory.setImplicitSsl(false);
		Listener listener = listenerFactory.createListener();
		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.addListener("default", listener);
		UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
		// The anonymous user gets a null password and, like USER, write permission with home at
		// root, which lets clients that use the builder's default user work too.
		for (String name : new String[] { USER, "anonymous" }) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword(name.equals(USER) ? PASSWORD : null);
			user.setHomeDirectory(root.getAbsolutePath());
			user.setAuthorities(List.of(new WritePermission()));
			userManager.save(user);
		}
		serverFactory.setUserManager(userManager);
		FtpServer server = serverFactory.createServer();
		server.start();
		ftpServers.add(server);
		// Read after the server has started, so port 0 yields the port that was bound.
		return listener.getPort();
	}

	int port(FtpProtocol protocol) {
		return ports.get(protocol);
	}

	void stop() throws IOException {
		ftpServers.forEach(FtpServer::stop);
		sshServer.stop();
	}

	/**
	 * Serves target/ftp-root on fixed local ports until stopped, with known_hosts in target/ssh.
	 */
	public static void main(String[] args) throws Exception {
		File root = new File("target/ftp-root");
		File sshDir = new File("target/ssh");
		root.mkdirs();
		sshDir.mkdirs();
		// Fixed ports let the example be run by hand against known numbers.
		Servers servers = new Servers(root, 2121, 2990, 2222, sshDir);
		System.out.println("ftp " + servers.port(FtpProtocol.FTP) + ", ftps " + servers.port(FtpProtocol.FTPS) + ", sftp "
				+ servers.port(FtpProtocol.SFTP) + "; user " + USER + ", password " + PASSWORD + "; known_hosts in " + sshDir);
		// Joining the current thread never returns, so the servers run until the process is
		// killed.
		Thread.currentThread().join();
	}
}
