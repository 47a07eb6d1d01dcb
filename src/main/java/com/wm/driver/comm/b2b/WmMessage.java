package com.wm.driver.comm.b2b;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.io.comm.CommException;
import com.wm.io.comm.IMessage;
import com.wm.util.coder.IDataCodable;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

/**
 * This is an abstract WmMessage class used primarily to share code between
 * different implementations of Message.
 */
public abstract class WmMessage implements IDataCodable, IMessage {

    /**
     * Map the MessageType values onto actual integers.
     */
    public static final int INVOKE_MESSAGE = 3;

    /**
     * Any type other than INVOKE_MESSAGE or DOCUMENT_MESSAGE is built as an InvokeMessage by the
     * factory methods below.
     */
    public static final int DOCUMENT_MESSAGE = 4;

    /**
     * Map the class member names into strings; do this in one place to ensure
     * they stay consistent.
     */
    public static final String UUID = "UUID";

    /**
     * These keys are written by getIData and read back by setIData, so renaming one breaks
     * decoding of messages that were encoded under the old name.
     */
    public static final String COMMAND = "COMMAND";

    public static final String HEADER = "HEADER";

    public static final String BODY = "BODY";

    public static final String MSGTYPE = "MSGTYPE";

    public static final String PROPERTIES = "PROPERTIES";

    public static final String TTL = "TTL";

    public static final String ERROR = "ERROR";

    /**
     * Standard key used to transport the message type.
     */
    public static final String MESSAGE_TYPE_KEY = "MessageType";

    public static final String CONTENT_TYPE_KEY = "Content-Type";

    /** Standard key used to set/fetch session information. */
    public static final String SESSION_KEY = "Cookie";

    /** Standard key used to set/fetch the user information. */
    public static final String USER_AGENT_KEY = "User-Agent";

    /**
     * Standard keys used to set/fetch <em>basic</em> authentication
     * credentials.
     */
    public static final String BASIC_AUTH_KEY = "Authorization";

    /**
     * Standard keys used to set/fetch <em>ssl</em> or <em>https</em>
     * authentication credentials.
     */
    public static final String SECURE_AUTH_KEY = "SSL-Authorization";

    /** Standard key used to set/fetch language information. */
    public static final String LANGUAGE_KEY = "Accept-Language";

    /** Standard key used to correlate the reply with an existing session. */
    public static final String SESSION_RESPONSE_KEY = "Set-Cookie";

    public static final String REQUIRE_CLIENTAUTH_KEY = "$clientAuth";

    public static final String PROTOCOL_PROPS_KEY = "ProtocolProps";

    /**
     * Response headers are kept under this key inside the header IData, not as a separate field.
     */
    public static final String PROTOCOL_RES_PROPS_KEY = "ProtocolResProps";

    /**
     * Default TTL is set to 3 minutes.
     */
    public static final long DEFAULT_TTL = 180000;

    protected String uuid;

    protected String cmd;

    protected IData hdr;

    protected IData body;

    protected Properties props;

    /**
     * Milliseconds, so DEFAULT_TTL of 180000 is 180 seconds, which is three minutes.
     */
    protected long ttl;

    protected int msgType;

    /**
     * A non-null err marks this as an error message, and getIData writes ERROR only when it is
     * set.
     */
    protected CommException err;

    public static final boolean log = false;

    /**
     * Constructs a WmMessage with the defaults supplied.
     */
    public WmMessage() {
        // createMessage calls setIData right after this constructor, and setIData overwrites both
        // of these fields.
        this.msgType = INVOKE_MESSAGE;
        this.ttl = DEFAULT_TTL;
    }

    /**
     * Constructs a WmMessage with the fields supplied.
     */
    protected WmMessage(String uuid, String cmd, IData hdr, IData data, long ttl, int msgType, Properties props) {
        // The arguments are stored as given and no copy is made here, so the caller still shares
        // hdr, data and props with this message.
        this.uuid = uuid;
        this.cmd = cmd;
        this.hdr = hdr;
        this.body = data;
        this.ttl = ttl;
        this.msgType = msgType;
        this.props = props;
    }

