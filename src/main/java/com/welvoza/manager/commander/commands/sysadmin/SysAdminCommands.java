/*
 * Runs the sysadmin manager commands against Active Directory and Exchange, mostly by running
 * bundled PowerShell scripts. run reads connection properties for the event's credentials profile,
 * builds an ApplicationContext and then switches on the command name. Most branches pass the
 * event's evaluated parameters to executeScript. That method copies a script resource to a temp
 * file, or uses a custom script path, runs it through ProcessCommand and returns its response.
 * getnewusername loops over generateUserNamePossibility and checkIfUsernameIsUnique until a free
 * name turns up. getcompliancedifferencesad pairs AD users with DAM accounts loaded over the REST
 * client by ObjectGUID, and builds deviation records through fillComplianceStructure,
 * compareIamSystemMaps and checkAndAddDeviations.
 */
package com.welvoza.manager.commander.commands.sysadmin;

import com.beust.jcommander.internal.Maps;
import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.ProcessCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.model.sysadmin.ADComplianceDeviation;
import com.welvoza.manager.commander.model.sysadmin.ADComplianceGroup;
import com.welvoza.manager.commander.model.sysadmin.ADComplianceInformation;
import com.welvoza.manager.commander.model.sysadmin.ADUser;
import com.welvoza.manager.commander.model.sysadmin.ADUserList;
import com.welvoza.manager.commander.model.sysadmin.ComplianceAccountDeviationType;
import com.welvoza.manager.commander.model.sysadmin.CompliancePropertyDeviationType;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.promind.adapter.facade.domain.module_1_1.dam.dam_account.DAMAccountImpl;
import io.promind.adapter.facade.domain.module_1_1.dam.dam_detail.IDAMDetail;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.gson.model.GenericIncomingData;
import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.model.ObjectRef;
import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.help.HelpContent;
import io.promind.adapter.facade.model.help.HelpContentType;
import io.promind.adapter.facade.model.help.HelpParameter;
import io.promind.adapter.facade.model.help.HelpReturnValue;
import io.promind.adapter.facade.model.help.ParameterDataType;
import io.promind.adapter.facade.model.help.SnippetType;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataEntry;
import io.promind.communication.facade.data.CockpitGenericDataEntryList;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.facade.data.CockpitRestResponse;
import io.promind.communication.facade.result.IMapResult;
import io.promind.communication.facade.result.MapResult;
import io.promind.communication.http.RestApiClientBase;
import io.promind.communication.http.exception.ConfigException;
import io.promind.logging.model.Status;
import io.promind.utils.DateUtils;
import io.promind.utils.FileUtils;
import io.promind.utils.JsonUtils;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager command handler for the "sysadmin" prefix. Each run call builds its own parameter maps
 * and script copies, so the only state kept between calls is the REST client given to the
 * constructor.
 */
public class SysAdminCommands extends ManagerCommandBase implements IManagerCommand {

    private static final long      serialVersionUID = 1L;

    private static final Logger    LOGGER           = LoggerFactory.getLogger(SysAdminCommands.class);
    /**
     * REST client given at construction; searchDAMAccounts is the only reader, so only the
     * compliance branch of run depends on it.
     */
    private RestApiClientBase      client;

