/*
 * Maps each supported protocol to the URI scheme string that Commons VFS registers it under.
 */
package com.norbebex.ftp.client;

public enum FtpProtocol {

	SFTP("sftp"), FTP("ftp"), FTPS("ftps");

	private String protocol;

	private FtpProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getProtocol() {
		return protocol;
	}

}