    /**
     * If the message body contains an error report then it is parsed to find
     * the proper error message and a Communication Exception is created to carry
     * the response, and it is attached to the message.
     */
    public static void checkForError(WmMessage msg) {
        // get the body of the response
        IData msgBody = msg.getData();
        // A null body carries no error report, so the message is left untouched.
        if (msgBody == null)
            return;
        IDataCursor dc = msgBody.getCursor();
        // Only a "$errorInfo" entry marks an error, and its value must be an IData or the cast
        // throws ClassCastException.
        if (dc.first("$errorInfo")) { // there's an error
            IData errorStructure = (IData) dc.getValue();
            StringBuffer errMsg = new StringBuffer();
            IDataCursor esCur = errorStructure.getCursor();
            // "$localizedError" wins over "$error". If neither is present, the exception gets an
            // empty message.
            if (esCur.first("$localizedError")) {
                errMsg.append(esCur.getValue());
            } else if (esCur.first("$error")) {
                errMsg.append(esCur.getValue());
            }
            // Build the error exception & attach it to the message...
            WmCommException wce = new WmCommException(errMsg.toString(), msgBody);
            msg.setError(wce);
        }
    }

    /**
     * Takes the given WmMessage <code>msg</code> and creates a new WmMessage
     * based on the type of the original. Generally used to create a reply when
     * processing a request message.
     */
    public static WmMessage createCorelatedMessage(WmMessage msg, IData data) {

        WmMessage ret;
        // The reply reuses the request's UUID, command, header and properties so it can be matched
        // to the request. Its TTL is reset to DEFAULT_TTL rather than copied.
        switch (msg.getMsgType()) {
        case INVOKE_MESSAGE:
            ret = new InvokeMessage(msg.getUUID(), msg.getCommand(), msg.getHeader(), data, DEFAULT_TTL, msg.getProperties());
            break;
        case DOCUMENT_MESSAGE:
            ret = new DocumentMessage(msg.getUUID(), msg.getCommand(), msg.getHeader(), data, DEFAULT_TTL, msg.getProperties());
            break;
        default:
            ret = new InvokeMessage(msg.getUUID(), msg.getCommand(), msg.getHeader(), data, DEFAULT_TTL, msg.getProperties());
        }
        return ret;
    }

    /**
     * Factory method for creating a WmMessage from a backing IData container.
     */
    public static WmMessage createMessage(IData container) {
        IDataCursor idhc = container.getCursor();
        WmMessage msg = null;
        // A container with no MSGTYPE counts as an invoke message. When MSGTYPE is present, it
        // must be an Integer.
        int mType = INVOKE_MESSAGE;
        if (idhc.first(MSGTYPE))
            mType = ((Integer) idhc.getValue()).intValue();
        switch (mType) {
        case INVOKE_MESSAGE:
            msg = new InvokeMessage();
            msg.setIData(container);
            break;
        case DOCUMENT_MESSAGE:
            msg = new DocumentMessage();
            msg.setIData(container);
            break;
        // For an unknown type such as 7, the object is an InvokeMessage, but setIData still stores
        // 7 as its msgType.
        default:
            msg = new InvokeMessage();
            msg.setIData(container);
            break;
        }
        return msg;
    }

    /**
     * Factory method for creating a WmMessage of the correct type based on the
     * type specified by the caller.
     */
    public static WmMessage createMessage(String uuid, String cmd, IData hdr, IData data, int msgType, Properties props) {
        switch (msgType) {
        case INVOKE_MESSAGE:
            return new InvokeMessage(uuid, cmd, hdr, data, WmMessage.DEFAULT_TTL, props);

        case DOCUMENT_MESSAGE:
            return new DocumentMessage(uuid, cmd, hdr, data, WmMessage.DEFAULT_TTL, props);

        }
        // An unrecognised msgType falls back to invoke. The TTL is always DEFAULT_TTL here,
        // whatever the type.
        return new InvokeMessage(uuid, cmd, hdr, data, WmMessage.DEFAULT_TTL, props);
    }

    /**
     * Utility function for building a vector of serialized certs from a chain.
     */
    @SuppressWarnings("unchecked")
    public static Vector createSerializableCertificates(X509Certificate[] chain) {
        // Each element is the certificate's DER encoding as a byte[], kept in chain order.
        Vector v = new Vector(chain.length);
        try {
            for (int i = 0; i < chain.length; i++)
                v.addElement(chain[i].getEncoded());
            return v;
        } catch (CertificateEncodingException e) {
        }
        return v;
    }