    /**
     * Builds the bilingual help: one prerequisites section and two command sections, createAdUser
     * and getNewUsername, each with its parameters, return values and a usage snippet read from a
     * resource folder. The other commands that run handles are not described here.
     */
    @Override
    public Help getHelp() {
        // Arguments go in the order key, German title, German description, English title, English
        // description; the HelpContent calls below follow the same German-then-English pattern.
        Help help = new Help("sysadmin", "Sys Admin Befehle",
                "Die Manager SysAdmin-Befehle bieten Möglichkeiten zur Interaktion mit Microsoft Active Directory und lokalen Microsoft Exchange-Servern.",
                "Sys Admin commands",
                "The Manager SysAdmin Commands offer possibilities to interact with Microsoft Active Directory and local Microsoft Exchange services.");

        HelpContent content = new HelpContent(HelpContentType.PREREQUISITES,
                "PowerShell Umgebung vorbereiten", "Prepare PowerShell environment");
        content.setDescriptionMLString_en(
                "### Windows environment \n  A windows environment as this implementaiton is based on a powershell script, which is automatically placed into a temp direcotory before execution and deleted after execution. \n### Rights \n The user running the manager has to have the necessary rights to interact with the active directory/exchange server.\n### Install Remote Server Administration Tools (RSAT) \n* Open Control Panel -> Programs and Features -> Turn On/Off Windows Features\n* Find \"Remote Server Administration Tools\" and expand it\n* Find \"Role Administration Tools\" and expand it\n* Find \"AD DS And AD LDS Tools\" and expand it\n* Check the box next to \"Active Directory Module For Windows PowerShell\".\n* Click OK and allow Windows to install the feature \n");
        help.addContent(content);

        //----------------------------------

        HelpContent createadusercommand = new HelpContent(HelpContentType.MANAGERCOMMAND, "Active Directory User erstellen (createAdUser)",
                "This command allows the creation of a user in Active Directory. Based on a reference user the new user is then\n* moved into the same organizational unit (OU) and\n* put into the same groups.",
                "Create Active Directory user  (createAdUser)",
                "This command allows the creation of a user in Active Directory. \n Based on a reference user the new user is then\n * moved into the same organizational unit (OU) and\n* put into the same groups.");

        // The boolean after the name is true for parameters that must be given, such as dc, and
        // false for optional ones, such as the custom script path below, which also carries a
        // default.
        HelpParameter param = new HelpParameter(ParameterDataType.STRING, "dc", true, "", "\"server27\", \"10.0.0.111\"", "", "",
                "Name or ip address of active directory domain controller", "");
        createadusercommand.addParameter(param);

        // executeScript and checkIfUsernameIsUnique both read this key; when it is non-blank the
        // bundled script is not copied and the given path is run instead.
        param = new HelpParameter(ParameterDataType.STRING, "customScriptAbsolutePath", false, "\"\"", "", "", "",
                "Path to a powershell script that is used instead of the provided one if a custom implementation should be used", "");
        createadusercommand.addParameter(param);

        param = new HelpParameter(ParameterDataType.STRING, "firstname", true, "", "\"John\"", "", "", "First name of user", "");
        createadusercommand.addParameter(param);

        param = new HelpParameter(ParameterDataType.STRING, "lastname", true, "", "\"Smith\"", "", "", "Last name of user", "");
        createadusercommand.addParameter(param);

        param = new HelpParameter(ParameterDataType.STRING, "adUsername", true, "", "\"j.smith\"", "", "", "Username of ad user", "");
        createadusercommand.addParameter(param);

        param = new HelpParameter(ParameterDataType.STRING, "UPNDetail", false, "", "\"@domain.com\"", "", "",
                "This is only used if no mail parameter is specified. It combines username and this parameter to create an email address (e.g. j.smith@domain.com) for the ad entry. (No exchange account is created)", "");
        createadusercommand.addParameter(param);

        param = new HelpParameter(ParameterDataType.STRING, "mail", false, "\"\"", "\"john.smith@domain.com\"", "", "",
                "Specifies the mail address for the ad entry. Only use this if the mail address format is not based on ad username (see UPNDetail). (No exchange account is created)", "");
        createadusercommand.addParameter(param);

        param = new HelpParameter(ParameterDataType.STRING, "refUser", true, "", "\"j.doe\"", "", "", "Specifies the exisiting ad user from which organizational unit and group memberhips are derived for new users", "");
        createadusercommand.addParameter(param);

        // These return keys describe what the script writes to its output; this class passes the
        // script response on without adding them itself.
        HelpReturnValue retVal = new HelpReturnValue(ParameterDataType.STRING, "adusername", "", "", "Username of new ad user", "");
        createadusercommand.addReturnValue(retVal);

        retVal = new HelpReturnValue(ParameterDataType.STRING, "adusername_password", "", "", "Password of new ad user", "");
        createadusercommand.addReturnValue(retVal);

        retVal = new HelpReturnValue(ParameterDataType.STRING, "email", "", "", "Name of email address stored in ad", "");
        createadusercommand.addReturnValue(retVal);

        help.addContent(createadusercommand);

        // The snippet is read from the classpath folder and file named here and attached to the
        // command's help as a usage example.
        createadusercommand.createSnnippetFromResFile(SnippetType.MGRCOMMANDUSAGE, "createaduser", "Grundlegende Capabilities Konfiguration", "Basic Capabilities configuration", "/snippets/commands/sysadmin/createaduser/", "cockpit-sysadmin-createaduser.capabilities.json");

        //----------------------------------

        HelpContent getnewusernamecommand = new HelpContent(HelpContentType.MANAGERCOMMAND, "Neuen eindeutigen Benutzernamen erhalten (getNewUsername)",
                "Dieses Kommando erzeugt einen eindeutigen Benutzernamen auf Basis einer vorgegebenen Namenkonvention indem es Namensvorschläge gegen ein Zielsystem (z.B. AD) abgleicht.",
                "Get new unique user name (getNewUsername)",
                "This command creates a unique user name based on a predefined naming convention by matching name suggestions against a target system (e.g. AD).");

        // Each HelpContent keeps its own parameter list, so dc and customScriptAbsolutePath are
        // declared again for this command.
        param = new HelpParameter(ParameterDataType.STRING, "dc", true, "", "\"server27\", \"10.0.0.111\"", "", "",
                "Name or ip address of active directory domain controller", "");
        getnewusernamecommand.addParameter(param);

        param = new HelpParameter(ParameterDataType.STRING, "customScriptAbsolutePath", false, "\"\"", "", "", "",
                "Path to a powershell script that is used instead of the provided one if a custom implementation should be used", "");
        getnewusernamecommand.addParameter(param);

        // checkIfUsernameIsUnique acts only on the value AD; any other value makes every
        // suggestion count as taken, so run ends with "No name found".
        param = new HelpParameter(ParameterDataType.STRING, "checkNameInSystem", true, "", "\"AD\"", "", "",
                "Target system for name checking - currently only AD is supported", "");
        getnewusernamecommand.addParameter(param);

        param = new HelpParameter(ParameterDataType.STRING, "namePart1", true, "", "\"John\"", "", "", "First part of name for name generation", "");
        getnewusernamecommand.addParameter(param);

        param = new HelpParameter(ParameterDataType.STRING, "namePart2", true, "", "\"Smith\"", "", "", "Second part for name generation", "");
        getnewusernamecommand.addParameter(param);

        // Matches the fLast branch of generateUserNamePossibility: a variant up to the length of
        // namePart1 takes that many leading letters, and a larger variant appends variant minus
        // that length as a number.
        param = new HelpParameter(ParameterDataType.STRING, "namingConventionScheme", true, "", "\"fLast\"", "", "",
                "`fLast` generates the name the following way: The full namePart2 and as few letters as possible of namePart1 are tried - if no unique username is possible, a number is appended to the first name. Example: `j.smith`, `jo.smith`, `joh.smith`, `john.smith`, `john1.smith`, `john2.smith`, ...", "");
        getnewusernamecommand.addParameter(param);

        retVal = new HelpReturnValue(ParameterDataType.STRING, "newUserName", "", "", "New unique username", "");
        getnewusernamecommand.addReturnValue(retVal);

        help.addContent(getnewusernamecommand);

        getnewusernamecommand.createSnnippetFromResFile(SnippetType.MGRCOMMANDUSAGE, "getnewusername", "Grundlegende Capabilities Konfiguration", "Basic Capabilities configuration", "/snippets/commands/sysadmin/getnewusername/", "cockpit-sysadmin-getnewusername.capabilities.json");

        return help;
    }

    /**
     * Keeps the client for searchDAMAccounts; no other setup happens here.
     */
    public SysAdminCommands(RestApiClientBase client) {
        super();
        this.client = client;
    }

    @Override
    public String getCommandPrefix() {
        return "sysadmin";
    }


