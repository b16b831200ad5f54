/*
 * Runs a console command group that creates a directory user through the Microsoft Graph API and
 * reports outcomes to chat webhooks. run removes the "msgraph:" prefix and gets a client id from
 * profile properties or from event parameters. It then dispatches on the lower-cased command name;
 * createuser is the only recognised one. For createuser it checks and templates the name fields,
 * builds a client with getClient, and posts the account through createUser. getClient either sends
 * a token taken from the context or uses a device-code credential whose challenge is passed to
 * prepareAdminSlack. run sets the two webhook fields on each call, and the two Slack helpers read
 * them, so the helpers rely on run having assigned them first.
 */
package com.welvoza.manager.commander.commands.graph;

import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.DeviceCodeCredential;
import com.azure.identity.DeviceCodeCredentialBuilder;
import com.azure.identity.DeviceCodeInfo;
import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.utils.CustomProperties;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.welvoza.manager.commander.utils.VelocityTools;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.PasswordProfile;
import com.microsoft.graph.models.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionRequest;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.exception.ConfigException;
import io.promind.communication.http.logging.slack.SlackCommands;
import io.promind.communication.http.logging.slack.SlackMessage;
import io.promind.communication.http.logging.slack.message.Attachment;
import io.promind.logging.model.Status;
import io.promind.utils.DateUtils;
import io.promind.utils.JsonUtils;
import io.promind.utils.ParamUtils;

import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command handler for the msgraph prefix; instance fields carry the webhook ids from run to the
 * notification helpers instead of passing them as arguments.
 */
