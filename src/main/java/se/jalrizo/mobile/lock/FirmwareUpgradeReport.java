/*
 * Builds the XML body of a firmware upgrade report for posting. getData copies the template and
 * fills each $ placeholder in turn. The placeholders take the personnel id, SUCCESS or FAILURE,
 * the version text, the lock address without colons, an empty message, and one LogEntry element
 * per log entry formatted by LogEntryFormatter. getDataToCompare returns the same text as getData.
 */
package se.jalrizo.mobile.lock;

import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.dravavia.tesmobile.dm80.Post;
import se.dravavia.tesmobile.util.StringUtil;

public class FirmwareUpgradeReport extends Post
{
   /**
    * Each $Name token is replaced by name, and the single LogEntry element is replaced as a whole
    * by the generated list.
    */
   private static final String FIRMWARE_UPGRADE_TEMPLATE = 
      "<FirmwareUpgradeReport>" +
      "<PersonnelID>$PersonnelId</PersonnelID>" +
      "<Result>$Result</Result>" +
      "<Version>$Version</Version>" +
      "<DeviceAddress>$DeviceAddress</DeviceAddress>" +
      "<Message>$Message</Message>" +
      "<LogEntries>" +
        "<LogEntry>$LogEntry</LogEntry>" +
      "</LogEntries>" +
      "</FirmwareUpgradeReport>";
   
   private FirmwareVersion version;
   private boolean upgradeSucceeded;
   private Lock lock;
   private LogEntry[] logEntries;
   private String personnelId;
   
   public FirmwareUpgradeReport(FirmwareVersion version, Lock lock, boolean upgradeSucceeded, LogEntry[] logEntries, String personnelId)
   {
      this.upgradeSucceeded = upgradeSucceeded;
      this.version = version;
      this.lock = lock;
      this.logEntries = logEntries;
      this.personnelId = personnelId;
   }
   
   private String getResult()
   {
      return upgradeSucceeded?"SUCCESS":"FAILURE";
   }
   
   public String getData()
   {
      String msg = FIRMWARE_UPGRADE_TEMPLATE;
      msg = StringUtil.replace(msg, "$PersonnelId", personnelId);
      msg = StringUtil.replace(msg, "$Result", getResult());
      msg = StringUtil.replace(msg, "$Version", version.toString());
      String deviceAddress = null;
      if(lock.getLockInfo().address != null)
      {
         // Colons are stripped from the address, so "AA:BB:CC" becomes "AABBCC". A null address
         // leaves deviceAddress null.
         deviceAddress = lock.getLockInfo().address.replaceAll("[:]", "");
      }
      msg = StringUtil.replace(msg, "$DeviceAddress", deviceAddress);
      // The message element is always filled with empty text.
      msg = StringUtil.replace(msg, "$Message", "");
      LogEntryFormatter entryFormatter = new LogEntryFormatter();
      StringBuffer entries = new StringBuffer();
      for (int i = 0; i < logEntries.length; i++) 
      {
         // Each entry gets its own LogEntry wrapper here, because the template's wrapper is
         // removed together with the placeholder below.
         entries.append("<LogEntry>").append(entryFormatter.format(logEntries[i])).append("</LogEntry>");   
      }
      // With zero log entries this leaves an empty LogEntries element.
      msg = StringUtil.replace(msg, "<LogEntry>$LogEntry</LogEntry>", entries.toString());
      return msg;
   }

   public String getDataToCompare() 
   {
      return getData();
   }
}
