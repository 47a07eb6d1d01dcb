/*
 * Maps numeric facility codes to display names. A message bundle's getFacility value names its row
 * here: 18 for QueueExceptionBundle gives "Utility classes", and 66 for both ValuesHash bundles
 * gives "Persistent Values Hash". Keys are the decimal strings that String.valueOf produces, so a
 * lookup must use the String "66", not an Integer. Codes are not contiguous: 5, 7, 17 and others
 * have no row. Code 14 is listed after 18, which is harmless, because ListResourceBundle indexes
 * rows by key rather than by position in the array.
 */
package com.wm.util.resources;

import java.util.ListResourceBundle;

/**
 * Bundle of facility names, keyed by facility code.
 **/
public class FacilitiesBundle extends ListResourceBundle
{
      /*
        To fetch the contents of the ResourceBundle
     	@return array of arrays containing key-value pairs ,For the Facility messages,each inner array
         contains a pair of key-value strings.
      */
      public Object[][] getContents()
      {
            // Returns the static table itself, with no copy, so every instance shares one array.
            // ListResourceBundle reads this array to build a key-to-value map, and that map keeps
            // one value per key. A code repeated in the table would therefore leave only one of
            // its names reachable, so a new facility needs its own row with an unused code. A
            // bundle whose getFacility returns a code with no row here, such as 5, gets no name
            // from this table.
            return contents;
      }

      /*
  		static array containing the key value pairs
      */
      static final Object[][] contents = {
		{String.valueOf(0),"General Debugging"},
		{String.valueOf(1),"License Manager"},
		{String.valueOf(2),"LDAP Connection"},
		{String.valueOf(3),"Database Connection Manager"},
		{String.valueOf(4),"JDBC Connection"},
		{String.valueOf(6),"Server SSL Interface"},
		{String.valueOf(8),"NIS Connection"},
		{String.valueOf(9),"Certificate"},
		{String.valueOf(10),"Proxy Rule"},
		{String.valueOf(11),"Proxies"},
		{String.valueOf(12),"Authentication"},
		{String.valueOf(13),"Content Handler"},
		{String.valueOf(15),"Service Manager"},
		{String.valueOf(16),"Service Caching"},
		{String.valueOf(18),"Utility classes"},
		{String.valueOf(14),"Server"},
		{String.valueOf(21),"WIDL Service Manager"},
		{String.valueOf(22),"Code Generation"},
		{String.valueOf(24),"User Manager"},
		{String.valueOf(25),"Server Initialization"},
		{String.valueOf(26),"Services"},
		{String.valueOf(27),"Server Configuration"},
		{String.valueOf(28),"Packages"},
		{String.valueOf(29),"Package Replicator"},
		{String.valueOf(32),"State Manager"},
		{String.valueOf(33),"Cluster Manager"},
		{String.valueOf(34),"ACL Manager"},
		{String.valueOf(35),"Server Log Rotation"},
		{String.valueOf(36),"Client Context"},
		{String.valueOf(37),"Guaranteed Delivery Context"},
		{String.valueOf(38),"HTTP Header"},
		{String.valueOf(39),"HTTP Request"},
		{String.valueOf(40),"HTTP Response"},
		{String.valueOf(41),"HTTP Cookie"},
		{String.valueOf(42),"XML Parser"},
		{String.valueOf(43),"XML Parse Stream"},
		{String.valueOf(44),"Remote Listener"},
		{String.valueOf(46),"HTTP Listener"},
		{String.valueOf(47),"HTTPS Listener"},
		{String.valueOf(48),"Misc. Server Error Messages"},
		{String.valueOf(49),"Flow Operation"},
		{String.valueOf(50),"Flow Map"},
		{String.valueOf(51),"Port Manager"},
		{String.valueOf(52),"Connect Handler"},
		{String.valueOf(53),"HTTP Dispatch"},
		{String.valueOf(54),"HTTP Document Handler"},
		{String.valueOf(55),"Java Services"},
		{String.valueOf(56),"Mailer"},
		{String.valueOf(59),"Service Thread"},
		{String.valueOf(60),"WebTap"},
		{String.valueOf(61),"Remote Servers"},
		{String.valueOf(62),"Core Services"},
		{String.valueOf(63),"Transaction Job Manager"},
		{String.valueOf(64),"Network Services"},
		{String.valueOf(65),"OBI"},
		{String.valueOf(66),"Persistent Values Hash"},
		{String.valueOf(67),"webMethods Repository"},
        {String.valueOf(68),"Email Listener"},
         {String.valueOf(69),"Task Scheduler"},
         {String.valueOf(70),"Listeners"},
         {String.valueOf(71),"FTP Listener"},
         {String.valueOf(72),"Reporter"},
		 {String.valueOf(73),"WmPartners Gateway Manager"},
         {String.valueOf(74),"WmPartners XTN Manager"},
         {String.valueOf(75),"WmDB"},
         {String.valueOf(76),"Coders"},
		 {String.valueOf(77),"com.wm.util"},
        {String.valueOf(78),"Proxy Handlers"},
        {String.valueOf(79),"Reverse Invoke"},
        {String.valueOf(80),"Asynchronous Connection API"},
        {String.valueOf(81),"Namespace"},
        {String.valueOf(82),"XML Schema"},
        {String.valueOf(83),"XQL"},
        {String.valueOf(84),"Server Access"},
        {String.valueOf(85),"WmRoot Package"},
        {String.valueOf(86),"WmPublic Package"},
        {String.valueOf(87),"WmWin32 Package"},
        {String.valueOf(88),"SOAP"},
        {String.valueOf(89),"Queues"},
        {String.valueOf(90),"pub Flow Services"},
        {String.valueOf(91),"WmRoot Admin Services"},
        {String.valueOf(92),"Web Services"},
        {String.valueOf(93),"ISM Monitoring"},
        {String.valueOf(94),"Repository V4"},
        {String.valueOf(95),"Audit Log Manager"},
        {String.valueOf(96),"JDBC Connection Manager"},
        {String.valueOf(97),"Broker Document Type Synchronizer"},
        {String.valueOf(98),"Dispatcher"},
        {String.valueOf(99),"Broker Transport Layer"},
        {String.valueOf(100),"Web Container"},
        {String.valueOf(101),"Process Runtime"},
        {String.valueOf(105),"Cross-referencing and Latching"},
        {String.valueOf(106),"Join Manager"},
        {String.valueOf(107),"Broker Type Converter"},
        {String.valueOf(108),"PKI package"},
        {String.valueOf(109),"Server Statistics"},
        {String.valueOf(113),"Adapter Runtime (Managed Object)" },
        {String.valueOf(114),"Adapter Runtime" },
        {String.valueOf(115),"Adapter Runtime (Listener)" },
        {String.valueOf(116),"Adapter Runtime (Notification)" },
        {String.valueOf(117),"Adapter Runtime (Adapter Service)" },
        {String.valueOf(118),"Adapter Runtime (Connection)" },
        {String.valueOf(119),"Monitor" },
        {String.valueOf(120),"Monitor (Database Layer)" },
        {String.valueOf(121),"Adapter Runtime (SCC Transaction Manager)" },
        {String.valueOf(122),"J2EE" },
        {String.valueOf(123),"Basis FSData" },
        {String.valueOf(125),"Supervisory Control Mechanism" },
        {String.valueOf(126),"Adapter Runtime (SCC Connection Manager)" },
        {String.valueOf(127),"Basis Transient Store"}
      };

}
