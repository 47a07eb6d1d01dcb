/*
 * Extends the S/MIME multipart so callers can add or replace content-type parameters, copied from
 * a ParameterList at construction or set one at a time. Both paths parse the inherited contentType
 * string, set the parameters and write the serialized type back.
 */
package com.wm.net.mime;

import iaik.security.smime.SMimeMultipart;

import java.util.Enumeration;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

public class MimeMultipart_WM extends SMimeMultipart {

    public MimeMultipart_WM() {
        super();
    }

    public MimeMultipart_WM(String subtype) {
        super(subtype);
    }

    /**
     * Each name in pl is set on the type, replacing any value of that name already present, so a
     * boundary in pl overrides the existing one.
     */
    public MimeMultipart_WM(String subtype,ParameterList pl) throws ParseException {
        super(subtype);
        if (pl != null) {
            Enumeration params = pl.getNames();
            String name;
            ContentType ct = new ContentType(contentType);
            while (params.hasMoreElements()) {
                name = (String)params.nextElement();
                ct.setParameter(name,pl.get(name));
            }
            contentType = ct.toString();
        }
    }

    public MimeMultipart_WM(DataSource ds) throws MessagingException {
        super(ds);
    }

    /**
     * A contentType that fails to parse surfaces as a MimeDataException carrying only the parser's
     * message.
     */
    public void setContentTypeParam(String name,String value) throws MimeDataException {
        try {
            ContentType ct = new ContentType(contentType);
            ct.setParameter(name,value);
            contentType = ct.toString();
        } catch (ParseException pe) {
            throw new MimeDataException(pe.getMessage());
        }
    }

}