    /**
     * Returns early with FAILURE_CANCELLED when the profile properties cannot be loaded or the
     * port is not a number. Otherwise it dispatches on the command name. A name with no matching
     * case falls through the switch, and the fresh empty response is returned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params, CockpitManagerFeature feature,
        CockpitListenerEvent event, List<CockpitAdapterDataEntry> incomingDataList, CockpitAdapterDataEntry incomingData, CockpitGenericDataHierarchy incomingDataParent) {

        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<CockpitGenericData>();

        // The credentials profile named on the event selects the property set that
        // PropertiesHandler resolves.
        String credentialsProfile = event.getCredentials();
        Map<String, String> cockpitProps = null;
        try {
            cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsProfile, getPropertiesForProfile());
        } catch (ConfigException e1) {
            LOGGER.error("SYSADMIN config missing", e1);
            response.setResponseStatus(Status.FAILURE_CANCELLED);
            return response;
        }
        ApplicationContext context;
        try {
            // Each connection property defaults to an empty string, so a missing port reaches
            // Integer.parseInt as "" and is caught below as NumberFormatException.
            context = new ApplicationContext((String) ParamUtils.getParam(cockpitProps, "username", ""), (String) ParamUtils.getParam(cockpitProps, "password", ""),
                (String) ParamUtils.getParam(cockpitProps, "protocol", ""), (String) ParamUtils.getParam(cockpitProps, "host", ""),
                Integer.parseInt((String) ParamUtils.getParam(cockpitProps, "port", "")), null, (String) ParamUtils.getParam(cockpitProps, "dxcontextname", ""),
                (String) ParamUtils.getParam(cockpitProps, "dxcontextidentifier", ""), (String) ParamUtils.getParam(cockpitProps, "cockpitContextKey", ""), null);
        } catch (NumberFormatException e) {
            LOGGER.error("Port no number", e);
            response.setResponseStatus(Status.FAILURE_CANCELLED);
            return response;
        }

        // cmd is the value the switch matches, so cases must be written exactly in the form
        // getCommand returns, such as createaduser.
        final String cmd = getCommand(command);

        final ProcessCommand processCommand = new ProcessCommand();

        File script = null;
        String path = null;
        Gson gson = null;
        // The switch has no default case; unknown commands leave response as created above.
        switch (cmd) {
            case "createaduser":
                // envParams is the event's evaluated parameter map; executeScript passes it to
                // ProcessCommand.executeCommand together with the script path.
                Map<String, Object> envParams = prepareAndEvaluateEnvironmentVariables(event);

                // The mail address is built only when mail is blank and UPNDetail is present, so
                // an explicit mail parameter always wins over the derived one.
                if (StringUtils.isBlank((String) envParams.get("mail")) && envParams.get("UPNDetail") != null) {
                    envParams.put("mail", (String) envParams.get("adUsername") + (String) envParams.get("UPNDetail"));
                }
                response = executeScript("commands/sysadmin/users/copyAdUser.ps1", envParams, event.isDebug());

                break;
            case "expireaduser":
                envParams = prepareAndEvaluateEnvironmentVariables(event);

                // A given expiry date D is replaced by the ISO string for D plus one day before
                // the script runs; without expiryDate the map is passed on unchanged.
                if (envParams.get("expiryDate") != null) {
                    Date nextDay = DateUtils.getDateFromObject(envParams.get("expiryDate"));
                    String nd = DateUtils.addDaysISO(nextDay, 1);
                    envParams.put("expiryDate", nd);
                }
                response = executeScript("commands/sysadmin/users/expireAdUser.ps1", envParams, event.isDebug());
                
                break;                
            case "getadgroups":
                envParams = prepareAndEvaluateEnvironmentVariables(event);

                // A blank filter is replaced by "*" before the script runs.
                if (StringUtils.isBlank((String) envParams.get("filter"))) {
                    envParams.put("filter", "*");
                }            
                response = executeScript("commands/sysadmin/users/getAdGroups.ps1", envParams, event.isDebug());
                
                break;
            case "addadusertogroup":
                envParams = prepareAndEvaluateEnvironmentVariables(event);
                // The group, lookup and Exchange commands pass envParams through unchanged;
                // nothing is checked or added in these branches.
                response = executeScript("commands/sysadmin/users/addAdUserToGroup.ps1", envParams, event.isDebug());
                
                break;
            case "removeaduserfromgroup":
                envParams = prepareAndEvaluateEnvironmentVariables(event);
                response = executeScript("commands/sysadmin/users/removeAdUserFromGroup.ps1", envParams, event.isDebug());
                
                break;
            case "getgroupsaduser":
                envParams = prepareAndEvaluateEnvironmentVariables(event);
                response = executeScript("commands/sysadmin/users/getGroupsAdUser.ps1", envParams, event.isDebug());
                
                break;
            case "getaduser":
                envParams = prepareAndEvaluateEnvironmentVariables(event);
                response = executeScript("commands/sysadmin/users/getAdUser.ps1", envParams, event.isDebug());
  
                break;
            case "getnewusername":
                envParams = prepareAndEvaluateEnvironmentVariables(event);

                // Both values come from the event parameters and are required; if either is blank
                // the error is set and the loop below never runs.
                String namingConventionScheme = (String) envParams.get("namingConventionScheme");
                String checkNameInSystem = (String) envParams.get("checkNameInSystem");

                if (StringUtils.isBlank(namingConventionScheme) || StringUtils.isBlank(checkNameInSystem)) {
                    response.setError("No naming convention or checkNameInSystem provided");
                    return response;
                }

                // variant starts at 1 and rises after each taken name. Reaching 1000 stops the
                // loop, so at most 999 suggestions are checked. A blank suggestion ends the loop
                // at once, and so does a null one, which generateUserNamePossibility returns for a
                // blank namePart1.
                int variant = 1;
                String userSuggestion;
                do {
                    userSuggestion = generateUserNamePossibility(namingConventionScheme, variant, envParams);
                    if (StringUtils.isNotBlank(userSuggestion)) {
                        // The first suggestion reported as unique is returned at once as
                        // newUserName with SUCCESS; later variants are never generated.
                        if (checkIfUsernameIsUnique(checkNameInSystem, userSuggestion, envParams, event)) {
                            CockpitGenericData data = new CockpitGenericData();
                            data.addDataEntry("newUserName", userSuggestion);
                            response.setResult(data, Status.SUCCESS);

                            return response;
                        }
                        variant++;
                        if (variant == 1000) {
                            break;
                        }
                    }
                } while (StringUtils.isNotBlank(userSuggestion));

                // Reached after 999 taken suggestions or after a blank suggestion.
                response.setError("No name found");
                break;
            case "addusermailboxexchange":
                envParams = prepareAndEvaluateEnvironmentVariables(event);
                // Exchange mailbox and alias commands rely on the same script mechanism, so
                // customScriptAbsolutePath also replaces these scripts when set.
                response = executeScript("commands/sysadmin/users/addUserMailboxExchange.ps1", envParams, event.isDebug());

                break;
            case "getmailboxexchange":
                envParams = prepareAndEvaluateEnvironmentVariables(event);
                response = executeScript("commands/sysadmin/users/getMailboxExchange.ps1", envParams, event.isDebug());
                
                break;
            case "addaliasexchange":
                envParams = prepareAndEvaluateEnvironmentVariables(event);
                response = executeScript("commands/sysadmin/users/addAliasExchange.ps1", envParams, event.isDebug());
                
                break;                
            case "removealiasexchange":
                envParams = prepareAndEvaluateEnvironmentVariables(event);
                response = executeScript("commands/sysadmin/users/removeAliasExchange.ps1", envParams, event.isDebug());
                
                break;                
            // Runs a fixed embedded JSON result through the parsing path used for script output.
            // First the trailing JSON is read as a list of key/value entries. If that fails, the
            // whole string is read as a generic map. If that also fails and the text contains
            // "Exception:", error entries are added. The status is SUCCESS on every path.
            case "compliancetest":
                String resultString = " [\n" +
                " { \"key\": \"resultSize\", \"value\": 0 },\n" +
                " { \"key\": \"users\", \"value\": [{\"AccountExpirationDate\":\"\\/Date(1668556800000)\\/\",\"DistinguishedName\":\"CN=Max Sample,OU=Benutzer,DC=corp,DC=example\",\"Enabled\":true,\"mail\":\"Ma.Sample@corp.example\",\"MemberOf\":[\"CN=sys_U_App_Filemaker,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_FireFox,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_GeoCon,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_ConSense,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_IrfanView,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Office365_Teams,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Office365,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Datenbank,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Lobos_Administration,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_Tools_AdobeReader,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_O365_E3_License,OU=sys_Groups for Azure,DC=corp,DC=example\",\"CN=sys_U_Desktop_Citrix,OU=sys_Groups,DC=corp,DC=example\",\"CN=FilemakerSSO,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=News,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=Shared,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=Team SBH,OU=Rollen,OU=Gruppen,DC=corp,DC=example\"],\"Name\":\"Max Sample\",\"ObjectClass\":\"user\",\"ObjectGUID\":\"00000000-0000-4000-8000-000000000001\",\"SamAccountName\":\"ma.sample\",\"UserPrincipalName\":\"ma.sample@corp.example\",\"GivenName\":\"Max\",\"Surname\":\"Sample\",\"SID\":{\"BinaryLength\":28,\"AccountDomainSid\":\"S-1-5-21-1000000000-2000000000-3000000000\",\"Value\":\"S-1-5-21-1000000000-2000000000-3000000000-6144\"},\"kostenstelle\":\"800\",\"employeeNumber\":\"1000\"},{\"AccountExpirationDate\":\"\\/Date(1668556800000)\\/\",\"DistinguishedName\":\"CN=Max Test,OU=Benutzer,DC=corp,DC=example\",\"Enabled\":true,\"mail\":\"Ma.Sample@corp.example\",\"MemberOf\":[\"CN=sys_U_App_Filemaker,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_FireFox,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_GeoCon,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_ConSense,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_IrfanView,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Office365_Teams,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Office365,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Datenbank,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Lobos_Administration,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_Tools_AdobeReader,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_O365_E3_License,OU=sys_Groups for Azure,DC=corp,DC=example\",\"CN=sys_U_Desktop_Citrix,OU=sys_Groups,DC=corp,DC=example\",\"CN=FilemakerSSO,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=News,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=Shared,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=Team SBH,OU=Rollen,OU=Gruppen,DC=corp,DC=example\"],\"Name\":\"Max Sample\",\"ObjectClass\":\"user\",\"ObjectGUID\":\"xxx-0000-4000-8000-000000000001\",\"SamAccountName\":\"ma.sample\",\"UserPrincipalName\":\"ma.sample@corp.example\",\"GivenName\":\"Max\",\"Surname\":\"Test\",\"SID\":{\"BinaryLength\":28,\"AccountDomainSid\":\"S-1-5-21-1000000000-2000000000-3000000000\",\"Value\":\"S-1-5-21-1000000000-2000000000-3000000000-6144\"},\"kostenstelle\":\"800\",\"employeeNumber\":\"1000\"}] }\n" +
                " ]";
                CockpitGenericData resultData = new CockpitGenericData();
                // The raw string is always stored under stdResponse first, so callers see it even
                // when every parse attempt fails.
                resultData.addDataEntry("stdResponse", resultString);

                // check if returnValue is valid JSON
                String jsonPart = JsonUtils.extractJsonFromEndOfString(resultString);
                if (JsonUtils.isJson(jsonPart)) {

                    gson = GsonCockpit.createDefaultPrettyPrint();
                    LOGGER.info("Returned value is JSON:\n{}\nJSON part is:\n{}", resultString, jsonPart);
                    try {
                        // try to map result to Cockpit Data Entries
                        CockpitGenericDataEntryList genericDataResult = gson.fromJson(jsonPart, CockpitGenericDataEntryList.class);
                        // Each parsed key/value pair is appended as its own data entry next to
                        // stdResponse.
                        if (genericDataResult != null && !genericDataResult.isEmpty()) {
                            for (CockpitGenericDataEntry genericDataResultEntry : genericDataResult) {
                                resultData.addDataEntry(genericDataResultEntry);
                            }
                        }
                    } catch (Exception e) {
                        // if it could not be mapped
                        try {
                            // This fallback parses the full resultString, not jsonPart. Every
                            // non-null value is added under the same key stdError, so several
                            // values give several stdError entries.
                            GenericIncomingData genericDataFormat = gson.fromJson(resultString, GenericIncomingData.class);
                            if (genericDataFormat != null && !genericDataFormat.isEmpty()) {
                                for (Map.Entry<String, Object> genericDataEntry : genericDataFormat.entrySet()) {
                                    if (genericDataEntry.getValue() != null) {
                                        CockpitGenericDataEntry genericDataResultEntry = new CockpitGenericDataEntry();
                                        genericDataResultEntry.setKey("stdError");
                                        genericDataResultEntry.setValue(genericDataEntry.getValue().toString());
                                        LOGGER.info("  + {} = {}", genericDataEntry.getKey(), genericDataEntry.getValue());
                                        resultData.addDataEntry(genericDataResultEntry);
                                    }
                                }
                            }
                        } catch (Exception e2) {

                            // errorCode and errorDetails are added only when the text contains
                            // "Exception:"; otherwise the failure is just logged.
                            if (StringUtils.contains(resultString, "Exception:")) {
                                CockpitGenericDataEntry errorResultEntry = new CockpitGenericDataEntry();
                                errorResultEntry.setKey("errorCode");
                                errorResultEntry.setValue("stdError");
                                resultData.addDataEntry(errorResultEntry);

                                errorResultEntry = new CockpitGenericDataEntry();
                                errorResultEntry.setKey("errorDetails");
                                errorResultEntry.setValue(resultString);
                                LOGGER.info("  >>> ERROR: {}", resultString);
                                resultData.addDataEntry(errorResultEntry);
                            }

                            LOGGER.error("Result could not be converted to JSON - please check result:\n {}\n{}", jsonPart, e2);
                        }
                    }
                }
                // SUCCESS is set whatever the parsing outcome; parse problems show only in the
                // entries and the log.
                response.setResult(resultData, Status.SUCCESS);
                break;                
            // Compares AD accounts with IAM accounts of one technical service. AD users come from
            // the parent data, or from embedded sample data in testMode. IAM accounts come from
            // searchDAMAccounts. The result is one ADComplianceInformation per IAM account plus
            // one per AD user without an IAM account.
            case "getcompliancedifferencesad":
                //Get parameters
                envParams = prepareAndEvaluateEnvironmentVariables(event);

                // initialInstallOverride skips the IAM lookup and makes fillComplianceStructure
                // mark every record INITIAL_IMPORT; testMode reads the embedded sample users
                // instead of incoming data.
                boolean initialInstallOverride = ((Boolean) ParamUtils.getParam(event.getParams(), "initialInstallOverride", false));
                boolean testMode = ((Boolean) ParamUtils.getParam(event.getParams(), "testMode", false));
                String adTechServiceCockpitId = (String) ParamUtils.getParam(event.getParams(), "adTechServiceCockpitId", "");
                // A blank id is recorded as an error on the response, but processing continues
                // with the blank id.
                if (StringUtils.isBlank(adTechServiceCockpitId)) {
                    LOGGER.error("No adTechServiceCockpitId parameter provided");
                    response.setError("No adTechServiceCockpitId parameter provided");
                }
                // adAttributes is a JSON array of ADUser property names, such as
                // ["mail","memberOf"]; it decides which AD properties are read and compared. A
                // blank value ends the command early.
                String adAttributesString = (String) ParamUtils.getParam(event.getParams(), "adAttributes", "");
                List<String> relevantAdAttributes = null;
                if (StringUtils.isNotBlank(adAttributesString)) {
                    gson = GsonCockpit.createDefault();
                    relevantAdAttributes = gson.fromJson(adAttributesString, new TypeToken<ArrayList<String>>() {}.getType());
                } else {
                    LOGGER.error("No adAttributes parameter provided");
                    response.setError("No adAttributes parameter provided");
                    return response;
                }

                //Get AD users
                Map<String, ADUser> adAccounts = Maps.newHashMap();
                try {
                    // deleteGsonInstance is called before the Windows-date-format Gson is created
                    // and again in finally, so the special format is bracketed around reading the
                    // AD users.
                    GsonCockpit.deleteGsonInstance();
                    gson = GsonCockpit.createDefaultWithWindowsDateFormat();
                    
                    if (!testMode) {
                        // The users entry must be a List. Each element is written back to JSON and
                        // read again as ADUser, which turns generic maps into typed users and
                        // applies the Windows date format. Anything else records an error and
                        // leaves adAccounts empty.
                        if (incomingDataParent != null && incomingDataParent.getDataEntryValue("users") instanceof List) {
                            for (Object o : (List) incomingDataParent.getDataEntryValue("users")) {
                                String jsonRep = gson.toJson(o);
                                ADUser user = gson.fromJson(jsonRep, ADUser.class);
                                adAccounts.put(user.getObjectGUID(), user);
                            }
                        } else {
                            LOGGER.error("No users list from starting manager command");
                            response.setError("No users list from starting manager command");
                        }
                    }
                    else {
                        String adResponseString = "[{\"AccountExpirationDate\":\"\\/Date(1668556800000)\\/\",\"DistinguishedName\":\"CN=Max Sample,OU=Benutzer,DC=corp,DC=example\",\"Enabled\":true,\"mail\":\"Ma.Sample@corp.example\",\"MemberOf\":[\"CN=sys_U_App_Filemaker,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_FireFox,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_GeoCon,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_ConSense,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_IrfanView,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Office365_Teams,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Office365,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Datenbank,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Lobos_Administration,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_Tools_AdobeReader,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_O365_E3_License,OU=sys_Groups for Azure,DC=corp,DC=example\",\"CN=sys_U_Desktop_Citrix,OU=sys_Groups,DC=corp,DC=example\",\"CN=FilemakerSSO,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=News,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=Shared,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=Team SBH,OU=Rollen,OU=Gruppen,DC=corp,DC=example\"],\"Name\":\"Max Sample\",\"ObjectClass\":\"user\",\"ObjectGUID\":\"00000000-0000-4000-8000-000000000001\",\"SamAccountName\":\"ma.sample\",\"UserPrincipalName\":\"ma.sample@corp.example\",\"GivenName\":\"Max\",\"Surname\":\"Sample\",\"SID\":{\"BinaryLength\":28,\"AccountDomainSid\":\"S-1-5-21-1000000000-2000000000-3000000000\",\"Value\":\"S-1-5-21-1000000000-2000000000-3000000000-6144\"},\"kostenstelle\":\"800\",\"employeeNumber\":\"1000\"},{\"AccountExpirationDate\":\"\\/Date(1668556800000)\\/\",\"DistinguishedName\":\"CN=Max Test,OU=Benutzer,DC=corp,DC=example\",\"Enabled\":true,\"mail\":\"Ma.Sample@corp.example\",\"MemberOf\":[\"CN=sys_U_App_Filemaker,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_FireFox,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_GeoCon,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_ConSense,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_IrfanView,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Office365_Teams,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Office365,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Datenbank,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_App_Lobos_Administration,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_Tools_AdobeReader,OU=sys_Groups,DC=corp,DC=example\",\"CN=sys_U_O365_E3_License,OU=sys_Groups for Azure,DC=corp,DC=example\",\"CN=sys_U_Desktop_Citrix,OU=sys_Groups,DC=corp,DC=example\",\"CN=FilemakerSSO,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=News,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=Shared,OU=Rollen,OU=Gruppen,DC=corp,DC=example\",\"CN=Team SBH,OU=Rollen,OU=Gruppen,DC=corp,DC=example\"],\"Name\":\"Max Sample\",\"ObjectClass\":\"user\",\"ObjectGUID\":\"xxx-0000-4000-8000-000000000001\",\"SamAccountName\":\"ma.sample\",\"UserPrincipalName\":\"ma.sample@corp.example\",\"GivenName\":\"Max\",\"Surname\":\"Test\",\"SID\":{\"BinaryLength\":28,\"AccountDomainSid\":\"S-1-5-21-1000000000-2000000000-3000000000\",\"Value\":\"S-1-5-21-1000000000-2000000000-3000000000-6144\"},\"kostenstelle\":\"800\",\"employeeNumber\":\"1000\"}]";
                        // The embedded sample holds two users with different ObjectGUIDs, so
                        // testMode yields two AD accounts.
                        ADUserList adResponse = gson.fromJson(adResponseString, ADUserList.class);
                        for (ADUser user : adResponse) {
                            adAccounts.put(user.getObjectGUID(), user);
                        }
                    }
                } finally {
                    GsonCockpit.deleteGsonInstance();
                }

                List<ADComplianceInformation> complianceResult = Lists.newArrayList();
                // With initialInstallOverride set, no IAM accounts are loaded, so every AD user
                // goes through the leftover loop below.
                if (!initialInstallOverride) {
                    
                    //Get IDM accounts
                    List<DAMAccountImpl> iamResponse = searchDAMAccounts(adTechServiceCockpitId);
                    
                    for (DAMAccountImpl iamAccount : iamResponse) {
                        Map<String, Object> iamAccountMap = getIDMADAccountDataAsMap(iamAccount);
                        // The GUID comes from an account detail whose detail type is named
                        // ObjectGUID (see getIDMADAccountDataAsMap). A null GUID is recorded as an
                        // error; the account then finds no AD user and is handled as
                        // UNKNOWN_SYSTEM.
                        String guid = (String) iamAccountMap.get("ObjectGUID");
                        if (guid == null) {
                            LOGGER.error("AdUser has no ObjectGUID");
                            response.setError("AdUser has no ObjectGUID");
                        }
                        ADComplianceInformation nextResult = null;
                        // A matched AD user is removed from adAccounts, so the leftover loop below
                        // handles only AD users without an IAM account and no user is reported
                        // twice.
                        if (adAccounts.containsKey(guid)) {
                            ADUser adUser = adAccounts.get(guid);

                            Map<String, Object> adAccountMap = null;
                            try {
                                // If reading the AD properties fails, adAccountMap stays null and
                                // fillComplianceStructure reports the account as UNKNOWN_SYSTEM.
                                adAccountMap = getADAccountDataAsMap(adUser, relevantAdAttributes);
                            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                                LOGGER.error("Error converting AD Map", e);
                                response.setError("Error converting AD Map");
                            }
                            adAccounts.remove(guid);
                            try {
                                nextResult = fillComplianceStructure(adAccountMap, iamAccountMap, adTechServiceCockpitId, initialInstallOverride);
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                LOGGER.error("Error filling compliance Structure", e);
                                response.setError("Error filling compliance Structure");
                            }
                        } else {
                            try {
                                // An IAM account with no AD user is passed with a null system map,
                                // which gives UNKNOWN_SYSTEM, or INITIAL_IMPORT with the override.
                                nextResult = fillComplianceStructure(null, iamAccountMap, adTechServiceCockpitId, initialInstallOverride);
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                LOGGER.error("Error filling compliance Structure", e);
                                response.setError("Error filling compliance Structure");
                            }
                        }
                        if (nextResult != null) {
                            complianceResult.add(nextResult);
                        }
                    }
                }

                // Each remaining user exists only in AD. It is passed with a null IAM map, so
                // fillComplianceStructure sets UNKNOWN_IAM_OWNER and then
                // UNKNOWN_IAM_ACCOUNT_AND_OWNER, the latter kept unless the override applies.
                for (String adId : adAccounts.keySet()) {
                    //If there are users from ad left which are not in the IDM create these objects, with missing IDM information
                    ADUser adUser = adAccounts.get(adId);

                    //Fill defaults for missing fields
                    if (adUser.getKostenstelle() == null) {
                        // The defaults are set on the ADUser before its properties are read. They
                        // reach the result only when kostenstelle, givenName or surname are listed
                        // in adAttributes.
                        adUser.setKostenstelle("9999");
                    }
                    if (adUser.getGivenName() == null) {
                        adUser.setGivenName("Account");
                    }
                    if (adUser.getSurname() == null) {
                        adUser.setSurname("Account");
                    }

                    Map<String, Object> adAccountMap = null;
                    ADComplianceInformation nextResult = null;
                    try {
                        adAccountMap = getADAccountDataAsMap(adUser, relevantAdAttributes);
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        LOGGER.error("Error converting AD Map", e);
                        response.setError("Error converting AD Map");
                    }
                    try {
                        nextResult = fillComplianceStructure(adAccountMap, null, adTechServiceCockpitId, initialInstallOverride);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        LOGGER.error("Error filling compliance structure", e);
                        response.setError("Error filling compliance structure");
                    }

                    if (nextResult != null) {
                        complianceResult.add(nextResult);
                    } else
                    {
                        LOGGER.error("Only ad account present but fillCompliance returned null - should not happen");
                        response.setError("Only ad account present but fillCompliance returned null - should not happen");
                    }
                }

                // Each compliance record is turned into a property-to-value map by
                // PropertyUtils.describe and folded into one data entry keyed by its ObjectGUID.
                CockpitGenericData data = new CockpitGenericData();
                CockpitAdapterDataMap dataResponse = new CockpitAdapterDataMap();
                for (ADComplianceInformation inf : complianceResult) {
                    CockpitAdapterDataEntry dataEntry = null;
                    try {
                        Map<String, Object> properties = PropertyUtils.describe(inf);
                        String propName;
                        for (String key : properties.keySet()) {
                            propName = key;
                            // The entry returned for one property is passed back in for the next,
                            // so the properties of a record build up one entry, which is then
                            // added once.
                            dataEntry = dataResponse.preparedataEntry(dataEntry, inf.getObjectGUID(), propName, properties.get(propName));
                        }
                        dataResponse.addDataEntry(dataEntry);
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        LOGGER.error("Error accessing ADComplianceInformation", e);
                        response.setError("Error accessing ADComplianceInformation");
                    }
                }

                data.setDataMap(dataResponse);
                // If an earlier step left the status at FAILURE_CANCELLED, the data is attached
                // without changing that status; otherwise the response becomes a success with a
                // message.
                if (response.getResponseStatus() == Status.FAILURE_CANCELLED) {
                    response.setResult(data);
                } else {
                    response.setSuccess(data, "Compliance check successfull");
                }
                break;
        }

        return response;
    }

    /**
     * Builds one compliance record. An empty or null system map gives UNKNOWN_SYSTEM. Otherwise
     * each system property is copied, and a missing ownerRef or accountRef in the IAM map sets
     * UNKNOWN_IAM_OWNER or UNKNOWN_IAM_ACCOUNT_AND_OWNER, the later setting winning. With both
     * maps non-empty, DEVIATIONS replaces either. initialInstallOverride replaces everything with
     * INITIAL_IMPORT. A new record is always returned, never null.
     */
    public ADComplianceInformation fillComplianceStructure(Map<String, Object> system, Map<String, Object> iam, String techServiceCockpitId, boolean initialInstallOverride) throws IllegalAccessException, InvocationTargetException {
        ADComplianceInformation inf = new ADComplianceInformation();
        if ((system == null) || (system.size() == 0)) {
            inf.setAccountDeviation(ComplianceAccountDeviationType.UNKNOWN_SYSTEM);
        } else {
            for (String sysPropertyName : system.keySet()) {
                try {
                    // memberOf is matched by exact key and turned into ADComplianceGroup objects,
                    // one per group string; a null list leaves memberOf unset on the record.
                    if (sysPropertyName.equals("memberOf")) {
                        List<String> memberOfList = (List<String>) system.get(sysPropertyName);
                        List<ADComplianceGroup> memberOfObject = Lists.newArrayList();
                        if (memberOfList != null) {
                            for (String group : memberOfList) {
                                memberOfObject.add(new ADComplianceGroup(group));
                            }
                            inf.setMemberOf(memberOfObject);
                        }
                    } else {
                        // A property with no matching bean property on the record raises
                        // NoSuchMethodException and is kept as custom information instead. Access
                        // and invocation errors are thrown to the caller.
                        PropertyUtils.setProperty(inf, sysPropertyName, system.get(sysPropertyName));
                    }
                } catch (NoSuchMethodException e) {
                    inf.addCustomInformation(sysPropertyName, system.get(sysPropertyName));
                }
            }
            if ((iam == null) || (!iam.containsKey("ownerRef"))) {
                inf.setAccountDeviation(ComplianceAccountDeviationType.UNKNOWN_IAM_OWNER);
            } else {
                // ownerRef and accountRef are read as strings from the IAM map and wrapped in
                // ObjectRef; they appear only if an IAM account detail carries these names.
                inf.setOwnerRef(new ObjectRef((String) iam.get("ownerRef")));
            }
            if ((iam == null) || (!iam.containsKey("accountRef"))) {
                inf.setAccountDeviation(ComplianceAccountDeviationType.UNKNOWN_IAM_ACCOUNT_AND_OWNER);
            } else {
                inf.setAccountRef(new ObjectRef((String) iam.get("accountRef")));
            }
        }

        if (techServiceCockpitId != null) {
            inf.setTechServiceRef(new ObjectRef(techServiceCockpitId));
        }

        // compareIamSystemMaps removes matched keys from the system map. It must therefore run
        // after the copy loop above, which still needs every system property.
        if ((system != null) && (iam != null) && (system.size() != 0) && (iam.size() != 0)) {
            inf.setAccountDeviation(ComplianceAccountDeviationType.DEVIATIONS);
            inf.setDeviations(compareIamSystemMaps(system, iam));
        }

        if(initialInstallOverride){
            inf.setAccountDeviation(ComplianceAccountDeviationType.INITIAL_IMPORT);
        }

        return inf;
    }

