/*
 * Uploads one local file to an FTP or FTPS server for the "ftp" command prefix. run resolves the
 * file parameters from the event, loads host, credentials and protocol from a properties profile,
 * then calls runFtpCommand up to six times until it reports success. Each attempt goes through
 * disconnect, connect, uploadFile and disconnect again, and keeps the live client in the shared
 * static ConnectionCache.ftpClient. That field is cleared at the end of every attempt, so no
 * connection is reused across attempts or calls.
 */
package com.welvoza.manager.commander.commands.ftp;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.commands.cmd.CommandValues;
import com.welvoza.manager.commander.utils.ConnectionCache;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.welvoza.manager.commander.utils.VelocityTools;

import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.help.HelpContent;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.exception.ConfigException;
import io.promind.logging.model.Status;
import io.promind.utils.ParamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send a file to an FTP server<br>
 */
public class FtpCommands extends ManagerCommandBase implements IManagerCommand {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(FtpCommands.class);

	@Override
	public Help getHelp() {
		// Help texts are passed as German and English pairs; the snippet documents the four inputs
		// of the upload.
		Help help = new Help("ftp", "FTP Befehle", "", "FTP commands", "");
		
		HelpContent snippet = help.addHelpSnippet("upload-file", "Datei über FTP hochladen", "Lädt eine Datei über eine FTP/FTPS Verbindung hoch.", "Upload file via FTP", "Upload a file to a FTP/FTPS connection");
		snippet.addSimpleParameter("fileLocation", true, null, "Absoluter Pfad zur Datei", "", "Absolute path to file", "");
		snippet.addSimpleParameter("fileName", true, null, "Dateiname", "", "File name", "");
		snippet.addSimpleParameter("remotePath", true, null, "Ordner am Ziel", "", "Remote path", "");
		snippet.addSimpleParameter("credentialsprofile", true, null, "Zugangsdaten Profil", "Der Profilname, der in der .properties Datei im Ordner ~/cockpit365/automation/PROFILE-profile.properties verwendet wird.", "Credentials profile name", "The profile key that is used in the .properties file in folder ~/cockpit365/automation/PROFILE-profile.properties");
		
		return help;
	}
	
	@Override
	public String getCommandPrefix() {
		return "ftp";
	}
	
	@Override
	public CockpitHttpResponse<CockpitGenericData> run(
			String command, 
			ConsoleParams params, 
			CockpitManagerFeature feature, 
			CockpitListenerEvent event, 
			List<CockpitAdapterDataEntry> incomingDataList, 
			CockpitAdapterDataEntry incomingData, 
			CockpitGenericDataHierarchy incomingDataParent) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
		// The credentials profile comes from the event's credentials field, not from a
		// "credentialsprofile" entry in the event params.
		String credentialsProfile = event.getCredentials();
		String fileLocation = (String)ParamUtils.getParam(event.getParams(), CommandValues.FILELOCATIONABS.name(), null);
		String fileName = (String)ParamUtils.getParam(event.getParams(), CommandValues.FILENAME.name(), null);
		// remotePath is read under a literal key and is not passed through Velocity. It must end
		// with a separator, because uploadFile appends fileName to it directly.
		String remotePath = (String)ParamUtils.getParam(event.getParams(), "remotePath", null);
	
		// Velocity expressions in the local path and file name are resolved against the event
		// params before use.
		fileLocation = VelocityTools.evaluate(fileLocation, null, event.getParams());
		fileName = VelocityTools.evaluate(fileName, null, event.getParams());

