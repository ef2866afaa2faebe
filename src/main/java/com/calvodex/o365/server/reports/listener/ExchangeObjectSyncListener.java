/*
 * Builds an Exchange PowerShell command for one report and account, narrows its filter to objects
 * changed after the stored GENERATION_TIME minus one hour unless a full sync is forced, and runs
 * it through PSNativeHandler with this listener receiving the rows. The command template carries
 * %Filter%, %subFilter%, %NameFilter% and %NameFilterAnd% placeholders, which are filled in that
 * order. When the EXO module cannot be used, the run is split into one call per leading name
 * letter plus a final call for every other name, all sharing one NativeException. The finally
 * block completes the report, records the error and releases the session whether or not the run
 * threw.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExchangeObjectSyncListener extends AbstractListener {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Set at the start of run as the inverse of EXO-module availability; when true, the name
	 * placeholders stay in the filters and the command is run once per name prefix.
	 */
	private boolean requireNameFilter = true;

	@Override
	public void run() {
		JSONObject errorMessage = null;
		try {
			boolean isEXOModule = PSNativeHandler.canUseEXOModule(sessionInfo.credential, sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), PSNativeHandler.proxyConfigured);
			requireNameFilter = !isEXOModule;
			String command = CommandHandler.buildCommand(reportId, loginId, reportProps);
            Long generationStartTime = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0));
            // Reads at most one row (Range(1,1)) for this report and account with the STATUS
            // criterion on SUCCESS, taken first in GENERATION_END_TIME sort order; with no such
            // row generationStartTime stays null and a full sync follows.
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false));
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "GENERATION_END_TIME"), false));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setRange(new Range(1, 1));
            DataObject genObj = CommonUtil.getPersistenceLite().get(selectQuery);
            if (!genObj.isEmpty()) {
                Row generationRow = genObj.getFirstRow("O365ReportGenerationDetails");
                generationStartTime = (Long)generationRow.get("GENERATION_TIME");
                // Steps back one hour so the change filter overlaps the previous run, e.g.
                // 1,700,000,000,000 becomes 1,699,996,400,000.
                generationStartTime = generationStartTime - 3600000L;
            }
			if  (!isForceFullSync() && generationStartTime != null) {
				// we just need to change the command with WhenChangedUTC -gt DateTimeFilter
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
				sdf.applyPattern("MM/dd/yyyy HH:mm:ss");
				// With name filtering the time clause leaves %NameFilterAnd% inside the quoted
				// -Filter for the per-letter loop to replace; without it the quoted filter is
				// closed right after the UTC time.
				command = command.replaceAll("%Filter%", " -Filter " + "\"" + "WhenChangedUTC -gt " + "'" + sdf.format(new Date(generationStartTime)) + (requireNameFilter ? "' %NameFilterAnd%\" " : "'\""));
				command = command.replaceAll("%subFilter%", " -and " + "WhenChangedUTC -gt " + "'" + sdf.format(new Date(generationStartTime)) + (requireNameFilter ? "' %NameFilterAnd%" : "'"));
			} else {
				// A full sync adds no time clause, and with the EXO module the placeholders are
				// removed entirely.
				command = command.replaceAll("%Filter%", requireNameFilter ? "-Filter \"%NameFilter%\"" : "");
				command = command.replaceAll("%subFilter%", requireNameFilter ? "%NameFilterAnd%" : "");
			}
			if (isEXOModule) {
				if ("O365_MAILBOX_PROXY_REPORT".equalsIgnoreCase(title)) {
					// The (?i) flag matches the cmdlet in any case, and the trailing space in the
					// pattern means only "Get-Mailbox " followed by a space is swapped for
					// Get-EXOMailbox with an explicit property list.
					command = command.replaceAll("(?i)Get-Mailbox ", "Get-EXOMailbox -Properties AcceptMessagesOnlyFrom,AddressBookPolicy,Alias,ArchiveDatabase,ArchiveGuid,ArchiveName,ArchiveQuota,ArchiveState,ArchiveStatus,ArchiveWarningQuota,AuditAdmin,AuditDelegate,AuditEnabled,AuditLogAgeLimit,AuditOwner,CustomAttribute1,CustomAttribute10,CustomAttribute11,CustomAttribute12,CustomAttribute13,CustomAttribute14,CustomAttribute15,CustomAttribute2,CustomAttribute3,CustomAttribute4,CustomAttribute5,CustomAttribute6,CustomAttribute7,CustomAttribute8,CustomAttribute9,DataEncryptionPolicy,Database,DeliverToMailboxAndForward,DisplayName,DistinguishedName,EndDateForRetentionHold,ExchangeGuid,ExtensionCustomAttribute1,ExtensionCustomAttribute2,ExtensionCustomAttribute3,ExtensionCustomAttribute4,ExtensionCustomAttribute5,ExternalDirectoryObjectId,ForwardingAddress,ForwardingSmtpAddress,Guid,HasPicture,HiddenFromAddressListsEnabled,Identity,IsSoftDeletedByRemove,IssueWarningQuota,LegacyExchangeDN,LitigationHoldDate,LitigationHoldDuration,LitigationHoldEnabled,LitigationHoldOwner,MailTip,MaxReceiveSize,MaxSendSize,PrimarySmtpAddress,ProhibitSendQuota,ProhibitSendReceiveQuota,RecipientLimits,RecipientTypeDetails,RecoverableItemsQuota,RecoverableItemsWarningQuota,RejectMessagesFrom,RetentionComment,RetentionHoldEnabled,RetentionPolicy,RetentionUrl,SkuAssigned,UseDatabaseRetentionDefaults,UserPrincipalName,WhenCreatedUTC,GrantSendOnBehalfTo ");
				}
				else if ("EX_RECIPIENTS".equalsIgnoreCase(title)) {
					command = command.replaceAll("(?i)Get-Recipient ", "Get-EXORecipient -Properties DisplayName,EmailAddresses,RecipientTypeDetails,RecipientType,ExchangeGuid,PrimarySmtpAddress,Guid,Identity,ExternalDirectoryObjectId  ");
				}
			}
			NativeException ne = new NativeException();
			if (requireNameFilter) {
				char lastLoop = 'z';
				if ("O365_GET_USER_PROXY_REPORT".equalsIgnoreCase(title)) {
					// For this report letters x, y and z are not queried singly, so names starting
					// with them fall into the final inverse call.
					lastLoop = 'w';
				}
				StringBuilder inverseFilter = new StringBuilder();
				// The stop flag is checked before each letter, so a stop leaves later letters
				// unqueried; inverseFilter grows by one NotLike clause per letter actually run.
				for (char nameStart = 'a'; nameStart <= lastLoop && !isStopped(); nameStart++) {
					String filter = " Name -Like '" + nameStart + "*' ";
					if (nameStart == 'a') {
					  inverseFilter.append(" Name -NotLike '" + nameStart + "*'");
					} else {
					  inverseFilter.append(" -and Name -NotLike '" + nameStart + "*'");
					}
					String finalCmdlet = command;
					finalCmdlet = finalCmdlet.replaceAll("%NameFilterAnd%", " -and " + filter);
					finalCmdlet = finalCmdlet.replaceAll("%NameFilter%", filter);
					PSNativeHandler.executeCommandAsync(finalCmdlet, CommandHandler.getColumns(reportId), sessionInfo, this.sessionType, ne, this, false);
				}
				// Catches names matching none of the queried prefixes, e.g. those starting with a
				// digit; it is skipped when stopped because inverseFilter would then cover only
				// the letters already run.
				if (!isStopped()) {
					String finalCmdlet = command;
					finalCmdlet = finalCmdlet.replaceAll("%NameFilterAnd%", " -and " + inverseFilter.toString());
					finalCmdlet = finalCmdlet.replaceAll("%NameFilter%", inverseFilter.toString());
					PSNativeHandler.executeCommandAsync(finalCmdlet, CommandHandler.getColumns(reportId), sessionInfo, this.sessionType, ne, this, false);
				}
			} else {
				PSNativeHandler.executeCommandAsync(command, CommandHandler.getColumns(reportId), sessionInfo, this.sessionType, ne, this, false);
			}
		    errorMessage = ne.getErrorMessage();
		} catch (Exception e) {
			// Any earlier collected error is replaced by this generic message.
			errorMessage = new JSONObject().put("NATIVE_ERROR_MESSAGE", "Unexpected error occurred");
			logger.log(Level.SEVERE, "Exception in ExchangeObjectSyncListener run", e);
		} finally {
			completeReport();
			setErrorMessage(this.generationId, errorMessage);
			this.sessionInfo.releaseSession();
			removeRunningReport();
		}
	}
}
