package com.welvoza.manager.commander.utils;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Connections kept between command runs.
 */
public class ConnectionCache {

	/** The FTP client of the last upload. */
	public static FTPClient ftpClient;
}