    /**
     * Walks the IAM keys first, taking and removing each matching system value, then reports the
     * remaining system-only keys against a null IAM value. Example: IAM {mail:a, title:x} and
     * system {mail:b, memberOf:[g]} give MAIL as DEVIATION a/b, TITLE as MISSING_SYTEM and g under
     * MEMBEROF as MISSING_IAM. Keys are matched case-sensitively.
     */
    private List<ADComplianceDeviation> compareIamSystemMaps(Map<String, Object> systemAccountMap, Map<String, Object> iamAccountMap) {
        List<ADComplianceDeviation> deviations = Lists.newArrayList();
        Object valueSystem;
        Object valueIam;
        for (String iamProperty : iamAccountMap.keySet()) {
            valueIam = iamAccountMap.get(iamProperty);
            if (systemAccountMap.containsKey(iamProperty)) {
                valueSystem = systemAccountMap.get(iamProperty);
                // Removing the key here keeps the second loop to properties that only the system
                // map has.
                systemAccountMap.remove(iamProperty);
            } else {
                valueSystem = null;
            }
            checkAndAddDeviations(valueIam, valueSystem, iamProperty, deviations);
        }
        valueIam = null;
        for (String remainingADProperty : systemAccountMap.keySet()) {
            valueSystem = systemAccountMap.get(remainingADProperty);
            checkAndAddDeviations(valueIam, valueSystem, remainingADProperty, deviations);
        }

        return deviations;

    }