    /**
     * Utility function for creating a certificate chain from a serialized one.
     */
    public static X509Certificate[] deSerializeCertificates(Vector v) throws CertificateException {
        int size = v.size();
        X509Certificate[] chain = new X509Certificate[size];
        for (int i = 0; i < size; i++) {
            // Every element must be a byte[] like those from createSerializableCertificates, and
            // the output array keeps the same order.
            byte[] certBytes = (byte[]) v.elementAt(i);
            iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(certBytes);
            chain[i] = cert;
        }
        return chain;
    }

    /**
     * Returns the command of the message.
     */
    public String getCommand() {
        return cmd;
    }

    /**
     * Returns the current Content-Type field from the headers.
     */
    public String getContentType() {
        String ctype;
        if (hdr != null) {
            IDataCursor cr = hdr.getCursor();
            ctype = null;
            // A missing key yields null, and a present value must be a String.
            if (cr.first(CONTENT_TYPE_KEY))
                ctype = (String) cr.getValue();
            cr.destroy();
            return ctype;
        }
        return null;
    }

    /**
     * Returns the document associated with this message.
     */
    public IData getData() {
        return body;
    }

    /**
     * Returns an CommException associated with this message. If the
     * CommException is set, the message is considered to be an error message.
     */
    public CommException getError() {
        return err;
    }

    /**
     * Returns the current header fields for the message.
     */
    public IData getHeader() {
        return hdr;
    }

    /**
     * Returns the backing IData for this message.
     */
    public IData getIData() {
        // A fresh IData is built on every call, but the fields go in by reference. props is not
        // written, so a message rebuilt through setIData has no properties.
        IData idata = IDataFactory.create();
        IDataCursor idc = idata.getCursor();
        idc.insertAfter(UUID, uuid);
        idc.insertAfter(COMMAND, cmd);
        idc.insertAfter(HEADER, hdr);
        idc.insertAfter(BODY, body);
        // The boxed types must match the casts in setIData: Integer for MSGTYPE and Long for TTL.
        idc.insertAfter(MSGTYPE, new Integer(msgType));
        idc.insertAfter(TTL, new Long(ttl));
        if (err != null) {
            idc.insertAfter(ERROR, err);
        }

        idc.destroy();
        return idata;
    }

    public String getLocale() {
        String locale;
        if (hdr != null) {
            IDataHashCursor cr = hdr.getHashCursor();
            locale = null;
            if (cr.first(LANGUAGE_KEY))
                locale = (String) cr.getValue();
            cr.destroy();
            return locale;
        }
        return null;
    }

    /** Returns the type of the message. */
    public int getMsgType() {
        return msgType;
    }

    /**
     * Returns the properties that came with the message when we received it
     */
    public Properties getProperties() {
        return props;
    }

    /**
     * Returns the response headers stored in the message header.
     */
    public IData getResponseHeaders() {
        IData responseHdrs;
        if (hdr != null) {
            IDataHashCursor cr = hdr.getHashCursor();
            responseHdrs = null;
            if (cr.first(PROTOCOL_RES_PROPS_KEY))
                responseHdrs = (IData) cr.getValue();
            cr.destroy();
            return responseHdrs;
        }
        return null;
    }

    /**
     * Returns the current SessionId field from the headers.
     */
    public String getSessionID() {
        String ctype;
        if (hdr != null) {
            IDataCursor cr = hdr.getCursor();
            cr.first(SESSION_KEY);
            ctype = (String) cr.getValue();
            cr.destroy();
            return ctype;
        }
        return null;
    }

    public String getSessionResponseID() {
        String ctype;
        if (hdr != null) {
            IDataCursor cr = hdr.getCursor();
            cr.first(SESSION_RESPONSE_KEY);
            ctype = (String) cr.getValue();
            cr.destroy();
            return ctype;
        }
        return null;
    }

    /**
     * Returns the time to live for the message.
     */
    public long getTTL() {
        return ttl;
    }