		//### Initialize connection
		Map<String, String> cockpitProps;
		try {
			// The profile supplies the protocol, host, username and password read in
			// runFtpCommand; a missing profile fails the command without any connection attempt.
			cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsProfile);
		} catch (ConfigException e1) {
			LOGGER.error("FTP config missing", e1);
			response.setResponseStatus(Status.FAILURE_CANCELLED);
			
			return response;
		}
		
		// Trace: attempt 1 fails and retryCount becomes 1, and so on until attempt 6 fails and
		// retryCount becomes 6, which is over 5 and ends the loop. That gives six attempts at
		// most, with a 2-second pause after each failure, including the last.
		boolean retry = true;
		int retryCount = 0;
		do {
			//### Run ftp command
			response = runFtpCommand(
				response,
				cockpitProps,
				fileLocation,
				fileName,
				remotePath);
	
			//### Check the response and do error handling like retry or close FTP
			if(response.isSuccess()) {
				retry = false;
			}
			
			if(retry) {
				try {
					LOGGER.warn("FTP upload failed - retry #{} after 2 sec", retryCount);
					// The log shows retryCount before it is incremented, so the first retry is
					// reported as #0.
					Thread.sleep(2000);
					
					retryCount ++;
					if(retryCount > 5) {
						retry = false;
					}
				} catch (Exception e) {
					LOGGER.error("Error in FTP: ", e);
					// An interrupt during the pause restores the flag and stops retrying; the last
					// failed response is returned.
					Thread.currentThread().interrupt();
					retry = false;
				}
			}
		} while(retry);
		
		// The same response object is updated on every attempt, so its status is the one from the
		// last attempt.
		return response;
	}
	
	/**
	 * Connects to the given FTP server, logs in, uploads the file, disconnects from the server and returns the state
	 * 
	 * @param response
	 * @param cockpitProps
	 * @return
	 */
	private CockpitHttpResponse<CockpitGenericData> runFtpCommand(
			CockpitHttpResponse<CockpitGenericData> response,
			Map<String, String> cockpitProps,
			String fileLocation,
			String fileName,
			String remotePath) {
		//### Check if we have to use SSL TLS
		boolean ssltls = false;
		// Only a protocol value of "ftps", in any letter case, selects FTPS; any other or missing
		// value uses plain FTP.
		if(StringUtils.equalsIgnoreCase(cockpitProps.get("protocol"), "ftps")) {
			ssltls = true;
		}
		
		//### Connect, login
		try {
			//### Disconnect old and reconnect
			if(ConnectionCache.ftpClient != null) {
				// disconnect always returns null, so connect below always receives null and builds
				// a new client on every attempt.
				ConnectionCache.ftpClient = disconnect(ConnectionCache.ftpClient);			
			}
			ConnectionCache.ftpClient = connect(
				ConnectionCache.ftpClient,
				cockpitProps.get("host"),
				cockpitProps.get("username"),
				cockpitProps.get("password"),
				ssltls);
			
			boolean success = false;
			// connect either returns a connected client or throws, so this branch guards a client
			// that lost its connection before the upload.
			if(ConnectionCache.ftpClient.isConnected()) {
				//### Do the file upload
				success = uploadFile(
					ConnectionCache.ftpClient,
					fileLocation, // Path
					fileName, // Filename
					remotePath);
			} 
			else {
				LOGGER.error("Not connected to FTP server");
			}
			
			// success is also false when the local file is missing or the server refuses the
			// store; run then retries.
			if(success) {
				response.setResponseStatus(Status.SUCCESS);
			} 
			else {
				response.setResponseStatus(Status.FAILURE_CANCELLED);
			}
		} catch (Exception e) {
			// Exceptions from connect, such as a non-positive greeting reply, or from the upload
			// end up here; the finally block still runs.
			LOGGER.error("Error when contacting FTP server", e);
			response.setResponseStatus(Status.FAILURE_CANCELLED);
			return response;
		} finally {
			// Runs on every path and clears the shared cache, so the next attempt or call starts
			// without a client.
			ConnectionCache.ftpClient = disconnect(ConnectionCache.ftpClient);
		}

		return response;
	}
	
	
	/**
	 * Connect to the FTP Sever
	 * 
	 * @param ftpClient
	 * @param host
	 * @param user
	 * @param pwd
	 * @param ssltls
	 * @return
	 * @throws Exception
	 */
	public FTPClient connect(FTPClient ftpClient, String host, String user, String pwd, boolean ssltls) throws Exception {
		// A client that is not null is returned unchanged; only a null client triggers creation,
		// connection and login.
		if(ftpClient == null) {
			//### Prepare the usual client or the ssl/tls
			if (ssltls) {
				LOGGER.info("Connect to FTPS {}", host);
				ftpClient = new FTPSClient();
			} else {
				LOGGER.info("Connect to FTP {}", host);
				ftpClient = new FTPClient();
			}

			//### Add more output, without the login credentials
			ftpClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));

			//### Connect
			ftpClient.connect(host);
			// A positive completion reply is a 2xx code. Any other greeting closes the socket and
			// throws, which runFtpCommand turns into a failed attempt.
			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				
				throw new Exception("Exception in connecting to FTP Server");
			}
			
			//### Login
			ftpClient.login(user, pwd);
			// Binary type stores the bytes unchanged, and passive mode makes the client open the
			// data connections. For FTPS, PBSZ 0 followed by PROT P asks the server to protect the
			// data channel as well as the control channel.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient.enterLocalPassiveMode();

			//### Set better parameter if SSL/TLS is used
			if (ftpClient instanceof FTPSClient) {
				((FTPSClient) ftpClient).execPBSZ(0);
				((FTPSClient) ftpClient).execPROT("P");
			}
		}
		
		return ftpClient;
	}
	
	/**
	 * Upload a file
	 * 
	 * @param ftpClient
	 * @param localFileFullName
	 * @param fileName
	 * @param hostDir
	 * @throws Exception
	 */
	public boolean uploadFile(FTPClient ftpClient, String localFileFullName, String fileName, String hostDir) throws Exception {
		boolean success = false;
		
		//### Read the file
		String fileLocation = localFileFullName  + "/" + fileName;
        // The local path is the folder plus "/" plus the name, e.g. "/data/out" and "a.csv" give
        // "/data/out/a.csv".
        File file = new File(fileLocation);
        if(file != null && file.exists()) {
	        try (InputStream input = new FileInputStream(file)) {
	            LOGGER.info("Upload file {} to {}", localFileFullName, hostDir);
	            // The remote name is hostDir followed directly by fileName: "/in/" and "a.csv"
	            // give "/in/a.csv", while "/in" would give "/ina.csv". storeFile returns false if
	            // the server rejects the transfer, and the stream is closed by try-with-resources.
	            success = ftpClient.storeFile(hostDir + fileName, input);
	        }
        }
        else {
        	// A missing file returns false without touching the server, so run retries it like any
        	// other failed upload.
        	LOGGER.warn("File {} does not exist (anymore)", fileLocation);
        }
		
		return success;
	}

	/**
	 * Disconnect the FTP Connection
	 * 
	 * @param ftpClient
	 * @return
	 */
	public FTPClient disconnect(FTPClient ftpClient) {
		// Only a connected client is logged out; a null or unconnected client falls through and
		// null is returned.
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				ftpClient.logout();
				ftpClient.disconnect();
				
				//### If still connected, wait 5 sec and logout and disconnect again.
				if(ftpClient.isConnected()) {
					// If the first logout and disconnect leave the socket open, it waits 5 seconds
					// and tries both once more.
					Thread.sleep(5000);
					ftpClient.logout();
					ftpClient.disconnect();
				}

				ftpClient = null;
				LOGGER.info("Disconnected from FTP");
			} catch (IOException | InterruptedException ex) {
				// On failure the interrupt flag is restored, and a plain disconnect without logout
				// is tried as a last step.
				LOGGER.error("Error {}", ex);
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					LOGGER.error("Error {}", e);
				}
			} finally {
				ftpClient = null;
			}
		}
		
		// Every path returns null, and callers assign the result back to the shared cache field to
		// clear it.
		ftpClient = null;
		return ftpClient;
	}
	
}