    /**
     * Adds any deviations found to the deviations list when that list is non-null, and also
     * returns them; compareIamSystemMaps ignores the return value. Equal non-null values add
     * nothing. Two null values fall through to the scalar case and yield one DEVIATION with both
     * values null.
     */
    private List<ADComplianceDeviation> checkAndAddDeviations(Object iam, Object system, String propertyName, List<ADComplianceDeviation> deviations) {

        if(iam != null && iam.equals(system)) return null; //exact match

        List<ADComplianceDeviation> foundDeviations = Lists.newArrayList();

        //Lists that contain the same entries in different order cannot be compared easily
        //compare them - if they differ compare the entries
        if (iam instanceof List && system instanceof List ) {
            // isEqualCollection ignores order but counts repeats, so [a,b] equals [b,a]. subtract
            // removes one occurrence per match: [a,a,b] minus [a,b] leaves [a]. Each leftover
            // entry becomes its own deviation.
            if (CollectionUtils.isEqualCollection((List<String>) iam, (List<String>) system)) {
                return null;
            } else {
                Collection<String> additionalIAMEntries = CollectionUtils.subtract((List<String>) iam, (List<String>) system);
                Collection<String> additionalSystemEntries = CollectionUtils.subtract((List<String>) system, (List<String>) iam);

                for (String iamEntry : additionalIAMEntries) {
                    ADComplianceDeviation dev = prepareComplianceDeviationObject(iamEntry, null, propertyName);
                    if (deviations != null) {
                        deviations.add(dev);
                    }
                    foundDeviations.add(dev);
                }
                for (String systemEntry : additionalSystemEntries) {
                    ADComplianceDeviation dev = prepareComplianceDeviationObject(null, systemEntry, propertyName);
                    if (deviations != null) {
                        deviations.add(dev);
                    }
                    foundDeviations.add(dev);
                }
                return foundDeviations;
            }
        }

        // When exactly one side is a list, a null other side lists each entry separately. A
        // non-null scalar on the other side is only logged and returns an empty result, so no
        // deviation is recorded for that property.
        if (iam instanceof List || system instanceof List) {
            if (iam instanceof List && system == null){
                for(String iamEntry : (List<String>) iam) {
                    ADComplianceDeviation dev = prepareComplianceDeviationObject(iamEntry, null, propertyName);
                    if (deviations != null) {
                        deviations.add(dev);
                    }
                    foundDeviations.add(dev);
                }
            }
            else if (system instanceof List && iam == null){
                for(String systemEntry : (List<String>) system) {
                    ADComplianceDeviation dev = prepareComplianceDeviationObject(null, systemEntry, propertyName);
                    if (deviations != null) {
                        deviations.add(dev);
                    }
                    foundDeviations.add(dev);
                }
            }
            else
            {
                LOGGER.error("checkAndAddDeviation: List is compared with something else");
            }
            return foundDeviations;
        }

        //Current object
        ADComplianceDeviation dev = prepareComplianceDeviationObject(iam, system, propertyName);
        if (deviations != null) {
            deviations.add(dev);
        }
        foundDeviations.add(dev);

        return foundDeviations;
    }