    /**
     * Returns the UUID associated with this message.
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * Returns the current UserAgent field from the headers.
     */
    public String getUserAgent() {
        String ctype;
        if (hdr != null) {
            IDataCursor cr = hdr.getCursor();
            ctype = null;
            if (cr.first(USER_AGENT_KEY))
                ctype = (String) cr.getValue();
            cr.destroy();
            return ctype;
        }
        return null;
    }

    /**
     * Sets the Content-Type header field for the message. Set to null to remove
     * it.
     */
    public void setContentType(String contentType) {
        // With no header IData this does nothing, and no header is created.
        if (hdr != null) {
            IDataCursor cr = hdr.getCursor();
            // A null value deletes the entry, an existing entry is replaced in place, and
            // otherwise a new one is appended.
            if (contentType == null) {
                if (cr.first(CONTENT_TYPE_KEY))
                    cr.delete();
            } else if (cr.first(CONTENT_TYPE_KEY))
                cr.setValue(contentType);
            else
                cr.insertAfter(CONTENT_TYPE_KEY, contentType);
            cr.destroy();
        }
    }

    /**
     * Sets the document associated with this message.
     */
    public void setData(IData data) {
        this.body = data;
    }

    /**
     * Sets the CommException associated with this message. If the
     * CommException is set, the message is considered to be an error message.
     */
    public void setError(CommException e) {
        this.err = e;
    }

    /**
     * Sets the current header fields for the message.
     */
    public void setHeader(IData header) {
        this.hdr = header;
    }

    /**
     * Sets the backing IData for this message.
     */
    public void setIData(IData data) {
        // Every field is reassigned. An absent key resets it to null or its default, so nothing
        // from the previous state survives.
        IDataCursor idhc = data.getCursor();
        // set the uuid
        if (idhc.first(UUID)) {
            uuid = (String) idhc.getValue();
        } else {
            uuid = null;
        }
        // set the command
        if (idhc.first(COMMAND)) {
            cmd = (String) idhc.getValue();
        } else {
            cmd = null;
        }
        // set the header
        if (idhc.first(HEADER)) {
            hdr = (IData) idhc.getValue();
        } else {
            hdr = null;
        }
        // set the body
        if (idhc.first(BODY)) {
            body = (IData) idhc.getValue();
        } else {
            body = null;
        }
        // set the message type
        if (idhc.first(MSGTYPE)) {
            // MSGTYPE must hold an Integer, TTL a Long and ERROR a CommException, or the cast
            // throws ClassCastException.
            msgType = ((Integer) idhc.getValue()).intValue();
        } else {
            msgType = INVOKE_MESSAGE;
        }
        // set the ttl
        if (idhc.first(TTL)) {
            ttl = ((Long) idhc.getValue()).longValue();
        } else {
            ttl = DEFAULT_TTL;
        }
        // set the error if it is there
        if (idhc.first(ERROR)) {
            err = (CommException) idhc.getValue();
        } else {
            err = null;
        }
        idhc.destroy();
    }

    /**
     * Sets the response headers in the message header. Set to null to remove
     * them.
     */
    public void setResponseHeaders(IData responseHdrs) {
        // Follows the same delete, replace or append rule as setContentType, and also does nothing
        // when hdr is null.
        if (hdr != null) {
            IDataHashCursor cr = hdr.getHashCursor();
            if (responseHdrs == null) {
                if (cr.first(PROTOCOL_RES_PROPS_KEY))
                    cr.delete();
            } else if (cr.first(PROTOCOL_RES_PROPS_KEY))
                cr.setValue(responseHdrs);
            else
                cr.insertAfter(PROTOCOL_RES_PROPS_KEY, responseHdrs);
            cr.destroy();
        }
    }

    /**
     * Sets the session ID for this message.
     */
    public void setSessionID(String ssnId) {
        if (hdr != null) {
            IDataCursor cr = hdr.getCursor();
            if (ssnId == null) {
                if (cr.first(SESSION_KEY))
                    cr.delete();
            } else if (cr.first(SESSION_KEY))
                cr.setValue(ssnId);
            else
                cr.insertAfter(SESSION_KEY, ssnId);
            cr.destroy();
        }
    }

    public String toString() {
        return new StringBuffer("(").append(getUUID()).append(",").append(getCommand()).append(",").append(getHeader()).append(",").append(getData()).append(",").append(getMsgType()).append(",")
                .append(getTTL()).append(")").toString();
    }
}
