/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http.logging.slack;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.http.CockpitHttpClient;

/** Posts messages to Slack incoming webhooks. */
public class SlackCommands {

	public CockpitHttpResponse<String> sendMessage(String webhookUrl, SlackMessage message) {
		return CockpitHttpClient.postTo(webhookUrl, GsonCockpit.createDefault().toJson(message), null);
	}
}