    /**
     * Chooses the type by which side holds a value: both gives DEVIATION, IAM only MISSING_SYTEM,
     * system only MISSING_IAM, neither DEVIATION. The property name is upper-cased, and
     * Objects.toString with a null default keeps a missing value null rather than "null".
     */
    private ADComplianceDeviation prepareComplianceDeviationObject(Object iam, Object system, String propertyName)
    {
        ADComplianceDeviation dev = new ADComplianceDeviation();

        if (iam != null && system != null) {
            dev.setDeviationType(CompliancePropertyDeviationType.DEVIATION);
        } else if (iam != null) {
            dev.setDeviationType(CompliancePropertyDeviationType.MISSING_SYTEM);
        } else if (system != null) {
            dev.setDeviationType(CompliancePropertyDeviationType.MISSING_IAM);
        } else {
            dev.setDeviationType(CompliancePropertyDeviationType.DEVIATION);
        }

        dev.setPropertyName(StringUtils.upperCase(propertyName));
        dev.setValueIAM(Objects.toString(iam, null));
        dev.setValueSystem(Objects.toString(system, null));

        return dev;
    }

    /**
     * Reads each named property from the ADUser through its bean getter, so names must match
     * ADUser properties, such as memberOf for getMemberOf. One unknown name throws
     * NoSuchMethodException and no map is returned. The names are used as given, so IAM detail
     * names must match them exactly to be paired.
     */
    private Map<String, Object> getADAccountDataAsMap(ADUser adAccount, List<String> relevantAdAttributes) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Map<String, Object> res = Maps.newHashMap();
        for (String attr : relevantAdAttributes) {
            res.put(attr, PropertyUtils.getProperty(adAccount, attr));
        }
        return res;
    }

    /**
     * Flattens an IAM account into the same key space as the AD map: identityName and fullName
     * from the owner, each account detail under its detail type's name with its string value, plus
     * validfrom and validuntil when present. A repeated detail type keeps the last value.
     */
    private Map<String, Object> getIDMADAccountDataAsMap(DAMAccountImpl iamAccount) {
        Map<String, Object> res = Maps.newHashMap();
        if (iamAccount.getOwner() != null) {
            res.put("identityName", iamAccount.getOwner().getSubjectMLString());
            if (iamAccount.getOwner().getIdentityPersonRef() != null) {
                res.put("fullName", iamAccount.getOwner().getIdentityPersonRef().getObjname());
            }
        }

        if (iamAccount.getAccountDetails() != null) {
            for (IDAMDetail detail : iamAccount.getAccountDetails()) {
                if (detail.getDetailTypeRef() != null) {
                    String detailkey = detail.getDetailTypeRef().getObjname();
                    res.put(detailkey, detail.getStringValue());
                }
            }
        }
        if (iamAccount.getValidfrom() != null) {
            res.put("validfrom", iamAccount.getValidfrom());
        }
        if (iamAccount.getValiduntil() != null) {
            res.put("validuntil", iamAccount.getValiduntil());
        }
        return res;
    }

    /**
     * Finds DAM accounts by techServiceId with a URL-encoded query, then fetches each account
     * again by id. The second request asks for details, owner and group memberships, which
     * getIDMADAccountDataAsMap reads. This means one search request plus one request per account
     * found.
     */
    private List<DAMAccountImpl> searchDAMAccounts(String techServiceId) {

        IMapResult<Object> mapResult = new MapResult();
        String queryString = StringUtils.returnEncodedUrl("techServiceId=\"" + techServiceId + "\"");
        CockpitHttpResponse<String> searchResponse = client.getClient().search("/cockpit", DAMAccountImpl.class, "QUERY", queryString, null, 9999, mapResult);
        Type collectionType = new TypeToken<CockpitRestResponse<List<DAMAccountImpl>>>() {}.getType();
        CockpitRestResponse<List<DAMAccountImpl>> response = GsonCockpit.createDefault().fromJson(searchResponse.getResult(), collectionType);
        List<DAMAccountImpl> damAccounts = response.getResult();

        //Load every account again by id, including its details
        List<DAMAccountImpl> damAccountsFull = Lists.newArrayList();
        for (DAMAccountImpl damAccount : damAccounts) {
            // The field list names the relations loaded with each account; accountDetails and
            // owner are the ones read into the comparison map.
            CockpitHttpResponse<String> byId = client.getClient().getById(DAMAccountImpl.class, damAccount.getCockpitId(), "accountDetails,ownertechService,owner,accountGroupMemberships,owner.customFields");
            Type byIdCollectionType = new TypeToken<CockpitRestResponse<DAMAccountImpl>>() {}.getType();
            CockpitRestResponse<DAMAccountImpl> damAccountFullEntry = GsonCockpit.createDefault().fromJson(byId.getResult(), byIdCollectionType);
            damAccountsFull.add(damAccountFullEntry.getResult());
        }

        return damAccountsFull;
    }

    /**
     * Only "AD" is handled; any other system returns false. The candidate is written into
     * envParams as userName, so the shared map keeps the latest suggestion. A resultSize of 0 from
     * getAdUser.ps1, or the custom script when set, means the name is free. A failed script run
     * also returns false, so run goes on to the next variant.
     */
    protected boolean checkIfUsernameIsUnique(String checkNameInSystem, String userSuggestion, Map<String, Object> envParams, CockpitListenerEvent event) {
        ProcessCommand processCommand = new ProcessCommand();
        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<CockpitGenericData>();
        boolean newUsername = false;
        File script = null;
        switch (checkNameInSystem) {
            case "AD":
                envParams.put("userName", userSuggestion);
                String path;

                if (StringUtils.isNotBlank((String) envParams.get("customScriptAbsolutePath"))) {
                    path = (String) envParams.get("customScriptAbsolutePath");
                } else {
                    script = FileUtils.getResourceAsFile("commands/sysadmin/users/getAdUser.ps1", ".ps1");
                    if (script == null) {
                        LOGGER.error("Could not copy ps script");
                        return false;
                    }
                    path = script.getAbsolutePath();
                }

                response = processCommand.executeCommand(path, event.isDebug(), envParams);
                if (script != null) {
                    // The temp copy is deleted after each check; a custom script path leaves
                    // script null and is never deleted.
                    script.delete();
                }
                if (response.isSuccess()) {
                    // resultSize is cast to Double, so the script output must deliver it as a
                    // number; any value other than 0 counts as taken.
                    double results = (Double) response.getResult().getDataEntryValue("resultSize");
                    if (results == 0) {
                        // no user found, so the username does not exist yet
                        return true;
                    } else {
                        LOGGER.info("resultSize:" + response.getResult().getDataEntryValue("resultSize"));
                        return newUsername;
                    }
                } else {
                    LOGGER.error("Error accessing AD");
                    return newUsername;
                }
            default:
                return false;
        }
    }

    /**
     * Returns null when namePart1 is blank or StringUtils.isInteger accepts namePart2; run's loop
     * stops on null. namePart1 is stripped, while namePart2 goes through deleteWhitespace. Both
     * then pass through the same character filters and are lower-cased.
     */
    protected String generateUserNamePossibility(String namingConventionScheme, int variant, Map<String, Object> envParams) {
        String generatedName = null;
        String namePart1 = (String) envParams.get("namePart1");
        String namePart2 = (String) envParams.get("namePart2");

        if (StringUtils.isBlank(namePart1) || StringUtils.isInteger(namePart2)) {
            return null;
        }

        namePart1 = StringUtils.strip(namePart1);
        namePart1 = StringUtils.removeInvalidChars(namePart1);
        namePart1 = StringUtils.removeSpecialCharacters(namePart1);
        namePart1 = StringUtils.lowerCase(namePart1);

        namePart2 = StringUtils.deleteWhitespace(namePart2);
        namePart2 = StringUtils.removeInvalidChars(namePart2);
        namePart2 = StringUtils.removeSpecialCharacters(namePart2);
        namePart2 = StringUtils.lowerCase(namePart2);

        int len1;

        switch (namingConventionScheme) {
            case "fLast":
                // fLast with namePart1 normalized to john and namePart2 to smith: variant 1 gives
                // j.smith, variant 4 john.smith, variant 5 john1.smith and variant 6 john2.smith.
                len1 = namePart1.length();
                if (len1 >= variant) {
                    generatedName = StringUtils.substring(namePart1, 0, variant) + "." + namePart2;
                } else {
                    int nr = variant - len1;
                    generatedName = namePart1 + nr + "." + namePart2;
                }
                break;
            default:
                // Any other scheme is a template whose name-part tokens are replaced. Variant 1
                // removes the number tokens; later variants use variant-2, variant-1 and variant
                // for OPTNUMBER0, 1 and 2. Example:
                // [C365::NAMEPART1].[C365::NAMEPART2][C365::OPTNUMBER1] gives john.smith, then
                // john.smith1, then john.smith2. A template with no number tokens gives the same
                // name for every variant.
                generatedName = namingConventionScheme;
                generatedName = StringUtils.replace(generatedName, "[C365::NAMEPART1]", namePart1);
                generatedName = StringUtils.replace(generatedName, "[C365::NAMEPART2]", namePart2);
                if (variant == 1) {
                    generatedName = StringUtils.remove(generatedName, "[C365::OPTNUMBER0]");
                    generatedName = StringUtils.remove(generatedName, "[C365::OPTNUMBER1]");
                    generatedName = StringUtils.remove(generatedName, "[C365::OPTNUMBER2]");
                } else {
                    generatedName = StringUtils.replace(generatedName, "[C365::OPTNUMBER0]", Integer.toString(variant - 2));
                    generatedName = StringUtils.replace(generatedName, "[C365::OPTNUMBER1]", Integer.toString(variant - 1));
                    generatedName = StringUtils.replace(generatedName, "[C365::OPTNUMBER2]", Integer.toString(variant));
                }
                break;
        }
        return generatedName;
    }    

    /**
     * Runs a bundled script or the custom path with envParams. A bundled script is copied to a
     * temp file that keeps its extension, so the process runner sees .ps1 or .sh. A .sh copy is
     * made executable, and the copy is deleted after the run.
     */
    protected CockpitHttpResponse<CockpitGenericData> executeScript(String scriptPath, Map<String, Object> envParams, boolean isDebug) {
        String path = null;
        File script = null;
        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<CockpitGenericData>();
        ProcessCommand processCommand = new ProcessCommand();

        if (StringUtils.isNotBlank((String) envParams.get("customScriptAbsolutePath"))) {
            path = (String) envParams.get("customScriptAbsolutePath");
        } else {
            String extension = FilenameUtils.getExtension(scriptPath);
            script = FileUtils.getResourceAsFile(scriptPath, "."+extension);
            if (extension.equals("sh")) {
                script.setExecutable(true);
            } 
            // A failed copy returns an error response without running anything.
            if (script == null) {
                response.setError("Could not copy ps script");
                return response;
            }
            path = script.getAbsolutePath();
        }

        response = processCommand.executeCommand(path, isDebug, envParams);
        if (script != null) {
            script.delete();
        }
        return response;
    }
    
    /**
     * Joins host URI, username, password and dxcontextidentifier with underscores into one
     * identifier; a null context gives null.
     */
    public String getUniqueClientName(ApplicationContext applicationContext) {

        String uniqueClientIdentifier = null;
		if (applicationContext != null) {
            String userName = applicationContext.getUsername();
            String password = applicationContext.getPassword();
            String baseUrl = applicationContext.getHostURI();

            uniqueClientIdentifier = baseUrl + "_" + userName + "_" + password + "_" + applicationContext.getDxcontextidentifier();
        }
        
        return uniqueClientIdentifier;
    }


}