public class MicrosoftGraphCommands extends ManagerCommandBase implements IManagerCommand {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MicrosoftGraphCommands.class);
  
  /**
   * Path suffix appended to the Slack services base URL; when blank, admin notices are only
   * logged.
   */
  private String slackAdminWebhook;
  private String slackErrorWebhook;
  
	@Override
	public Help getHelp() {
		// No help content is provided for this command group, so callers receive null.
		return null;
	}

  @Override
  public String getCommandPrefix() {
    return "msgraph";
  }

  @Override
  public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params, final CockpitManagerFeature feature,
      final CockpitListenerEvent event, final List<CockpitAdapterDataEntry> incomingDataList,
      final CockpitAdapterDataEntry incomingData, final CockpitGenericDataHierarchy incomingDataParent) {
    final CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
    String execute = command;
    // Removes every occurrence of the prefix and then lower-cases, so "msgraph:CreateUser" becomes
    // "createuser" and the switch labels match regardless of case.
    execute = StringUtils.replace(execute, getCommandPrefix() + ":", "");
    execute = execute.toLowerCase();

		ApplicationContext applicationContext = null;
    Gson gson = GsonCockpit.createDefault();
		
		// Context with fixed labels; its client id is filled in below before getClient reads it.
		applicationContext = new ApplicationContext("", "", null, null, 0, null, "MSGRAPH", "MSGRAPH", "MSGRAPH");
		

    if(params.isDebug()) {
      LOGGER.info("execute: {}", execute);
      LOGGER.info("incomingData: {}", incomingData);
    }
    
    // Getting properties from cockpit
    Map<String, String> cockpitProps = null;
    // A missing properties file is only logged; cockpitProps stays null and the client id comes
    // from the event-parameter branch.
    try {
      cockpitProps = 
          PropertiesHandler.getPropertiesForProfile(params, event.getCredentials(), getPropertiesForProfile());
    } catch (ConfigException e1) {
      LOGGER.warn("Properties files missing");
    }
    
		// Both ids default to an empty string, which the Slack helpers treat as no webhook
		// configured.
		slackErrorWebhook = (String)ParamUtils.getParam(event.getParams(), "slackErrorWebhook", "");
		slackAdminWebhook = (String)ParamUtils.getParam(event.getParams(), "slackAdminWebhook", "");

    // securities info needed
    String clientId = null;
    // Profile customParams takes precedence. If it exists but is not JSON or lacks clientId,
    // clientId stays null and processing continues; only the event-parameter branch stops on a
    // blank value.
    if(cockpitProps !=null && 
        cockpitProps.containsKey("customParams") && 
        cockpitProps.get("customParams") != null) {
      Object customParams = cockpitProps.get("customParams").toString();
      
			if(JsonUtils.isJson(customParams.toString())) {
        CustomProperties customProperty = gson.fromJson(customParams.toString(), CustomProperties.class);
        if(customProperty.containsKey("clientId") && 
            customProperty.get("clientId") != null) {
          clientId = customProperty.get("clientId").toString();
        }
			}
    } else {
      clientId = event.getParamAsString("clientId");
			// A blank or missing clientId ends the call here with an error response and an error
			// notification, before any Graph client is built.
			if(StringUtils.isBlank(clientId)) {
        LOGGER.error("No custom property map");
        prepareErrorSlack("Error AAD command", -10001, "No custom property map", 
            "TECHNICAL-COCKPIT", false);
        response.setError("No custom property map");
        return response;
      }
    }
		applicationContext.setClientId(clientId);

    GraphServiceClient client=null;
    switch (execute) {
    
      case "createuser":
      	// Each name parameter is read raw, then passed through VelocityTools.evaluate with the
      	// event parameters, and the blank check applies to the evaluated text.
      	String firstName = (String)ParamUtils.getParam(event.getParams(), "firstName", "");
        firstName = VelocityTools.evaluate(firstName, null, event.getParams());
        if(StringUtils.isBlank(firstName)) {
          LOGGER.error("No first name specified");
          response.setError("No first name specified");
          prepareErrorSlack("Error AAD command createUser", -11002, "No first name specified", 
              "TECHNICAL-COCKPIT", false);
          return response;
        }

      	String lastName = (String)ParamUtils.getParam(event.getParams(), "lastName", "");
        lastName = VelocityTools.evaluate(lastName, null, event.getParams());
        if(StringUtils.isBlank(lastName)) {
          LOGGER.error("No last name specified");
          response.setError("No last name specified");
          prepareErrorSlack("Error AAD command createUser", -11002, "No last name specified", 
              "TECHNICAL-COCKPIT", false);
          return response;
        }

      	String upn = (String)ParamUtils.getParam(event.getParams(), "upn", "");
        upn = VelocityTools.evaluate(upn, null, event.getParams());
        if(StringUtils.isBlank(upn)) {
          LOGGER.error("No upn specified");
          response.setError("No upn specified");
          prepareErrorSlack("Error AAD command createUser", -11002, "No upn specified", 
              "TECHNICAL-COCKPIT", false);
          return response;
        }
        
      	String mailAlias = (String)ParamUtils.getParam(event.getParams(), "mailAlias", "");
        mailAlias = VelocityTools.evaluate(mailAlias, null, event.getParams());
        // For a UPN of the form local@domain the alias becomes the local part; if the UPN has no
        // "@", substringBefore returns the whole UPN.
        if(StringUtils.isBlank(mailAlias)) {
          mailAlias = StringUtils.substringBefore(upn, "@");
        }
        
        String adminMessageHeading = (String)ParamUtils.getParam(event.getParams(), "adminMessageHeading", "");
        adminMessageHeading = VelocityTools.evaluate(adminMessageHeading, null, event.getParams());
        if(StringUtils.isBlank(adminMessageHeading)) {
        	// Default heading for the admin notice that carries the sign-in challenge, naming the
        	// UPN being created.
        	adminMessageHeading = "Authorize for new user:" + upn;
        }

        // Permission scopes for the token; getClient passes them to TokenCredentialAuthProvider
        // only in the device-code path and ignores them when a token is already present.
        List<String> scopes = Lists.newArrayList();
        scopes.add("User.ReadWrite.All");
        scopes.add("Directory.ReadWrite.All");
        
				// In the device-code path the challenge is sent to the admin webhook with
				// adminMessageHeading as its title.
				client = getClient(applicationContext, scopes, adminMessageHeading);
      	// 16-character password from SecureRandom; with start and end both 0, the library picks
      	// its default range and keeps only letters and digits.
      	String password = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
        try {
          // The display name joins first and last name with one space. createUser marks the
          // password for change at first sign-in, and the password is also returned in the result
          // below.
          createUser(client, firstName + " " + lastName, mailAlias, upn, password);
          CockpitGenericData result = new CockpitGenericData();
          result.addDataEntry("newUserUpn", upn);
          result.addDataEntry("newUserPassword", password);
          // Admin notice without a challenge, so only the heading text is posted.
          prepareAdminSlack("User " + upn + " erzeugt", null);
          response.setResult(result, Status.SUCCESS);
        } catch (ClientException e) {
          LOGGER.error("Error creating AAD user " + upn, e);
          response.setError("Error creating AAD user " + upn);
          prepareErrorSlack("Error creating AAD user " + upn, -11000, e.getMessage() + ":", 
              "MSGRAPH", false);
        }
        break;
        
      // An unknown command is logged and reported, and the response is returned as constructed,
      // with neither result nor error set.
      default:
        LOGGER.error("{} not known in {}", execute, getCommandPrefix());
        prepareErrorSlack("Calling unknown Ms Graph command", -10002, "Check your command name!", 
            "TECHNICAL-COCKPIT", false);
    }

    return response;
  }

  /**
   * Builds an enabled account with the display name, alias, UPN and password, requires a password
   * change on first sign-in, and posts it to the users collection. It returns the User that Graph
   * sends back; Graph failures surface as ClientException to the caller.
   */
  public User createUser(GraphServiceClient client, String displayName, String mailAlias, String upn, String password) throws ClientException {
   User user = new User();
   user.accountEnabled = true;
   user.displayName = displayName;
   user.mailNickname = mailAlias;
   user.userPrincipalName = upn;
   PasswordProfile passwordProfile = new PasswordProfile();
   passwordProfile.forceChangePasswordNextSignIn = true;
   passwordProfile.password = password;
   LOGGER.info("Password set for " + upn);
   user.passwordProfile = passwordProfile;
    
   return client.users()
    .buildRequest()
    .post(user);
  }
  
  /**
   * Chooses authentication by whether context.getPassword() holds text. If it does, that value is
   * supplied as the token for every request and scopes and additionalChallengeText go unused.
   * Otherwise a device-code credential for the context's client id is wrapped with the given
   * scopes.
   */
  public GraphServiceClient getClient(final ApplicationContext context, List<String> scopes, final String additionalChallengeText) {
    String jwtToken = context.getPassword();
    GraphServiceClient graphClient = null;
    if(StringUtils.isNotBlank(jwtToken)) {
      IAuthenticationProvider authProvider = new IAuthenticationProvider() {
        
        @Override
        public CompletableFuture<String> getAuthorizationTokenAsync(URL requestUrl) {
          // Already-completed future, since the token needs no fetching.
          CompletableFuture<String> alreadyThere = new CompletableFuture<String>();
          alreadyThere.complete(jwtToken);
          return alreadyThere;
        }
      };

      graphClient =
          GraphServiceClient
          .builder()
          .authenticationProvider(authProvider)
          .buildClient();
    } else {        

      DeviceCodeCredential deviceCodeCredential = new DeviceCodeCredentialBuilder()
          .clientId(context.getClientId())
          .challengeConsumer(challenge -> {
            prepareAdminSlack(additionalChallengeText, challenge);
          })
          .build();
      
      // Token request with no scopes set; the scoped tokens for Graph calls come from the
      // TokenCredentialAuthProvider below.
      TokenRequestContext ctx = new TokenRequestContext(); 
      deviceCodeCredential.getToken(ctx);
      
      final TokenCredentialAuthProvider tokenCredentialAuthProvider =
          new TokenCredentialAuthProvider(scopes, deviceCodeCredential);

      graphClient =
          GraphServiceClient
          .builder()
          .authenticationProvider(tokenCredentialAuthProvider)
          .buildClient();
    }
    
    return graphClient;
  }
  
	/**
	 * Posts the description as text and as a header block to the admin webhook. With a challenge
	 * it adds an attachment listing the verification URL, user code, formatted expiry and the
	 * challenge's own message. Without a webhook, the URL and code are written to the log so the
	 * sign-in can still be completed.
	 */
	private void prepareAdminSlack(final String generalDescription, DeviceCodeInfo challenge) {
		if(StringUtils.isNotBlank(slackAdminWebhook)) {
			// Only the path suffix is configured; the fixed base URL is prepended.
			String webhookUrl = "https://hooks.slack.com/services/" + slackAdminWebhook;
			SlackCommands cmd = new SlackCommands();
			SlackMessage msg = new SlackMessage();
			msg.setText(generalDescription);
			msg.addHeaderBlock(generalDescription);
			if(challenge != null) {
	      Attachment attachment = msg.addAttachment();
	      attachment.setColor("#238823");
				String detailedDescription = "";
				// The expiry arrives as an OffsetDateTime and is converted to a Date for the
				// shared formatter.
				String endTime = DateUtils.getDateTimeFormatted(Date.from(challenge.getExpiresOn().toInstant()));
				detailedDescription += "*Adresse:*\t" + challenge.getVerificationUrl() + "\n";
				detailedDescription += "*Code*:\t\t  " + challenge.getUserCode() + "\n";
				detailedDescription += "*Ablauf:*\t " + endTime + "\n";
				detailedDescription += challenge.getMessage();
	      attachment.setText(detailedDescription);
			}
			cmd.sendMessage(webhookUrl, msg);
		}
		else {
			LOGGER.error("Slack Admin Webhook id is missing - no Slack message sent");
			if(challenge != null) {
				LOGGER.info(challenge.getVerificationUrl() + "\n" +
						"Code: " + challenge.getUserCode());
			}
		}
	}

	/**
	 * Posts to the error webhook with the description and numeric code in the text and header, for
	 * example "Error AAD command: -10001". An attachment holds the error text, a type line and,
	 * when actionNecessary is true, an extra line; every call in run passes false.
	 */
	private void prepareErrorSlack(final String generalDescription, int errorCode, String errorText, 
			String errorType, boolean actionNecessary) {
		if(StringUtils.isNotBlank(slackErrorWebhook)) {
			String webhookUrl = "https://hooks.slack.com/services/" + slackErrorWebhook;
			SlackCommands cmd = new SlackCommands();
			SlackMessage msg = new SlackMessage();
			msg.setText(generalDescription + ": " + errorCode);
			msg.addHeaderBlock(generalDescription + ": " + errorCode);
      Attachment attachment = msg.addAttachment();
      attachment.setColor("#D2222D");
      String blockText = errorText;
			// The type label follows the error text after a blank line.
			blockText += "\n\n*Typ:* " + errorType;
			if(actionNecessary) {
				blockText += "\n*Aktion erforderlich!*";
			}
      attachment.setText(blockText);
			cmd.sendMessage(webhookUrl, msg);
		}
		else {
			LOGGER.error("Slack Error Webhook id is missing - no Slack message sent");
		}
	}
}
