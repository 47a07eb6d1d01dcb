package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message texts of the server facilities, keyed by "facility.message" strings such as "36.9".
 */
public class B2BServMsgBundle
    extends ListResourceBundle
{

    /**
     * Each row is a key and a text, in that order. The numbered braces are positional arguments
     * supplied by the caller, {0} being the first. The "9998" keys wrap an exception's text, and the
     * "9999" keys pass their single argument through unchanged.
     */
    static final Object[][] contents = {
        {"1.23", "Invalid reply code from FTP server: {0}"},

        {"13.2", "Writing content of type {0}"},

        {"14.1", "Server core message"},
        {"14.3", "Server {0}, {1}"},
        {"14.9", "Could not get the local host name"},
        {"14.19", "Server {0}, {1}"},
        {"14.9998", "Exception --> {0}"},

        {"27.1", "Could not connect to the hardware security module"},
        {"27.2", "Hardware security module connection failed: {0}"},
        {"27.3", "Invalid hardware security module port"},
        {"27.4", "Hardware security module command failed: {0}"},
        {"27.5", "Connected to the hardware security module"},

        {"33.1", "Cluster message {0} {1}"},
        {"33.102", "Cluster time {0}"},
        {"33.110", "Cluster member {0}, id {1}"},
        {"33.111", "Cluster message"},
        {"33.112", "Cluster message"},
        {"33.117", "Cluster message"},
        {"33.9998", "Exception --> {0}"},
        {"33.9999", "{0}"},

        {"36.1", "Connecting to {0}"},
        {"36.2", "Client connection error: {0}"},
        {"36.3", "Ping failed"},
        {"36.9", "Ping failed: {0}"},
        {"36.11", "Could not resolve server host {0}"},
        {"36.12", "Could not resolve partner host {0}"},
        {"36.13", "Disconnect failed: {0}"},
        {"36.14", "Ping thread started, timeout {0} ms"},
        {"36.15", "Pinging the server at {0}"},

        {"60.4", "Rule attribute {0} not found"},
        {"60.5", "Rule matched: {0} = {1} matches {2}"},
        {"60.6", "Rule not matched: {0} = {1} does not match {2}"},

        {"80.100", "Could not load the secure socket provider: {0}"},
        {"80.101", "{0}: connected to {1}"},
        {"80.102", "{0}: connect failed: {1}"},
        {"80.103", "{0}: request failed: {1}"},
        {"80.104", "{0}: disconnected from {1}"},
        {"80.106", "{0}: send failed: {1}"},
        {"80.107", "{0}: reply error: {1}"},
        {"80.108", "{0}: link down"}
    };

    protected Object[][] getContents() {
	return contents;
    }

}
