/*
 * Stages an outgoing email on disk and then hands it to a queue folder. prepareMail builds a
 * folder named by the mail id under the prepare root, copies each attachment into its Attachments
 * subfolder and writes the email beside them as pretty-printed JSON. Only after that does it move
 * the whole folder under the queue root, so the folder reaches the queue location with its
 * attachments and JSON already written. isInsideFolder guards each attachment copy against file
 * names that resolve outside the attachment folder.
 */
package com.welvoza.manager.commander.commands.mail;

import com.google.gson.Gson;

import io.promind.adapter.facade.domain.module_1_1.comm.comm_email.ICOMMEMail;
import io.promind.adapter.facade.domain.module_1_1.content.content_document.ICONTENTDocument;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(MailHelper.class);

    /**
     * Returns the prepare root on success and null when an attachment copy or the final move
     * fails; a failed copy leaves the partly filled prepare folder where it is. An attachment that
     * fails the containment check is logged and skipped, and the call goes on.
     */
    public static String prepareMail(final String mailId, final ICOMMEMail email, final String mailPrepareFolder, final String mailQueueFolder) {

        Gson gson = GsonCockpit.createDefaultPrettyPrint();

        String mailFolder = mailPrepareFolder + "/" + mailId;
        String mailAttachmentFolder = mailFolder + "/Attachments/";

        // Creating the deeper Attachments path also creates the mail folder that the JSON is
        // written into, even when the email has no attachments.
        FileUtils.createDirectories(mailAttachmentFolder);

        // copy all attachments to the mail folder
        if(email.getAttachments() != null) {
            for(ICONTENTDocument attachment : email.getAttachments()) {

                String sourceFileLocation = attachment.getRelFileLocation();
                String destFileLocation = mailAttachmentFolder;

                File sourceFile = new File(sourceFileLocation);
                // The file name is appended as given, so a name containing ../ can resolve above
                // the attachment folder; the check below catches that case.
                File destFile = new File(destFileLocation + "/" + attachment.getFileName()); 

                try {
                    if (!isInsideFolder(new File(mailAttachmentFolder), destFile)) {
                        LOGGER.error("Attachment file name {} does not resolve to a location inside {}", attachment.getFileName(), destFileLocation);
                        continue;
                    }
                    FileUtils.copyFile(sourceFile, destFile);
                } catch (IOException e) {
                    LOGGER.error("Error when copying attachment from {} to {}", sourceFileLocation, destFileLocation, e);
                    return null;
                }
            }
        }

        // write json as file
        FileUtils.dumpStringToFile(gson.toJson(email), mailFolder +"/COMMEMail.json");

        File mailPrepareFolderFile = new File(mailFolder);
        File mailSendFolderFolder = new File(mailQueueFolder + "/" + mailId);

        try {
            FileUtils.moveDirectory(mailPrepareFolderFile, mailSendFolderFolder);
        } catch (Exception e) {
            LOGGER.error("Error when moving folder", e);
            return null;
        }

        return mailPrepareFolder;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test. Path.startsWith matches whole name elements, so /a/bc is not counted as inside /a/b.
     */
    private static boolean isInsideFolder(final File folder, final File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    }
}
