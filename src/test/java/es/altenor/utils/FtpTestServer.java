/*
 * Starts an embedded FTP server on port 21 with one user, demo / secret, whose home is stubs/ftp.
 * The caller gets the running server and must stop it, as FTPManagerTest does after each test.
 */
package es.altenor.utils;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/** Servidor FTP de las pruebas: sirve stubs/ftp en el puerto 21 con el usuario demo / secret */
class FtpTestServer {

	static FtpServer start() throws FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21);
		serverFactory.addListener("default", listener.createListener());

		BaseUser user = new BaseUser();
		user.setName("demo");
		user.setPassword("secret");
		// Made absolute against the working directory at start time, matching the relative path
		// the tests read expected files from.
		user.setHomeDirectory(new File("stubs/ftp").getAbsolutePath());
		serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		// The user is saved after the manager is set, so the server created next accepts this
		// login.
		serverFactory.getUserManager().save(user);

		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}
}
