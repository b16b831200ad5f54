/*
 * Runs the c365 and ga commands through ManagerEventProcessor.processEvent and checks what the
 * Cockpit server in Standin receives. run swaps DIR in the event JSON for the temp folder, and it
 * can add one input record built from name/value pairs. It passes a client from
 * ClientUtils.getClient for the cc worker. posted() reads what arrived on a REST path with quotes
 * unescaped. Standin.admin is given a query and a body before calls that read a process, topic or
 * export. Events that ask for credentials "down" use the profile setUp appends, pointing at
 * localhost port 1.
 */
package com.welvoza.manager.commander.commands.cockpit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.Standin;
import com.welvoza.manager.commander.TestFiles;
import com.welvoza.manager.commander.commands.mail.MailHelper;
import com.welvoza.manager.commander.utils.ClientUtils;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;

import io.promind.adapter.facade.domain.module_1_1.comm.comm_email.COMMEMailImpl;
import io.promind.adapter.facade.domain.module_1_1.content.content_document.CONTENTDocumentImpl;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFolderListener;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The c365 commands run through the event processor against the Cockpit server stand-in.
 */
class CockpitCommandsTest {

	/**
	 * Shared by all tests and set once in setUp.
	 */
	private static ConsoleParams params;
	private static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		// The worker name cc shows up later as workerId=cc and as contextKey CC.
		params = Standin.params("cc");
		// a profile of a Cockpit server that does not answer
		TestFiles.write(TestFiles.BASE.resolve("cc-dev.properties"), TestFiles.read(TestFiles.BASE.resolve("cc-dev.properties")) + "down.host=localhost\ndown.port=1\n");
		dir = Files.createTempDirectory("c365");
		TestFiles.write(dir.resolve("in/a.pdf"), "%PDF");
		// logo.png sits directly in att and deep.png one folder deeper, so the test can see that
		// nested attachments are uploaded too.
		TestFiles.write(dir.resolve("in/att/logo.png"), "PNG");
		TestFiles.write(dir.resolve("in/att/sub/deep.png"), "PNG");
		// T1 is a topic feature that get-jobs-for-topics looks up in checkHealthAndJobsForTopics.
		TestFiles.write(TestFiles.BASE.resolve("cc.capabilities.json"),
				"{\"features\":{\"T1\":{\"available\":[\"topic\"],\"onExecute\":{\"perform\":\"c365:process-input\"}}}}");
	}

	/**
	 * record holds alternating names and values; for example ("who", "ann") adds who=ann under the
	 * record id "". An odd count makes record[i + 1] run past the array.
	 */
	static CockpitHttpResponse<CockpitGenericData> run(String eventJson, String... record) {
		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson(eventJson.replace("DIR", dir.toString()), CockpitListenerEvent.class);
		CockpitGenericDataHierarchy input = null;
		if (record.length > 0) {
			CockpitAdapterDataMap dataMap = new CockpitAdapterDataMap();
			for (int i = 0; i < record.length; i += 2) {
				dataMap.addDataEntry("", record[i], record[i + 1]);
			}
			input = new CockpitGenericDataHierarchy();
			input.setDataMap(dataMap);
		}
		return ManagerEventProcessor.processEvent(null, event, params, "test", null, null, ClientUtils.getClient(params, null, null), null, input);
	}

	private static String posted(String restPath) {
		return Standin.received(restPath).replace("\\\"", "\"");
	}

	@Test
	void uploadContentUploadsAttachmentsAndUpdatesObject() {
		// The set block uses $FILENAME, so the document is expected to be named "Doc a.pdf".
		// Attachments from att are tied to record R7.
		CockpitHttpResponse<CockpitGenericData> response = run("{\"perform\":\"c365:upload-content\",\"params\":{\"FILELOCATIONABS\":\"DIR/in\","
				+ "\"FILENAME\":\"a.pdf\",\"contextKey\":\"CRM\",\"contextRecordId\":\"R7\",\"attachmentsDir\":\"att\",\"set\":{\"objname\":\"Doc $FILENAME\"}}}");
		assertTrue(response.isSuccess());
		// The object updated by set keeps the id of the uploaded content.
		String id = response.getResult().getDataEntryValueAsString("cockpitId");
		assertEquals(id, response.getResult().getDataEntryValue("contentCockpitId"));
		String images = posted("contentapp/module_1_1-content-content_image");
		// Each image is posted with contextId made of the record id and the file name, including
		// the one from the sub folder.
		assertTrue(images.contains("contextId=R7_logo.png"));
		assertTrue(images.contains("contextId=R7_deep.png"), images);
		String document = posted("contentapp/module_1_1-content-content_document");
		assertTrue(document.contains("\"objname\":\"Doc a.pdf\""), document);
		// The document path receives both the main file and the attachment names.
		assertTrue(document.contains("\"objname\":\"logo.png\""));
	}

	@Test
	void uploadContentWithoutSetOnlyUploads() {
		// Without set no object is updated, so contentCockpitId stays absent; a missing file makes
		// the upload fail.
		CockpitHttpResponse<CockpitGenericData> response = run("{\"perform\":\"c365:upload-content\",\"params\":{\"FILELOCATIONABS\":\"DIR/in\",\"FILENAME\":\"a.pdf\"}}");
		assertTrue(response.isSuccess());
		assertNull(response.getResult().getDataEntryValue("contentCockpitId"));
		assertFalse(run("{\"perform\":\"c365:upload-content\",\"params\":{\"FILELOCATIONABS\":\"DIR/in\",\"FILENAME\":\"missing.pdf\"}}").isSuccess());
	}

	@Test
	void preparedMailIsUploadedByQueueWatcher() throws Exception {
		TestFiles.write(dir.resolve("files/report.txt"), "report");
		CONTENTDocumentImpl attachment = new CONTENTDocumentImpl();
		attachment.setRelFileLocation(dir.resolve("files/report.txt").toString());
		attachment.setFileName("report.txt");
		COMMEMailImpl mail = new COMMEMailImpl();
		mail.setMailSubject("Hello");
		mail.addAttachment(attachment);
		Path queue = Files.createDirectories(dir.resolve("queue"));
		// prepareMail copies the attachment into queue/m1/Attachments, which the next line checks.
		MailHelper.prepareMail("m1", mail, dir.resolve("prepare").toString(), queue.toString());
		assertTrue(Files.exists(queue.resolve("m1/Attachments/report.txt")));
		// a mail of that id is queued already, so this one is not
		assertNull(MailHelper.prepareMail("m1", mail, dir.resolve("prepare").toString(), queue.toString()));

		// The watcher's onCreate uploads the queued folder, takes attachments from Attachments and
		// adds mailTo; skipIf is empty.
		CockpitManagerFolderListener watcher = GsonCockpit.createDefault().fromJson("{\"type\":\"folder\",\"location\":\"" + queue + "\",\"events\":"
				+ "{\"onCreate\":{\"perform\":\"c365:upload-content\",\"skipIf\":\"\",\"params\":{\"attachmentsDir\":\"Attachments\",\"set\":{\"mailTo\":\"a@b.c\"}}}}}",
				CockpitManagerFolderListener.class);
		watcher.setKey("queue");
		// processFiles is called directly on the queued m1 folder with the default ignore list,
		// without any running watcher.
		ManagerEventProcessor.processFiles(queue.resolve("m1"), watcher, "onCreate", params, ManagerEventProcessor.getIgnoreFiles());
		String mails = posted("commapp/module_1_1-comm-comm_email");
		assertTrue(mails.contains("\"mailSubject\":\"Hello\""), mails);
		assertTrue(mails.contains("\"mailTo\":\"a@b.c\""));
		// The attachment is expected by reference, as an array of objects naming report.txt.
		assertTrue(mails.contains("\"attachmentsByRef\":[{") && mails.contains("\"objname\":\"report.txt\""));
	}

	@Test
	void startProcessPostsParamsWithUploadedFileRef() {
		Standin.admin("process?id=onboard&name=Onboard", "{\"data\":[]}");
		// convertParams "$value$value" turns x=1 into 11. The ref value is expected as a reference
		// array ending in /primaryContent after uploading a.pdf.
		CockpitHttpResponse<CockpitGenericData> response = run("{\"perform\":\"c365:start-process\",\"key\":\"onboard\",\"convertParams\":{\"x\":\"$value$value\"},"
				+ "\"params\":{\"x\":\"1\",\"FILELOCATIONABS\":\"DIR/in\",\"FILENAME\":\"a.pdf\",\"ref\":\"$c365.uploadFileForRef($event)\"}}");
		assertTrue(response.isSuccess());
		assertTrue(StringUtils.isNotBlank(response.getResult().getDataEntryValueAsString("executionStoreId")));
		String start = posted("processapp/process/onboard/start");
		assertTrue(start.contains("\"key\":\"x\",\"value\":\"11\""), start);
		assertTrue(start.contains("\"key\":\"ref\",\"value\":\"[{") && start.contains("/primaryContent"), start);
	}

	@Test
	void postedObjectsAreBuiltFromParams() throws Exception {
		// $record.who is filled from the input record, so the assignment is posted with person
		// "ann".
		assertTrue(run("{\"perform\":\"c365:invoke-businessunitassignment\",\"params\":{\"businessUnit\":\"BU1\",\"person\":\"$record.who\"}}", "who", "ann").isSuccess());
		assertTrue(posted("organizationapp/assignment").contains("{\"businessUnit\":\"BU1\",\"person\":\"ann\"}"));
		assertTrue(run("{\"perform\":\"c365:log-kpi-metrics\",\"params\":{\"kpiKey\":\"K1\",\"value\":\"4.5\"}}").isSuccess());
		// The string "4.5" is expected to be posted as the number 4.5.
		assertTrue(posted("kpiapp/kpi/bulk").contains("[{\"kpiKey\":\"K1\",\"value\":4.5}]"));
		assertTrue(run("{\"perform\":\"c365:log-event\",\"params\":{\"auditLogEntryAction\":\"A1\",\"sensorKey\":\"S1\",\"sensorValue\":\"1\"}}").isSuccess());
		assertTrue(run("{\"perform\":\"c365:log-service-status\",\"params\":{\"sensorKey\":\"svc\",\"sensorValue\":\"up\"}}").isSuccess());
		String log = posted("auditlog");
		// Both audit entries land on the auditlog path; the first is expected with contextKey CC.
		assertTrue(log.contains("\"auditLogEntryAction\":\"A1\"") && log.contains("\"contextKey\":\"CC\""));
		assertTrue(log.contains("\"sensorKey\":\"svc\",\"sensorValue\":\"up\""));

		Path logFile = TestFiles.write(dir.resolve("log/e.json"), "{\"title\":\"from file\"}");
		// The file's JSON is posted as the entry, and the test then expects the file to be
		// deleted.
		assertTrue(run("{\"perform\":\"c365:log-event-from-file\",\"params\":{\"FILELOCATIONABS\":\"DIR/log\",\"FILENAME\":\"e.json\"}}").isSuccess());
		assertTrue(posted("auditlog").contains("{\"title\":\"from file\"}"));
		assertFalse(Files.exists(logFile));
	}

	@Test
	void processSignalReportsSuccessOfPost() {
		// The data entry success mirrors the outcome of the post; with credentials "down" the
		// result is still present but false.
		CockpitHttpResponse<CockpitGenericData> sent = run("{\"perform\":\"c365:process-signal\",\"params\":{\"signalName\":\"SIG1\"}}");
		assertEquals(true, sent.getResult().getDataEntryValue("success"));
		assertTrue(Standin.received("processapp/signal/message/SIG1").contains("SIG1"));

		CockpitHttpResponse<CockpitGenericData> failed = run("{\"perform\":\"c365:process-signal\",\"credentials\":\"down\",\"params\":{\"signalName\":\"SIG1\"}}");
		assertEquals(false, failed.getResult().getDataEntryValue("success"));
	}

	@Test
	void processInputEchoesAndReturnErrorMatchesFirstCondition() {
		// process-input echoes its params as entries, yet the response is expected to be
		// unsuccessful.
		CockpitHttpResponse<CockpitGenericData> input = run("{\"perform\":\"c365:process-input\",\"params\":{\"a\":\"1\"}}");
		assertFalse(input.isSuccess());
		assertEquals("1", input.getResult().getDataEntryValue("a"));

		// Conditions are tried in order and the first one that renders true sets errorcode. With
		// x=1 both match and E1 wins, while with x=2 the only condition renders nothing and the
		// call succeeds.
		String returnError = "{\"perform\":\"c365:process-return-error\",\"params\":{\"errorProcessing\":["
				+ "{\"condition\":\"#if($data.x == '1')true#end\",\"returnError\":\"E1\"},{\"condition\":\"true\",\"returnError\":\"E2\"}]}}";
		CockpitHttpResponse<CockpitGenericData> matched = run(returnError, "x", "1");
		assertFalse(matched.isSuccess());
		assertEquals("E1", matched.getResult().getDataEntryValue("errorcode"));
		assertTrue(run("{\"perform\":\"c365:process-return-error\",\"params\":{\"errorProcessing\":[{\"condition\":\"#if($data.x == '1')true#end\",\"returnError\":\"E1\"}]}}",
				"x", "2").isSuccess());
	}

	@Test
	void invokeAndProcessResultWritesBlocksInsideSaveTo() {
		// The export body holds blocks of >>>path>>>content<<<. The second block points at
		// ../escape.txt, outside saveTo, and the test expects it not to be written.
		Standin.admin("file?path=/cockpit/service/rest/exportapp/files", ">>>a/b.txt>>>hello<<<>>>../escape.txt>>>no<<<");
		Path out = dir.resolve("out");
		assertTrue(run("{\"perform\":\"c365:invoke-and-process-result\",\"key\":\"/exportapp/files\",\"params\":{\"saveTo\":\"" + out + "\"}}").isSuccess());
		assertEquals("hello", TestFiles.read(out.resolve("a/b.txt")));
		assertFalse(Files.exists(dir.resolve("escape.txt")));
	}

	@Test
	void checkHealthAndJobsForTopics() {
		// With the down profile the health check fails.
		assertTrue(run("{\"perform\":\"c365:check-health\"}").isSuccess());
		assertFalse(run("{\"perform\":\"c365:check-health\",\"credentials\":\"down\"}").isSuccess());

		// Topic T1 yields job k1, and the test expects an error report for k1 carrying
		// workerId=cc. Topic T9 fails, and leaving out topicNames succeeds.
		Standin.admin("externaltasks?topic=T1", "[{\"itemIdentifier\":\"k1\",\"customFields\":[]}]");
		run("{\"perform\":\"c365:get-jobs-for-topics\",\"params\":{\"topicNames\":\"[\\\"T1\\\"]\"}}");
		assertTrue(Standin.received("processapp/externaltasks/task/k1/error").contains("workerId=cc"));
		assertFalse(run("{\"perform\":\"c365:get-jobs-for-topics\",\"params\":{\"topicNames\":\"[\\\"T9\\\"]\"}}").isSuccess());
		assertTrue(run("{\"perform\":\"c365:get-jobs-for-topics\"}").isSuccess());
	}

	@Test
	void genericActionSendsSignalsOfMatchedSteps() {
		// The record has no matchedRules, so no step is expected to send; the GA path then holds
		// only an empty result.
		CockpitHttpResponse<CockpitGenericData> response = run("{\"perform\":\"ga:executeAction\",\"credentials\":\"c365\",\"steps\":["
				+ "{\"itemIdentifier\":\"S1\",\"actionType\":\"MESSAGESIGNAL\",\"messageSignalName\":\"GA1\",\"C365::BODY::orderId\":\"$record.order\"},"
				+ "{\"itemIdentifier\":\"S2\",\"actionType\":\"MESSAGESIGNAL\",\"messageSignalName\":\"GA2\"}]}",
				"parentLogItemIdentifier", "P", "order", "42");
		assertTrue(response.isSuccess());
		// without matched rules nothing is sent
		assertTrue(Standin.received("processapp/signal/message/GA").equals("{\"success\":true,\"result\":[]}"));

		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson("{\"perform\":\"ga:executeAction\",\"credentials\":\"c365\",\"steps\":["
				+ "{\"itemIdentifier\":\"S1\",\"actionType\":\"MESSAGESIGNAL\",\"messageSignalName\":\"GA1\",\"C365::BODY::orderId\":\"$record.order\"},"
				+ "{\"itemIdentifier\":\"S2\",\"actionType\":\"MESSAGESIGNAL\",\"messageSignalName\":\"GA2\"}]}", CockpitListenerEvent.class);
		// matchedRules lists only S1, so only GA1 is sent. Its C365::BODY::orderId key becomes the
		// body field orderId, filled from $record.order as 42.
		CockpitAdapterDataMap dataMap = GsonCockpit.createDefault().fromJson("{\"r\":{\"parentLogItemIdentifier\":\"P\",\"order\":\"42\",\"matchedRules\":[\"S1\"]}}",
				CockpitAdapterDataMap.class);
		CockpitGenericDataHierarchy input = new CockpitGenericDataHierarchy();
		input.setDataMap(dataMap);
		// No client is passed here; the event names credentials c365 itself.
		assertTrue(ManagerEventProcessor.processEvent(null, event, params, "test", null, null, null, null, input).isSuccess());
		assertTrue(posted("processapp/signal/message/GA1").contains("\"body\":\"{\"orderId\":\"42\"}\""));
		assertFalse(Standin.received("processapp/signal/message/GA2").contains("GA2"));
	}

}
