/*
 * Holds the core facilities' message texts as a ListResourceBundle, so a caller reaches them by
 * loading the bundle under its class name and asking for a "facility.message" key. The bundle's
 * only data is the static contents table, and getContents hands that table to ListResourceBundle.
 * ListResourceBundle reads the table the first time a key is looked up, and builds its own
 * key-to-text map from it. Keys are matched as exact strings, so "49.3" and "49.03" are different
 * keys. Numbers missing within a facility, such as 49.9 or 63.13 to 63.26, are simply absent.
 * Asking getString for an absent key, with no parent bundle that has it, throws
 * MissingResourceException.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message texts of the core facilities, keyed by "facility.message" strings such as "49.3" or
 * "76.21". JournalLogger also sends here the facilities that have no slot in its table, under their
 * own numbers.
 */
public class B2BCoreMsgBundle
    extends ListResourceBundle
{

    /**
     * Each row is a key and a text, in that order. The numbered braces are positional arguments
     * supplied by the caller, {0} being the first. The "9998" keys wrap an exception's text, and the
     * "9999" keys pass their single argument through unchanged.
     */
    static final Object[][] contents = {
        {"0.9999", "{0}"},

        {"6.4", "SSL trust decider error: {0}"},

        {"9.3", "Could not load CA certificate {0}: {1}"},
        {"9.6", "Could not read certificate file {0}: {1}"},
        {"9.7", "Certificate extension check failed for {0}"},
        {"9.8", "Certificate in chain has expired: {0}"},

        {"37.1", "Could not initialize the transaction manager: {0}"},
        {"37.2", "Transaction manager shutdown failed: {0}"},
        {"37.3", "Cannot reset the transaction manager while it is enabled"},
        {"37.4", "Transaction manager reset"},
        {"37.5", "Transaction manager reset failed: {0}"},
        {"37.6", "Could not reset the transaction log file: {0}"},
        {"37.7", "Could not reset the transaction log stream: {0}"},
        {"37.8", "Could not start transaction: {0}"},
        {"37.9", "Could not restart transaction: {0}"},
        {"37.10", "Could not get the cluster servers: {0}"},
        {"37.11", "Could not get the transaction manager: {0}"},
        {"37.12", "Transaction manager is disabled"},
        {"37.13", "Administrator mail: {0}"},

        {"38.2", "HTTP header {0}"},

        {"39.1", "HTTP request {0}"},

        {"40.1", "HTTP response {0}"},

        {"41.1", "HTTP cookie set: {0}"},

        {"42.1", "XML parser read error: {0}"},
        {"42.2", "Unsupported encoding {0}, using the platform default"},

        {"49.1", "Branch {0}: no target for value {1} of {2}"},
        {"49.2", "Branch {0}: value {1} takes the default target {2}"},
        {"49.3", "Branch {0}: reached {1}"},
        {"49.4", "Flow step {0}: {1}"},
        {"49.5", "Invoke {0}, state {1}"},
        {"49.6", "Flow step {0}, state {1}"},
        {"49.7", "Retry {0}, state {1}"},
        {"49.8", "Sequence {0}, state {1}"},
        {"49.10", "Loop {0}: {1} is not an array"},
        {"49.12", "Unknown encoding {0}"},
        {"49.13", "Could not encode or decode the set value: {0}"},
        {"49.14", "Exit {0}, state {1}"},
        {"49.15", "Loop {0}: input and output arrays differ in size, state {1}"},
        {"49.16", "Flow step {0} expired"},
        {"49.17", "Retry {0} of {1}"},
        {"49.18", "Branch {0}: no label matched"},
        {"49.19", "Branch {0} ({1}): taking the default label {2}"},

        {"50.1", "Invalid map copy: {0}"},
        {"50.2", "Map target is not a valid assigned field"},
        {"50.3", "Map source and target have no valid common parents"},
        {"50.4", "Map copy failed: {0} to={1} from={2}"},
        {"50.5", "Map set failed: {0} field={1}"},
        {"50.6", "Invalid map path {0}"},
        {"50.8", "Unsupported array path {0}"},
        {"50.12", "Data type mismatch"},
        {"50.17", "Could not encode map data: {0}"},
        {"50.18", "Could not decode map data: {0}"},
        {"50.19", "Copy to {0}: no source data at {1}"},
        {"50.20", "Copy to {0} from {1}: cannot create target data"},
        {"50.21", "Copy to {0} from {1}: required class not supported"},

        {"62.2", "Invalid query regions value"},
        {"62.3", "Invalid node id {1}: {0}"},
        {"62.4", "Invalid query fields value: {0}"},
        {"62.5", "Invalid node ids value: {0}"},
        {"62.6", "No query bindings to bind the fields"},
        {"62.7", "Unknown data type {0}"},
        {"62.14", "Invalid query fields value: {0}"},
        {"62.16", "Invalid query fields value: {0}"},
        {"62.17", "{0}: invalid namespace declaration {1}"},
        {"62.20", "Invalid rule pattern: {0}"},
        {"62.21", "Rule pattern match failed: {0}"},
        {"62.9999", "{0}"},

        {"63.1", "Job created{0}"},
        {"63.2", "Job pending{0}"},
        {"63.3", "Job restarted{0}"},
        {"63.4", "Job done{0}"},
        {"63.5", "Job failed{0}"},
        {"63.6", "Could not get the local host: {0}"},
        {"63.7", "Could not open the transaction log file: {0}"},
        {"63.8", "Transaction log: custom streams allowed"},
        {"63.9", "Transaction log: custom streams not allowed"},
        {"63.10", "Transaction audit: {0}"},
        {"63.11", "Transaction log write failed, transaction manager disabled: {0}"},
        {"63.12", "Job delivery failed: {0}"},
        {"63.27", "Could not read job file: {0}"},
        {"63.28", "Job {0} loaded"},
        {"63.29", "Job saved{0}"},
        {"63.30", "Job file {0} removed"},
        {"63.31", "Job file {0} not found"},
        {"63.32", "Could not remove job file: {0}"},
        {"63.33", "Remote job created{0}"},
        {"63.34", "Retry limit set: {0}"},
        {"63.35", "Retry limit exceeded{0}"},
        {"63.36", "Retry limit not exceeded{0}"},
        {"63.37", "Remote job restarted{0}"},
        {"63.38", "Remote job retry failed{0}"},
        {"63.72", "Job lock broken by {0}, previous owner {1}, store {2}"},
        {"63.73", "Orphaned job data {0} removed"},
        {"63.89", "Transaction log stream is null"},
        {"63.90", "Transaction log writer is null"},
        {"63.91", "Could not open the transaction log file"},
        {"63.92", "Cannot reset the log file of a log using a custom stream"},
        {"63.93", "Transaction log file path is null"},
        {"63.94", "Transaction log error: {0}"},
        {"63.95", "Could not close the transaction log"},
        {"63.96", "Transaction log file {0} opened"},
        {"63.97", "Custom transaction log stream is null"},
        {"63.98", "Custom transaction log streams are not allowed"},
        {"63.99", "Custom transaction log writer is null"},
        {"63.100", "Custom transaction log writers are not allowed"},
        {"63.101", "Custom transaction log stream left open"},
        {"63.102", "Transaction log closed"},
        {"63.9998", "Exception --> {0}"},

        {"64.1", "Could not clone the HTTP context"},
        {"64.2", "Sending HTTP request: {0}"},
        {"64.10", "Cookie matched: {0}"},
        {"64.11", "Invalid network setting: {0}"},
        {"64.12", "Secure socket provider class {0} not found"},
        {"64.13", "Redirect or secure socket provider: {0}"},
        {"64.14", "Connecting to {0} through proxy {1}"},
        {"64.15", "Connecting to {0}"},
        {"64.16", "{0}"},
        {"64.17", "Proxy response: {0}"},
        {"64.18", "Could not load secure socket provider class {0}"},
        {"64.19", "Sending cookies: {0}"},
        {"64.20", "FTP connect to {0}:{1} as {2}"},
        {"64.21", "FTP connected to {0}:{1}"},
        {"64.22", "FTP data connection: {0}"},
        {"64.24", "FTP <-- {0}"},
        {"64.25", "FTP --> PASS XXXXXXXX"},
        {"64.26", "FTP --> {0}"},
        {"64.9998", "Exception --> {0}"},

        {"72.1", "Template {0} loaded: {1}"},
        {"72.2", "Template cache of {0} entries, flushed every {1} seconds"},
        {"72.3", "Template cache lookup: {0}"},
        {"72.4", "Invoking service {0} with {1}"},
        {"72.5", "Service returned {0}"},
        {"72.6", "Getting template {0}"},
        {"72.7", "Creating template from file {0}"},
        {"72.8", "Report input: {0}"},
        {"72.9", "Report of {0} to file {1}"},
        {"72.10", "Index {0} out of range in {1}"},
        {"72.11", "Value token without a name at key {0}"},
        {"72.12", "Number formatting failed: {0}"},
        {"72.13", "Loop over a value that is not a list or document: {0}"},
        {"72.15", "Include values are not a document: {0}"},
        {"72.16", "Include failed: {0}"},

        {"76.1", "Could not create IData class {0}, using {1}: {2}"},
        {"76.2", "Could not create class {0}, using {1}: {2}"},
        {"76.3", "Could not decode class {0}: {1}"},
        {"76.4", "Could not decode {0} value {1}: {2}"},
        {"76.5", "Could not read serialized object: {0}"},
        {"76.6", "Unknown array type {0}, using Object[]"},
        {"76.7", "Cannot encode type {0}"},
        {"76.8", "XML decode error: {0}"},
        {"76.9", "Unknown array type {0}"},
        {"76.10", "Could not decode class {0}"},
        {"76.11", "Could not decode type {0}"},
        {"76.12", "Schema type {0} is already registered"},
        {"76.13", "Data does not match its record definition"},
        {"76.14", "Could not register the SOAP encoding coders"},
        {"76.15", "Value has no key"},
        {"76.16", "Coder does not fit {0}, using the default coder"},
        {"76.17", "No encoding registry"},
        {"76.18", "Simple coder for record {0}, using the document coder"},
        {"76.19", "No encoding stylist"},
        {"76.20", "Unresolved reference {0}"},
        {"76.21", "Invalid array type {0}"},
        {"76.22", "Unknown array item class {0}, encoded as String"},
        {"76.23", "Could not create the array"},
        {"76.24", "Could not create IData class {0}, using {1}: {2}"},
        {"76.25", "Could not create codable class {0}, using {1}: {2}"},
        {"76.26", "No data or record to encode"},
        {"76.27", "No broker event type name"},
        {"76.28", "Wire format version {0} is newer than the supported version {1}"},
        {"76.29", "Referenced object {0} not found"},
        {"76.30", "Invalid date {0}, using {1}"},
        {"76.31", "Could not load broker coder {0}"},
        {"76.32", "No bytes or record to decode"},
        {"76.33", "Data does not match record {0}"},

        {"77.1", "Could not set the local host: {0}"},
        {"77.9998", "Exception --> {0}"},

        {"81.2", "UID {0} is already registered for {1}"},
        {"81.3", "UID {0} registered for {1}"}
    };

    /**
     * ListResourceBundle calls this when it builds its lookup map. In that map each row's first
     * element becomes the key and its second the value, so every row must be a String key followed
     * by its text. A null key or value makes building the map fail with NullPointerException. If
     * two rows share a key, the later row's text replaces the earlier one, because both go into
     * the same map.
     */
    protected Object[][] getContents() {
	// Returns the shared static array itself, not a copy, so every instance of this bundle reads
	// the same rows.
	return contents;
    }

}
