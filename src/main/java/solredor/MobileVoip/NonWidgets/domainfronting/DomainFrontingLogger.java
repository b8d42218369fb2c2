/*
 * Collects per-request domain-fronting error counts and either keeps them in memory or reports
 * them as key-value diagnostics messages, depending on the mode. A lazily created singleton reads
 * the on/off flag once, in its constructor. Each addRecord call stamps an entry with the current
 * user name, a GMT creation time and the build number. In diagnostics mode it then tries to send
 * the entry, and queues it only when sending fails; otherwise it always queues. addRecord and
 * disableDiagnostics do their work while holding the shared CLock, so mode changes and list writes
 * do not interleave.
 */
package solredor.MobileVoip.NonWidgets.domainfronting;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import shared.MobileVoip.MobileApplication;

public class DomainFrontingLogger {
    /**
     * Created by the first getInstance call and reused afterwards, so the flag read in the
     * constructor is fixed for the life of the process.
     */
    private static DomainFrontingLogger instance = null;

    /**
     * Entries that were queued instead of sent; written only inside addRecord while CLock is held.
     */
    private List<LogEntry> records = new ArrayList<LogEntry>();
    private boolean loggingEnabled;
    private boolean diagnosticsMode = false;

    protected DomainFrontingLogger() {
        // Read once: changing the stored setting later has no effect on an instance that already
        // exists.
        loggingEnabled = readLoggingEnabled();
    }

    private boolean readLoggingEnabled() {
        IUserAccount.WxxProduct product = new IUserAccount.WxxProduct();
        UserAccount.getInstance().GetWxxProductNr(product);
        // Only the exact value 1 enables logging; a missing setting falls back to 0, which leaves
        // logging off.
        int value = MobileApplication.instance.configStorage.getGeneralInt("DomainFrontingLogging", 0);
        return 1 == value;
    }

    public static DomainFrontingLogger getInstance() {
        if (null == instance) {
            instance = new DomainFrontingLogger();
        }
        return instance;
    }

    /**
     * One recorded attempt, holding the error counters exactly as the caller passed them plus the
     * creation context captured in the constructor.
     */
    private class LogEntry {
        private String url = "";
        private boolean ipEcho = false;
        private String info = "";
        private int hostErr = 0;
        private int securityErr = 0;
        private int urlErr = 0;
        private int dataErr = 0;
        private int ipErr = 0;
        private int httpErr = 0;
        private int allowErr = 0;
        private int connErr = 0;
        private int totalErr = 0;
        private String createTime = "";
        private String username = "";
        private int build = 0;

        public LogEntry(String url, boolean ipEcho, String info, int hostErr, int securityErr, 
                        int urlErr, int dataErr, int ipErr, int httpErr, 
                        int allowErr, int connErr, int totalErr, String username) {
            this.url = url;
            this.ipEcho = ipEcho;
            this.info = info;
            this.hostErr = hostErr;
            this.securityErr = securityErr;
            this.urlErr = urlErr;
            this.dataErr = dataErr;
            this.ipErr = ipErr;
            this.httpErr = httpErr;
            this.allowErr = allowErr;
            this.connErr = connErr;
            this.totalErr = totalErr;
            // Creation time is rendered in UTC as year-month-day, a literal T, hour:minute:second
            // and a literal Z, so entries from different device time zones compare directly.
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            formatter1.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.createTime = formatter1.format(new Date());
            this.username = username;
            IConfigurationStorage.CApplicationInfo appInfo = new IConfigurationStorage.CApplicationInfo();
            MobileApplication.instance.configStorage.IConfigurationStorageGetApplicationInfo(appInfo);
            // Build number of the running app, read from the configuration storage at the moment
            // the entry is created.
            this.build = appInfo.iBuild;
        }
    }

    private boolean sendDiagnostics(LogEntry logEntry) {
        // The last path segment of the URL decides the source, e.g. ".../api/VtpStats" gives
        // "VtpStats"; with no slash, index is -1 and the whole URL is compared.
        int index = logEntry.url.lastIndexOf('/');
        String fileName = logEntry.url.substring(index + 1);
        String source = "VtpStats";

        boolean vtpStats = fileName.equals(source) || logEntry.ipEcho;
        
        KeyValueDataMessageBuilder builder = KeyValueDataMessageBuilder.Create("DomainFrontDiagnosticsInfo");
        builder.Add("Username", logEntry.username);
        builder.Add("CreateTime", logEntry.createTime);
        builder.Add("Build", logEntry.build);
        // Result is 0 when the eight per-category counts add up to totalErr, otherwise 1; e.g.
        // allow 1 and host 2 with total 3 gives 0, and with total 4 gives 1.
        int res = 0;
        int sumErr = 0;
        sumErr += logEntry.allowErr;
        sumErr += logEntry.hostErr;
        sumErr += logEntry.securityErr;
        sumErr += logEntry.urlErr;
        sumErr += logEntry.dataErr;
        sumErr += logEntry.ipErr;
        sumErr += logEntry.httpErr;
        sumErr += logEntry.connErr;
        if (sumErr != logEntry.totalErr) {
            res = 1;
        }
        builder.Add("Result", res);

        // Source priority: an IP-echo entry is "IpEcho"; otherwise a URL ending in VtpStats keeps
        // "VtpStats"; anything else is "LoginTiming".
        if (logEntry.ipEcho) {
            source = "IpEcho";
        } else {
            if (!vtpStats) {
                source = "LoginTiming";
            }
        }
        builder.Add("Source", source);

        builder.Add("AllowErr", logEntry.allowErr);
        builder.Add("HostErr", logEntry.hostErr);
        builder.Add("SecurityErr", logEntry.securityErr);
        builder.Add("UrlErr", logEntry.urlErr);
        builder.Add("DataErr", logEntry.dataErr);
        builder.Add("IpErr", logEntry.ipErr);
        builder.Add("HttpErr", logEntry.httpErr);
        builder.Add("ConnErr", logEntry.connErr);
        builder.Add("Info", logEntry.info);

        // The send result is returned so addRecord can keep the entry in the list when delivery
        // fails.
        return builder.Send();
    }

    /**
     * Parameter order differs from the LogEntry constructor (allowErr comes first here); the call
     * below maps each count by name, so keep both orders in step when editing.
     */
    public void addRecord(String url, boolean ipEcho, String info, int allowErr, int hostErr, int securityErr,
    int urlErr, int dataErr, int ipErr, int httpErr,
    int connErr, int totalErr) {
        // With logging disabled nothing is built or stored and the lock is not taken.
        if (!loggingEnabled) {
            return;
        }

        try {
            CLock.getInstance().myLock();
            String username = MobileApplication.instance.userAccountHandler.getUserName();
            // A missing user name is stored as an empty string, so every entry and message carries
            // a non-null value.
            if (null == username) {
                username = "";
            }
            LogEntry logEntry = new LogEntry(url, ipEcho, info, hostErr, securityErr, urlErr, dataErr, ipErr, httpErr, allowErr, connErr, totalErr, username);

            if (diagnosticsMode) {
                boolean rc = sendDiagnostics(logEntry);
                if (!rc) {
                    records.add(logEntry);
                }
            } else {
                records.add(logEntry);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Runs under the same lock as addRecord, so a record being added sees either the old mode or
     * the new one, never a partial change.
     */
    public void disableDiagnostics() {
        try {
            CLock.getInstance().myLock();
            diagnosticsMode = false;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }
}
