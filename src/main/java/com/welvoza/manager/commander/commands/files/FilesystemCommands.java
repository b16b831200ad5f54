/*
 * Runs file-system operations under the "fs" command prefix. run strips that prefix, lowercases
 * the rest and sends it to one private step: copy a file, copy a directory, delete a file, delete
 * a directory, dump incoming data to a JSON file, or rewrite lines in a text file. Each step reads
 * its arguments from the event's params and reports through a CockpitHttpResponse that run
 * returns. The copy and delete steps read lowercase "filelocation" and "filename" keys, so run
 * must store the resolved FILELOCATIONABS and FILENAME values under those keys before calling
 * them. getHelp builds bilingual help for the family, and only replaceInTextFile gets parameter
 * documentation.
 */
package com.welvoza.manager.commander.commands.files;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.commands.cmd.CommandValues;
import com.welvoza.manager.commander.model.filesystemcommands.FilesystemCommandsList;
import com.welvoza.manager.commander.model.filesystemcommands.ReplaceInTextFileEntry;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.welvoza.manager.commander.utils.VelocityTools;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.help.HelpContent;
import io.promind.adapter.facade.model.help.HelpContentType;
import io.promind.adapter.facade.model.help.HelpParameter;
import io.promind.adapter.facade.model.help.ParameterDataType;
import io.promind.adapter.facade.model.help.SnippetType;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.exception.ConfigException;
import io.promind.utils.DateUtils;
import io.promind.utils.FileUtils;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesystemCommands extends ManagerCommandBase implements IManagerCommand {

	private static final long serialVersionUID = 1L;
	private static final Logger		LOGGER							= LoggerFactory
			.getLogger(FilesystemCommands.class);
	
	@Override
	public Help getHelp() {
		
		// The strings come in German-then-English pairs for the title and description, after the
		// "fs" prefix that getCommandPrefix also returns.
		Help h = new Help(
				"fs", 
				"Dateisystem Befehle", 
				"Die Manager Dateisystem Befehle ermöglichen das Kopieren, Verschieben, Löschen etc. von Dateien.", 
				"File System Commands", 
				"The Manager file system commands allow you to copy, move, delete etc. files.");
		// The prerequisites section gets only an English markdown description, and that
		// description holds a version history.
		HelpContent hc = new HelpContent(HelpContentType.PREREQUISITES,  "Voraussetzungen","Prerequisites");
		hc.setDescriptionMLString_en(
				"### Version history \n"
				+ "* 5608: Added replaceInTextfile functionality"
				);
		h.addContent(hc);
		
		// The three rule forms listed here must stay in step with how replaceInTextfile builds its
		// replacement text from replaceStartsWith, startsWith and replaceAfter.
		HelpContent hc2 = new HelpContent(HelpContentType.MANAGERCOMMAND, "Zeilen in Textdatei ersetzen (replaceInTextFile)", 
				"Dieses Kommando kann ganze Zeilen in Textdateien durch andere Zeilen ersetzen. Optional kann auch noch ein Backup der bestehenden Textdatei erstellt werden. "
				+ " Um unterschiedliche Anwendungsfälle zu unterstützen gibt es drei Möglichkeiten wie die Ersetzungsregeln `replaceRules` spezifiziert werden können.   "
				+ "Es wird nach einer Zeile beginnend mit `startsWith`gesucht und der Inhalt ersetzt\n"
				+ "* `replaceStartsWith`: Komplette Zeile wird durch diesen Inhalt ersetzt\n"
				+ "* `replaceAfter`: Inhalt nach dem  Suchtext wird ersetzt\n"
				+ "* `replaceStartsWith` und `replaceAfter`: Suchtext wird durch `replaceStartsWith` ersetzt, der Inhalt danach durch `replaceAfter`"
				, "Replace lines in text files  (replaceInTextFile)", 
				"This command can replace entire lines in text files with other lines. Optionally, a backup of the existing text file can also be created. "
				+ " To support different use cases, there are three ways in which the replacement rules `replaceRules` can be specified.   "
				+ "A line starting with `startsWith` is searched for and the content is replaced\n"
				+ "* `replaceStartsWith`: Complete line is replaced with this content\n"
				+ "* `replaceAfter`: Text after the search text is replaced\n"
				+ "* `replaceStartsWith` and `replaceAfter`: Search text is replaced by `replaceStartsWith`, the text after is replaced by `replaceAfter`"
				);
		// The boolean is true only for FILELOCATIONABS and replaceRules, the two inputs without
		// which replaceInTextfile returns "Missing path or replaceRules".
		HelpParameter hp = new HelpParameter(ParameterDataType.STRING, "FILELOCATIONABS", true, "", "\"~/Documents/config2.txt\", \"~/Documents/\"", "", "", "Path of file", "");
		hc2.addParameter(hp);
		hp = new HelpParameter(ParameterDataType.STRING, "FILENAME", false, "", "\"config.txt\"", "", "", "File name (only when there is no filename specified in FILELOCATIONABS)", "");
		hc2.addParameter(hp);
		// The documented default "true" matches the fallback in replaceInTextfile, where any value
		// other than true or false also keeps the backup on.
		hp = new HelpParameter(ParameterDataType.STRING, "backup", false, "\"true\"", "\"true\", \"false\"", "", "", "true if backup should be created", "");
		hc2.addParameter(hp);
		hp = new HelpParameter(ParameterDataType.LIST, "replaceRules", true, "", "(see example below)", "", "", "List of objects specifying replacement", "");
		hc2.addParameter(hp);
		// The usage example is loaded from a JSON resource in the replaceintextfile snippet folder
		// and registered under the replaceInTextFile key.
		hc2.createSnnippetFromResFile(SnippetType.MGRCOMMANDUSAGE, "replaceInTextFile", "Grundlegende Capabilities Konfiguration", "Basic Capabilities configuration", "/snippets/commands/filesystem/replaceintextfile/", "cockpit-fs-replaceintextfile.capabilities.json");
		
		h.addContent(hc2);
		
		return h;
	}

	
	@Override
	public String getCommandPrefix() {
		// run removes this prefix plus a colon from the command, so "fs:copy" dispatches as
		// "copy".
		return "fs";
	}
	
	@Override
	public CockpitHttpResponse<CockpitGenericData> run(
			String command, 
			ConsoleParams initialParams, 
			CockpitManagerFeature feature,
			CockpitListenerEvent event, 
			List<CockpitAdapterDataEntry> incomingDataList, 
			CockpitAdapterDataEntry incomingData, 
			CockpitGenericDataHierarchy incomingDataParent) {
		ManagerConfigUtils.getCapability(initialParams);

		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<CockpitGenericData>();
		
		LOGGER.info("File system command run: {}", command);
		// extract param arguments
		String fileLocation = 					(String) 	ParamUtils.getParam(event.getParams(), CommandValues.FILELOCATIONABS.name(), "${" + CommandValues.FILELOCATIONABS.name() + "}");
		String fileName = 						(String) 	ParamUtils.getParam(event.getParams(), CommandValues.FILENAME.name(), "${" + CommandValues.FILENAME.name() + "}");
		
		// Both values are evaluated with the event params as the template context, so a path can
		// be assembled from other params of the same event.
		fileLocation = VelocityTools.evaluate(fileLocation, (Map<String, Object>) null, event.getParams());
		fileName = VelocityTools.evaluate(fileName, (Map<String, Object>) null, event.getParams());
		
		String execute = command;
		// After the prefix is removed the rest is lowercased. For example, "fs:Copy-Directory"
		// becomes "copy-directory", so every case label below must be lowercase.
		execute = StringUtils.replace(execute, getCommandPrefix() + ":", "");
		execute = execute.toLowerCase();
		
		Map<String, String> cockpitProps = null;
		// The event's credentials name the properties profile. A ConfigException is only logged,
		// so the switch still runs with a null cockpitProps.
		String profile = event.getCredentials();
		try {
			cockpitProps = PropertiesHandler.getPropertiesForProfile(initialParams, profile);
		} catch (ConfigException e) {
			LOGGER.error("File system command entries empty in config", e);
		}
				
		// A command that is blank after stripping, or one that matches no case, returns the fresh
		// response unchanged.
		if(StringUtils.isNotBlank(execute)) {
			switch(execute){
				case "copy"				 	: {
									// This overwrites any caller-supplied "filelocation" and
									// "filename" with the resolved values, because copyFileStep
									// reads only these lowercase keys.
									event.addParam("filelocation", fileLocation);
									event.addParam("filename", fileName);
									FilesystemCommandsList fsc = new FilesystemCommandsList();
							    
								    commandResult = copyFileStep(commandResult, cockpitProps, fsc, event);
							
								    if(!commandResult.isSuccess()) {
										LOGGER.error(	"File system command {} failed", execute);
										return commandResult;
									}

									break;
				}
				// copyDirectoryStep reads "sourceFolder" and "targetFolder" itself, so nothing is
				// copied into the params first.
				case "copy-directory"				 	: {
									FilesystemCommandsList fsc = new FilesystemCommandsList();
							    
								    commandResult = copyDirectoryStep(commandResult, cockpitProps, fsc, event);
							
								    if(!commandResult.isSuccess()) {
										LOGGER.error(	"File system command {} failed", execute);
										return commandResult;
									}
			
									break;
				}
				case "delete"				 	: {
									event.addParam("filelocation", fileLocation);
									event.addParam("filename", fileName);
									FilesystemCommandsList fsc = new FilesystemCommandsList();
							    
								    commandResult = deleteFileStep(commandResult, cockpitProps, fsc, event);
							
								    if(!commandResult.isSuccess()) {
										LOGGER.error(	"File system command run failed", execute);
										return commandResult;
									}

									break;
				}
				case "delete-directory"			 	: {
									// Only the folder is stored. If it resolves blank,
									// deleteDirectoryStep falls back to "sourceFolder" and then
									// "targetFolder".
									event.addParam("filelocation", fileLocation);
									FilesystemCommandsList fsc = new FilesystemCommandsList();
							    
								    commandResult = deleteDirectoryStep(commandResult, cockpitProps, fsc, event);
							
								    if(!commandResult.isSuccess()) {
										LOGGER.error(	"File system command {} failed", execute);
										return commandResult;
									}
									
									break;
				}
				case "dump-result-to-file"	 	: {

									// Unlike copy and delete, nothing is stored first, so this
									// step sees only a "filelocation" and "filename" the caller
									// put into the params itself.
									commandResult = dumpResultToFileStep(commandResult, cockpitProps, incomingDataList, event);
							
								    if(!commandResult.isSuccess()) {
										LOGGER.error(	"Dump result to file step failed", execute);
										return commandResult;
									}

									break;
				}
				case "replaceintextfile"	 	: {
									// replaceInTextfile builds its own response and reads
									// FILELOCATIONABS and FILENAME again itself. Its result is
									// returned as is, without the failure log the other branches
									// write.
									commandResult = replaceInTextfile(initialParams, event);
									break;
				}
	            default		                 : {};
			}
		}

		return commandResult;
	}
	
	/**
	 * Reads the whole file, optionally writes a timestamped copy next to it, and applies each rule
	 * in list order to the content in memory. It then overwrites the original file. Every early
	 * exit returns an error before the file is touched.
	 */
	@SuppressWarnings("unchecked")
	private CockpitHttpResponse<CockpitGenericData> replaceInTextfile(ConsoleParams params, CockpitListenerEvent event) {
		Gson gson = GsonCockpit.createDefaultPrettyPrint();
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<CockpitGenericData>();
		
		
		// extract param arguments
		String fileLocation = 								(String) 	ParamUtils.getParam(event.getParams(), CommandValues.FILELOCATIONABS.name(), null);
		String fileName = 									(String) 	ParamUtils.getParam(event.getParams(), CommandValues.FILENAME.name(), null);

		fileLocation = VelocityTools.evaluate(fileLocation, (Map<String, Object>) null, event.getParams());
		fileName = VelocityTools.evaluate(fileName, (Map<String, Object>) null, event.getParams());
		
		String backupString = 								(String) 	ParamUtils.getParam(event.getParams(), "backup", "true");
		// backupString is checked with case-insensitive equals, so "FALSE" turns the backup off,
		// while "no" or "yes" leave the default of true.
		boolean backup = true; // default true
		if(StringUtils.equalsIgnoreCase(backupString, "true") 
				|| StringUtils.equalsIgnoreCase(backupString, "false")) {
			backup = Boolean.valueOf(backupString);
		}
		
		Object replacesRulesObj = 								ParamUtils.getParam(event.getParams(), "replaceRules", null);
		
		List<ReplaceInTextFileEntry> replaceRules = null;
		try {
			  // The raw param, usually a parsed list of maps, is turned back into JSON and parsed
			  // into typed entries. An absent param becomes the JSON text "null", which Gson
			  // parses to null, so it reaches the missing-rules check below. A shape Gson cannot
			  // map throws JsonSyntaxException.
			  replaceRules = gson.fromJson(gson.toJson(replacesRulesObj), new TypeToken<ArrayList<ReplaceInTextFileEntry>>() {}.getType());
		}catch(JsonSyntaxException e) {
			response.setError("Could not convert replaceRules - incorrect structure?");
			LOGGER.error("Could not convert replaceRules - incorrect structure?");
			return response;
		}
		
		// With no FILENAME, FILELOCATIONABS must be the full file path. Otherwise
		// FilenameUtils.concat joins the two parts, so "/etc/app" and "config.txt" give
		// "/etc/app/config.txt". An absolute FILENAME is returned as it stands, and a path concat
		// cannot normalise comes back null, which the blank check then rejects.
		String txtFilePath = StringUtils.isBlank(fileName) ? fileLocation : FilenameUtils.concat(fileLocation, fileName);
		
		if(StringUtils.isBlank(txtFilePath) || replaceRules == null) {
			response.setError("Missing path or replaceRules");
			LOGGER.error("Missing path or replaceRules");
			return response;
		}
		
		// An empty list is not an error. The file is still backed up and rewritten with its
		// content unchanged.
		if(replaceRules.size() == 0) {
			LOGGER.info("No replace rules - just copying files");
		}
		
		String fileContent = FileUtils.getFileToString(txtFilePath);
		
		// Blank content stops the command before any backup is made or anything is written, so a
		// whitespace-only file cannot be processed.
		if(StringUtils.isBlank(fileContent)) {
			response.setError("Filename incorrect or file is empty");
			LOGGER.error("Filename incorrect or file is empty");
			return response;
		}
		
		// Create backup file
		if(backup) {
			// Create file object
			File origFile = new File(txtFilePath);
			
			// The suffix has only minute resolution, so two runs within the same minute aim at the
			// same backup file name.
			String dateNowString = DateUtils.getFormattedDate(DateUtils.now(), "yyyy_MM_dd_HH_mm");
			File backupFile = new File(txtFilePath + "." + dateNowString);
			try {
				// If the backup copy fails, the method returns an error before the original file
				// is changed.
				FileUtils.copyFile(origFile, backupFile);
			} catch (IOException e) {
				response.setError("Could not create backup file");
				LOGGER.error("Could not create backup file");
				return response;
			}
		}
		
		// Do the replacing
		for(ReplaceInTextFileEntry rule : replaceRules) {
			// Rule startsWith "port=" with replaceAfter "8080" turns a line into "port=8080".
			// Adding replaceStartsWith "listen=" gives "listen=8080". replaceStartsWith alone
			// replaces the whole line. With neither set, the line is cut back to startsWith.
			String replacementText = "";
			
			// If a line replacement is found, just work with this
			if(StringUtils.isNotBlank(rule.getReplaceStartsWith())) {
				replacementText =  rule.getReplaceStartsWith();
			} else {
				replacementText = rule.getStartsWith();
			}
			
			// If an ending is found, add it
			if(StringUtils.isNotBlank(rule.getReplaceAfter())) {
				replacementText += rule.getReplaceAfter();
			}
			
			// Build pattern to search for: whole lines starting with the search text
			String searchPattern = "^" + Pattern.quote(rule.getStartsWith()) + ".*$";
			// quoteReplacement keeps "$" and "\" in the replacement text literal. Rules run in
			// list order, so a later rule sees lines already rewritten by earlier ones.
			fileContent = Pattern.compile(searchPattern, Pattern.MULTILINE).matcher(fileContent).replaceAll(Matcher.quoteReplacement(replacementText));
		}
	
		// Dump content
		FileUtils.dumpStringToFile(fileContent, txtFilePath.toString());
		response.setSuccess("Success");
		return response;
	}


	/**
	 * Needs "filelocation", "filename" and "targetFolder". "targetFile" is optional. Paths are
	 * joined with "/", so "/in", "a.csv" and "/out" copy "/in/a.csv" to "/out/a.csv".
	 */
	private CockpitHttpResponse<CockpitGenericData> copyFileStep(
			CockpitHttpResponse<CockpitGenericData> commandResult,
			Map<String, String> cockpitProps,
			FilesystemCommandsList fsc,
			CockpitListenerEvent event) {
		String	sourceFolder = 	(String) ParamUtils.getParam(event.getParams(), "filelocation", null);
		String	sourceFile = 	(String) ParamUtils.getParam(event.getParams(), "filename", null);
		String	targetFolder = 	(String) ParamUtils.getParam(event.getParams(), "targetFolder", null);
		String	targetFile = 	(String) ParamUtils.getParam(event.getParams(), "targetFile", null);

		if (StringUtils.isNotBlank(sourceFolder) && StringUtils.isNotBlank(sourceFile) && StringUtils.isNotBlank(targetFolder)) {
		    boolean prereq = false;
	    	String srcAbsolute = sourceFolder + "/" + sourceFile;
		    String targetAbsolute = targetFolder + "/" + targetFile;
		    if (StringUtils.isBlank(targetFile)) {
		    	targetAbsolute = targetFolder + "/" + sourceFile;
		    }
		    {
					File src = new File(srcAbsolute);
					if (!src.exists()) {
						LOGGER.error("Source file {} does not exist", srcAbsolute);
						commandResult.setError("Source file " + srcAbsolute + " does not exist");
					} else {
						prereq = true;
					}
				}
		    // The target folder is created before the prerequisite check, so it is created even
		    // when the source is missing.
		    FileUtils.createDirectories(targetFolder);
		    if (prereq) {
		    	long srcFileLength = 0;
		    	// wait until the source file has content, at most 100 attempts
		    	for(int i = 100; i > 0; i--) {
					File src = new File(srcAbsolute);
		    		srcFileLength = src.length();
		    		if (srcFileLength>0) {
	
    					try {
    						// The method returns from inside the loop on the first non-empty
    						// reading, whether the copy then succeeds or throws.
    						FileUtils.waitUntilFileIsWriteable(srcAbsolute);
    				        File target = new File(targetAbsolute);
    				        try (InputStream input = new FileInputStream(src); FileOutputStream output = new FileOutputStream(target)) {
    				        // copyLarge returns the number of bytes copied. Success is set only
    				        // for a count above zero.
    				        long copy = IOUtils.copyLarge(input, output);
    				        if (copy>0) {
    				        	commandResult.setSuccess("File "+srcAbsolute+" copied to "+ targetAbsolute);
    				        	LOGGER.info("Copy file result:\n{}", commandResult);
    				        }
    				        }
    					} catch(Exception e) {
    						LOGGER.error("Error when copying:\n"
    								+ " - source folder (req): {},\n"
    								+ " - source File (req): {},\n"
    								+ " - target folder (req): {},\n"
    								+ ", - target file (opt.): {}", sourceFolder, sourceFile, targetFolder, targetFile, e);
    						commandResult.setError("Error copying file: " + e);
					}
					return commandResult;
				} else {
					LOGGER.warn("File {} has {} bytes - wait", srcAbsolute, srcFileLength);
				
					try {
						// An interrupted sleep is ignored and polling goes on.
						Thread.sleep(100);
					} catch(InterruptedException e) {}
				}}
				commandResult.setError("Source file " + srcAbsolute + " is empty");
			}
		} else {
			LOGGER.error("Copying not allowed as value is missing:\n"
					+ " - source folder (req): {},\n"
					+ " - source File (req): {},\n"
					+ " - target folder (req): {},\n"
					+ ", - target file (opt.): {}", sourceFolder, sourceFile, targetFolder, targetFile);
			commandResult.setError("Could not copy file as value is missing");
		}
		return commandResult;
	}
	
	/**
	 * Reads "sourceFolder" and "targetFolder" directly, not the "filelocation" key that the other
	 * steps use. Both must be non-blank.
	 */
	private CockpitHttpResponse<CockpitGenericData> copyDirectoryStep(
			CockpitHttpResponse<CockpitGenericData> commandResult,
			Map<String, String> cockpitProps,
			FilesystemCommandsList fsc,
			CockpitListenerEvent event) {
		String	sourceFolder = 	(String) ParamUtils.getParam(event.getParams(), "sourceFolder", null);
		String	targetFolder = 	(String) ParamUtils.getParam(event.getParams(), "targetFolder", null);

		if (StringUtils.isNotBlank(sourceFolder) && StringUtils.isNotBlank(targetFolder)) {
			try {
				// NullPointerException and IOException from the copy both end as an error response
				// instead of escaping run.
				FileUtils.copyDirectory(new File(sourceFolder), new File(targetFolder));
				commandResult.setSuccess("Directory copied from " + sourceFolder + " to " + targetFolder);
			} catch (NullPointerException | IOException e) {
				commandResult.setError("Could not copy directory from " + sourceFolder + " to " + targetFolder + "due to: " + e);
				LOGGER.error("Could not copy directory from " + sourceFolder + " to " + targetFolder + "due to: " + e);
			}
		} else {
			LOGGER.error("Copying directory not allowed as value is missing:\n"
					+ " - source folder (req): {},\n"
					+ " - target folder (req): {}", sourceFolder, targetFolder);
			commandResult.setError("Could not copy directory as value is missing");
		}
		return commandResult;

	}
	
	private CockpitHttpResponse<CockpitGenericData> deleteDirectoryStep(
			CockpitHttpResponse<CockpitGenericData> commandResult,
			Map<String, String> cockpitProps,
			FilesystemCommandsList fsc,
			CockpitListenerEvent event) {
		// The lookup order is "filelocation", then "sourceFolder", then "targetFolder", so params
		// set up for copy-directory can also drive a later delete.
		String	folder = 	(String) ParamUtils.getParam(event.getParams(), "filelocation", null);
		
		// if folder is blank, fall back to sourceFolder, then to targetFolder
		if(StringUtils.isBlank(folder)) {
			folder = 	(String) ParamUtils.getParam(event.getParams(), "sourceFolder", null);
		}
		
		if(StringUtils.isBlank(folder)) {
			folder = 	(String) ParamUtils.getParam(event.getParams(), "targetFolder", null);
		}
		
		

		if (StringUtils.isNotBlank(folder)) {


			try {
				// IllegalArgumentException, NullPointerException and IOException from the delete
				// are all turned into an error response.
				FileUtils.deleteDirectory(new File(folder));
				commandResult.setSuccess("Deleted directory: " + folder);
			} catch (IllegalArgumentException | NullPointerException | IOException e) {
				commandResult.setError("Could not delete directory: " + folder);
				LOGGER.error("Could not delete directory: " + folder);
			}
		} else {
			LOGGER.error("Deleting directory not allowed as value is missing:\n"
					+ " - filelocation (req)}");
			commandResult.setError("Could not delete directory as value is missing");
		}
		return commandResult;
	}
	
	/**
	 * Deletes "filelocation" + "/" + "filename". Both parts must be non-blank.
	 */
	private CockpitHttpResponse<CockpitGenericData> deleteFileStep(
			CockpitHttpResponse<CockpitGenericData> commandResult,
			Map<String, String> cockpitProps,
			FilesystemCommandsList fsc,
			CockpitListenerEvent event) {
		String	deleteFileInFolder = 	(String) ParamUtils.getParam(event.getParams(), "filelocation", null);
		String	deleteFile = 			(String) ParamUtils.getParam(event.getParams(), "filename", null); 

		if (StringUtils.isNotBlank(deleteFileInFolder) && StringUtils.isNotBlank(deleteFile)) {
		    boolean prereq = false;
	    	String srcAbsolute = deleteFileInFolder + "/" + deleteFile;
    		// The wait for the file to become writeable runs before the existence check, so it
    		// happens even for a file that is not there.
    		FileUtils.waitUntilFileIsWriteable(srcAbsolute);
		    {
		    	File src = new File(srcAbsolute);
				if (!src.exists()) {
					LOGGER.error("Delete file {} does not exist", srcAbsolute);
					// A missing file is reported through setSuccess, so run does not treat it as a
					// failure and does not return early.
					commandResult.setSuccess("Delete file " + srcAbsolute + " does not exist");
				} else {
					prereq = true;
				}
			}
		    if (prereq) {
		    	try {
		    		// forceDelete throws IOException when the file cannot be removed, and that
		    		// exception becomes the error text.
		    		FileUtils.forceDelete(new File(srcAbsolute));
		    		commandResult.setSuccess("File "+deleteFileInFolder+" deleted");
				} catch(IOException e) {
					LOGGER.error("Deleting failed:\n"
    								+ " - file folder (req): {},\n"
    								+ " - file name (req): {}", deleteFileInFolder, deleteFile);
					commandResult.setError("Deleting failed:" + e);
    					
		    	}
		    }
		} else {
			LOGGER.error("Deleting not allowed as value is missing:\n"
					+ " - file folder (req): {},\n"
					+ " - file name (req): {}", deleteFileInFolder, deleteFile);
			commandResult.setError("Deleting not allowed as value is missing");
		}
		return commandResult;
	}

	/**
	 * Writes the incoming data list, wrapped in a CockpitAdapterDataMap, as pretty-printed JSON to
	 * "filelocation" plus "filename".
	 */
	private CockpitHttpResponse<CockpitGenericData> dumpResultToFileStep(
			CockpitHttpResponse<CockpitGenericData> commandResult,
			Map<String, String> cockpitProps,
			List<CockpitAdapterDataEntry> incomingDataList,
			CockpitListenerEvent event) {
		
		String saveFolderLocation = (String) ParamUtils.getParam(event.getParams(), "filelocation", null);
		String saveFile = (String) ParamUtils.getParam(event.getParams(), "filename", null);
		String format = (String) ParamUtils.getParam(event.getParams(), "format", "json");
		if (StringUtils.isNotBlank(saveFolderLocation) && StringUtils.isNotBlank(saveFile)) {
			String absoluteFileLocationPath = saveFolderLocation;
			// A "/" is added only when missing, so "/tmp/out" and "/tmp/out/" with "r.json" both
			// give "/tmp/out/r.json".
			if(!StringUtils.endsWith(absoluteFileLocationPath, "/")) {
				absoluteFileLocationPath += "/";
			}
			absoluteFileLocationPath += saveFile;
			CockpitAdapterDataMap dataResult = new CockpitAdapterDataMap();
			dataResult.setData(incomingDataList);
			// The format defaults to "json". Any other format, or a blank folder or name, writes
			// nothing and leaves commandResult as it was passed in.
			if(StringUtils.equalsIgnoreCase(format, "json")) {
				Gson gson = GsonCockpit.createDefaultPrettyPrint();
				FileUtils.dumpStringToFile(gson.toJson(dataResult), absoluteFileLocationPath);
				commandResult.setSuccess("Result saved to " + absoluteFileLocationPath);
			}
		}
		return commandResult;
		
	}

}
