package com.wm.net.mime;

import com.wm.data.IData;
import com.wm.util.LocalizedIOException;

import java.io.InputStream;

/**
 * Besides the message, carries what MimeData learned before failing: S/MIME flags, headers,
 * decoded content and the rewound input. Fields a constructor does not set keep their defaults.
 */
public class MimeDataException extends com.wm.util.LocalizedIOException {

    int code;
    boolean smime;
    boolean sign;
    boolean encrypted;
    boolean certsonly;
    Object content;
    IData headers;
    String encoding;
    String content_type;
    InputStream is = null;

    public MimeDataException() {
    }

    public MimeDataException(String message) {
        super(message);
    }

    /**
     * The only constructor that records a content type and encoding; all S/MIME flags start false.
     */
    public MimeDataException(String content_type,String encoding,String message) {
        super(message);

        this.encoding = encoding;
        this.content_type = content_type;
        this.smime = false;
        this.sign = false;
        this.encrypted = false;
        this.certsonly = false;
        this.content = null;
        this.headers = null;
        this.is = null;
    }

    /**
    * @param bundle Class of message bundle resources
    * @param key Key into message bundle
    **/
    public MimeDataException(Class bundle, String key, String sourceId) {
        super(bundle,key,sourceId);
    }

    /**
    * @param bundle Class of message bundle resources
    * @param key Key into message bundle
    * @param param Parameter to substitute into message
    **/
    public MimeDataException(Class bundle, String key, String sourceId, String param) {
        super(bundle,key,sourceId,param);
    }

    /**
    * @param bundle Class of message bundle resources
    * @param key Key into message bundle
    * @param params array of parameters to substitute into message
    **/
    public MimeDataException(Class bundle, String key, String sourceId, Object params[]) {
        super(bundle,key,sourceId,params);
    }

	/**
	 * The only constructor that sets a code; getCode returns 0 for exceptions built by the others.
	 */
	public MimeDataException(Class bundle, String key, String sourceId, int code)
	{
		super(bundle,key,sourceId);
		this.code = code;
	}

    public final int getCode() {
            return code;
    }

    public Object getContent() {
        return content;
    }

    public IData getHeaders() 
    {
        return headers;
    }

    /**
     * MimeData sets this, rewound to its start, on failures raised through its parsing catch
     * block.
     */
    public InputStream getInputStream() {
        return is;
    }

    public boolean isCertsOnly() {
        return certsonly;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isSMime() {
        return smime;
    }

    public boolean isSigned() {
        return sign;
    }

    public void setCertsOnly(boolean value) {
        certsonly = value;
    }

    public void setContent(Object o) {
        content = o;
    }


    public void setContentype(String ct) {
        content_type = ct;
    }

    public void setEncrypted(boolean value) {
        encrypted = value;
    }

    public void setHeaders(IData hdrs) {
        headers = hdrs;
    }

    public void setInputStream(InputStream is) {
        this.is = is;
    }

    /**
     * Can only set the flag; nothing here clears it.
     */
    public void setSMime() {
        smime = true;
    }

    public void setSigned(boolean value) {
        sign = value;
    }
}
