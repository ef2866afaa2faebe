-- Schema and seed definitions, run each time the database is opened (idempotent).

CREATE TABLE IF NOT EXISTS O365ReportGenerationDetails (
    REPORT_GENERATION_ID BIGINT AUTO_INCREMENT PRIMARY KEY,
    REPORT_ID BIGINT NOT NULL,
    O365_ACCOUNT_ID BIGINT NOT NULL,
    LOGIN_ID BIGINT,
    STATUS VARCHAR(32),
    GENERATION_TIME BIGINT,
    GENERATION_END_TIME BIGINT,
    LAST_EVENT_DATE_IN_MILLIS BIGINT,
    ERROR_MESSAGE VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS O365AuditGenerationDetails (
    AUDIT_GENERATION_ID BIGINT AUTO_INCREMENT PRIMARY KEY,
    PROFILE_ID BIGINT NOT NULL,
    O365_ACCOUNT_ID BIGINT NOT NULL,
    STATUS VARCHAR(32),
    START_TIME BIGINT,
    END_TIME BIGINT,
    NEXT_START_TIME BIGINT,
    GENERATION_TIME BIGINT,
    GENERATION_END_TIME BIGINT,
    ERROR_MESSAGE VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS O365ProfileDefinitions (
    PROFILE_ID BIGINT PRIMARY KEY,
    PROFILE_DISPLAY_NAME VARCHAR(200),
    CLASS_NAME VARCHAR(200),
    PROFILE_SOURCE_TYPE INT,
    CMDLET VARCHAR(2000),
    ATTRIBUTES VARCHAR(2000),
    TABLE_NAME VARCHAR(100),
    TABLE_INDEX_NAME VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS O365ReportDefinitions (
    REPORT_ID BIGINT PRIMARY KEY,
    TITLE VARCHAR(100),
    REPORT_NAME VARCHAR(100),
    CLASS_NAME VARCHAR(200),
    CMDLET VARCHAR(2000),
    COLUMNS VARCHAR(2000),
    RESULT_TABLE VARCHAR(100),
    RESULT_TABLE_INDEX_NAME VARCHAR(100)
);

-- Data tables: every collected row carries its account and the run that wrote it.
CREATE TABLE IF NOT EXISTS ExchangeAuditLog (O365_ACCOUNT_ID BIGINT, PROFILE_ID BIGINT, AUDIT_GENERATION_ID BIGINT, REPORT_GENERATION_ID BIGINT,
    CreationTime BIGINT, UserIds VARCHAR(500), Operations VARCHAR(200), RecordType VARCHAR(100), AuditData VARCHAR(8000));
CREATE TABLE IF NOT EXISTS SharePointAuditLog (O365_ACCOUNT_ID BIGINT, PROFILE_ID BIGINT, AUDIT_GENERATION_ID BIGINT, REPORT_GENERATION_ID BIGINT,
    CreationTime BIGINT, UserIds VARCHAR(500), Operations VARCHAR(200), RecordType VARCHAR(100), AuditData VARCHAR(8000));
CREATE TABLE IF NOT EXISTS AdminAuditLog (O365_ACCOUNT_ID BIGINT, PROFILE_ID BIGINT, AUDIT_GENERATION_ID BIGINT, REPORT_GENERATION_ID BIGINT,
    RunDate BIGINT, Caller VARCHAR(500), CmdletName VARCHAR(200), ObjectModified VARCHAR(500), Succeeded VARCHAR(10));
CREATE TABLE IF NOT EXISTS MessageTrace (O365_ACCOUNT_ID BIGINT, PROFILE_ID BIGINT, AUDIT_GENERATION_ID BIGINT, REPORT_GENERATION_ID BIGINT,
    Received BIGINT, SenderAddress VARCHAR(500), RecipientAddress VARCHAR(500), Subject VARCHAR(1000), Status VARCHAR(50), MessageTraceId VARCHAR(100));
CREATE TABLE IF NOT EXISTS MailDetailReport (O365_ACCOUNT_ID BIGINT, PROFILE_ID BIGINT, AUDIT_GENERATION_ID BIGINT, REPORT_GENERATION_ID BIGINT,
    "DATE" BIGINT, MessageTraceId VARCHAR(100), SenderAddress VARCHAR(500), RecipientAddress VARCHAR(500), Subject VARCHAR(1000), EventType VARCHAR(100));
CREATE TABLE IF NOT EXISTS O365MailboxReport (O365_ACCOUNT_ID BIGINT, PROFILE_ID BIGINT, AUDIT_GENERATION_ID BIGINT, REPORT_GENERATION_ID BIGINT,
    Guid VARCHAR(64), Name VARCHAR(256), DisplayName VARCHAR(256), PrimarySmtpAddress VARCHAR(256), RecipientTypeDetails VARCHAR(100), WhenChangedUTC BIGINT);
CREATE TABLE IF NOT EXISTS O365RecipientReport (O365_ACCOUNT_ID BIGINT, PROFILE_ID BIGINT, AUDIT_GENERATION_ID BIGINT, REPORT_GENERATION_ID BIGINT,
    Guid VARCHAR(64), Name VARCHAR(256), DisplayName VARCHAR(256), PrimarySmtpAddress VARCHAR(256), RecipientType VARCHAR(100), WhenChangedUTC BIGINT);
CREATE TABLE IF NOT EXISTS O365UserReport (O365_ACCOUNT_ID BIGINT, PROFILE_ID BIGINT, AUDIT_GENERATION_ID BIGINT, REPORT_GENERATION_ID BIGINT,
    Guid VARCHAR(64), Name VARCHAR(256), DisplayName VARCHAR(256), UserPrincipalName VARCHAR(256), WhenChangedUTC BIGINT);
CREATE TABLE IF NOT EXISTS O365UserEmailActivityReport (O365_ACCOUNT_ID BIGINT, PROFILE_ID BIGINT, AUDIT_GENERATION_ID BIGINT, REPORT_GENERATION_ID BIGINT,
    Received BIGINT, SenderAddress VARCHAR(500), RecipientAddress VARCHAR(500), Subject VARCHAR(1000), Status VARCHAR(50), MessageTraceId VARCHAR(100));

-- Audit profile definitions. The first attribute of each is the row's event time.
-- PROFILE_SOURCE_TYPE is the AuditLogSourceType id (2 Exchange, 3 SharePoint) for management profiles.
MERGE INTO O365ProfileDefinitions KEY (PROFILE_ID) VALUES
 (1, 'o365.profiles.exchange_admin_activities', 'com.calvodex.o365.server.profiles.listener.ExchangePeriodicListener', 2,
  '%CustomTimePeriod%;Search-UnifiedAuditLog -StartDate $startDate -EndDate $endDate -RecordType ExchangeAdmin -ResultSize 5000',
  'CreationTime,UserIds,Operations,RecordType,AuditData', 'ExchangeAuditLog', 'exchangeauditlog'),
 (2, 'o365.profiles.admin_audit_log', 'com.calvodex.o365.server.profiles.listener.ExchangePeriodicListener', NULL,
  '%CustomTimePeriod%;Search-AdminAuditLog -StartDate $startDate -EndDate $endDate -ResultSize 5000',
  'RunDate,Caller,CmdletName,ObjectModified,Succeeded', 'AdminAuditLog', 'adminauditlog'),
 (3, 'o365.profiles.message_trace', 'com.calvodex.o365.server.profiles.listener.ExchangePeriodicListener', NULL,
  '%CustomTimePeriod%;Get-MessageTrace -StartDate $startDate -EndDate $endDate -PageSize 5000',
  'Received,SenderAddress,RecipientAddress,Subject,Status,MessageTraceId', 'MessageTrace', 'messagetrace'),
 (4, 'o365.profiles.atp_mail_detail', 'com.calvodex.o365.server.profiles.listener.ExchangePeriodicListener', NULL,
  '%CustomTimePeriod%;Get-MailDetailATPReport -StartDate $startDate -EndDate $endDate -PageSize 5000',
  'Date,MessageTraceId,SenderAddress,RecipientAddress,Subject,EventType', 'MailDetailReport', 'maildetailreport'),
 (5, 'o365.profiles.sharepoint_file_activities', 'com.calvodex.o365.server.profiles.listener.ExchangePeriodicListener', 3,
  '%CustomTimePeriod%;Search-UnifiedAuditLog -StartDate $startDate -EndDate $endDate -RecordType SharePointFileOperation -ResultSize 5000',
  'CreationTime,UserIds,Operations,RecordType,AuditData', 'SharePointAuditLog', 'sharepointauditlog');

-- Report definitions. %Filter%, %subFilter% and %CustomTimePeriod% are filled by the report's listener.
MERGE INTO O365ReportDefinitions KEY (REPORT_ID) VALUES
 (101, 'O365_MAILBOX_PROXY_REPORT', 'MAILBOXES', 'com.calvodex.o365.server.reports.listener.ExchangeObjectSyncListener',
  'Get-Mailbox -ResultSize Unlimited %Filter%', 'Guid,Name,DisplayName,PrimarySmtpAddress,RecipientTypeDetails,WhenChangedUTC', 'O365MailboxReport', 'o365mailboxreport'),
 (102, 'EX_RECIPIENTS', 'RECIPIENTS', 'com.calvodex.o365.server.reports.listener.ExchangeObjectSyncListener',
  'Get-Recipient -ResultSize Unlimited -Filter "RecipientTypeDetails -ne ''DiscoveryMailbox'' %subFilter%"', 'Guid,Name,DisplayName,PrimarySmtpAddress,RecipientType,WhenChangedUTC', 'O365RecipientReport', 'o365recipientreport'),
 (103, 'O365_GET_USER_PROXY_REPORT', 'USERS', 'com.calvodex.o365.server.reports.listener.ExchangeObjectSyncListener',
  'Get-User -ResultSize Unlimited %Filter%', 'Guid,Name,DisplayName,UserPrincipalName,WhenChangedUTC', 'O365UserReport', 'o365userreport'),
 (104, 'ADMIN_AUDIT_LOG_REPORT', 'ADMIN_AUDIT_LOG', 'com.calvodex.o365.server.reports.listener.ExchangePeriodicListener',
  '%CustomTimePeriod%;Search-AdminAuditLog -StartDate $startDate -EndDate $endDate -ResultSize 5000', 'RunDate,Caller,CmdletName,ObjectModified,Succeeded', 'AdminAuditLog', 'adminauditlog'),
 (105, 'USER_EMAIL_ACTIVITY_REPORT', 'USER_EMAIL_ACTIVITY', 'com.calvodex.o365.server.reports.listener.ExchangePeriodicListener',
  '%CustomTimePeriod%;Get-MessageTrace -StartDate $startDate -EndDate $endDate -PageSize 5000', 'Received,SenderAddress,RecipientAddress,Subject,Status,MessageTraceId', 'O365UserEmailActivityReport', 'o365useremailactivityreport');
