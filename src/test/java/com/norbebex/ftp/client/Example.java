package com.norbebex.ftp.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.vfs2.FileObject;

/**
 * Uploads a local file, lists the working directory, downloads the file back and prints it.
 * Arguments: protocol host port user password workingDirectory localFile.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		File file = new File(args[6]);
		FileTransportProtocolClient client = FileTransportProtocolClient.build()
				.withProtocol(FtpProtocol.valueOf(args[0].toUpperCase())).withHostName(args[1])
				.withPort(Integer.valueOf(args[2])).withUserName(args[3]).withPassword(args[4])
				.withWorkingDirectory(args[5]).connect();
		client.upload(new FileInputStream(file), file.getName());
		for (FileObject child : client.files()) {
			System.out.println(child.getName().getBaseName());
		}
		System.out.write(client.download(file.getName()).readAllBytes());
		System.out.flush();
		client.disconnect();
	}
}
