/*
 * Brings S/MIME data to canonical line endings for the IAIK S/MIME library. On output,
 * CanonicalizeOutputStream turns each lone CR or LF into CRLF, unless the transfer encoding names
 * binary. On input, CanonicalizeInputStream pulls lines from an SMimeLineInputStream until the
 * "--"-prefixed boundary line. It joins the lines with CRLF up to and including the blank line
 * that ends a header block, and afterwards with each line's own ending.
 */
package com.wm.net.mime;

import iaik.security.smime.Canonicalizer;
import iaik.utils.LineInputStream;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Canonicalizer implementation for S/MIME messages. 
 */
public class SMimeCanonicalizer implements Canonicalizer {
    
	/**
	 * The reader is wrapped in an SMimeLineInputStream because CanonicalizeInputStream casts its
	 * source to that class to read lines and their endings.
	 */
	public InputStream canonicalizeInputStream(LineInputStream lineinputstream, String s) {
	    return new CanonicalizeInputStream(this, new SMimeLineInputStream(lineinputstream), s);
	}

    
    /**
     * The "binary" test is case-sensitive and matches anywhere in the encoding string; such data
     * is returned unwrapped.
     */
    public OutputStream canonicalizeOutputStream(OutputStream outputstream, String s, String encoding) {
        if(encoding != null && encoding.indexOf("binary") != -1)
            return outputstream;
        else
            return new CanonicalizeOutputStream(this, outputstream);
    }




    // Writes every bare CR or LF line end as CRLF.
    static class CanonicalizeOutputStream extends FilterOutputStream {

        private final SMimeCanonicalizer owner;
        /**
         * skipLf is true once a CR has been written as CRLF, so an LF arriving next, even in a
         * later write call, is dropped and not doubled.
         */
        private boolean skipLf;
        private int lastByte;

        CanonicalizeOutputStream(SMimeCanonicalizer canonicalizer, OutputStream outputstream) {
            super(outputstream);
            owner = canonicalizer;
            skipLf = false;
        }

        /**
         * Byte-by-byte trace: "a\r\nb" gives 'a', then CR written as CRLF with skipLf set, then
         * the LF is dropped, then 'b', giving "a\r\nb"; "a\nb" and "a\rb" also become "a\r\nb".
         */
        public void write(int i) throws IOException {
            if(i == 10) {
                if(skipLf) {
                    skipLf = false;
                    return;
                }
                if(lastByte != 13) {
                    out.write(13);
                    out.write(i);
                    lastByte = i;
                    return;
                }
            } else {
                skipLf = false;
                out.write(i);
                if(i == 13) {
                    out.write(10);
                    skipLf = true;
                    lastByte = 10;
                    return;
                }
                lastByte = i;
                return;
            }
        }

        /**
         * Writes runs of plain bytes in one call and adds the missing half of each line end.
         * "x\ny" writes "x", a CR, then "\ny". In "x\ry" the CR is followed by an added LF and
         * start skips past it. A CR in the last position gets its LF at once and sets skipLf for
         * the next call.
         */
        public void write(byte bytes[], int i, int j)
            throws IOException {
            int start = 0;
            for(int pos = 0; pos < j; pos++) {
                byte current = bytes[i + pos];
                if(current != 10)
                    skipLf = false;
                if(current == 10) {
                    // An LF at the start of this call that follows a trailing CR from the previous
                    // call was already written, so start moves past it.
                    if(pos == 0 && lastByte == 10 && skipLf) {
                        start++;
                        skipLf = false;
                    } else {
                        skipLf = false;
                        if(pos > 0)
                            lastByte = bytes[i + pos - 1];
                        if(lastByte != 13) {
                            out.write(bytes, i + start, pos - start);
                            out.write(13);
                            start = pos;
                        }
                    }
                } else if(current == 13) {
                    byte flag = 0;
                    skipLf = false;
                    out.write(bytes, i + start, pos - start);
                    out.write(13);
                    lastByte = 10;
                    pos++;
                    if(pos < j) {
                        byte following = bytes[i + pos];
                        if(following != 10) {
                            out.write(10);
                            pos--;
                            flag = 1;
                        }
                    } else {
                        out.write(10);
                        skipLf = true;
                    }
                    start = pos + flag;
                }
            }

            out.write(bytes, i + start, j - start);
            // After a trailing CR, lastByte stays 10 from the CR branch, so the next call's
            // leading-LF check still holds.
            if(!skipLf && j > 0)
                lastByte = bytes[i + j - 1];
        }
    }



    static class CanonicalizeInputStream extends FilterInputStream {
        private final SMimeCanonicalizer owner;
        /**
         * The line ending to insert before the next line; it is chosen after each line is
         * buffered, so the ending that follows a line depends on the state at that line.
         */
        private byte lineDelimiter[];
        private final byte crlf[];
        private int bufferedCount;
        /**
         * The unread bytes are buffer[bufferOffset .. bufferOffset+bufferedCount); read consumes
         * from the front of this window.
         */
        private int bufferOffset;
        private byte buffer[];
        private boolean inHeaders;
        private boolean useCrlf;
        private boolean firstLine;
        private boolean boundaryReached;
        /**
         * boundary is a nested boundary found in a header line, while delimiter is the outer "--"
         * line that ends this stream.
         */
        private String boundary;
        private String delimiter;

        public CanonicalizeInputStream(SMimeCanonicalizer canonicalizer, LineInputStream lineinputstream, String s) {
            super(lineinputstream);
            owner = canonicalizer;
            crlf = (new byte[] { 13, 10 });
            firstLine = true;
            useCrlf = true;
            inHeaders = false;
            buffer = new byte[1024];
            lineDelimiter = crlf;
            delimiter = (new StringBuffer("--")).append(s).toString();
        }

        /**
         * Only called for lines that contain "boundary=". For example, 'Content-Type:
         * multipart/signed; boundary="abc"' gives "--abc".
         */
        private String extractBoundary(String s) {
            int i = s.toLowerCase().indexOf("boundary=") + 9;
            s = s.substring(i).trim();
            if(s.startsWith("\"") && s.endsWith("\""))
                return (new StringBuffer("--")).append(s.substring(1, s.length() - 1)).toString();
            else
                return (new StringBuffer("--")).append(s).toString();
        }

        /**
         * Growth keeps the unread window at the same offset: with 1024 bytes, offset 1000 and
         * count 20, adding 10 bytes needs 1030, so a 2068-byte array is made and the new bytes go
         * at 1020.
         */
        private void appendBuffer(byte data[]) {
            if(bufferedCount == 0)
                bufferOffset = 0;
            int i = data.length;
            if(bufferOffset + bufferedCount + i > buffer.length) {
                byte grown[] = new byte[(buffer.length + i) * 2];
                System.arraycopy(buffer, bufferOffset, grown, bufferOffset, bufferedCount);
                buffer = grown;
            }
            int j = bufferOffset + bufferedCount;
            System.arraycopy(data, 0, buffer, j, i);
            bufferedCount += i;
        }

        public int read() throws IOException {
            byte one[] = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        /**
         * Example: the lines "Content-Type: text/plain" (CRLF), "" (CRLF), "a" (LF), "b" (LF) and
         * then the delimiter give "Content-Type: text/plain\r\n\r\na\nb". Endings are CRLF through
         * the blank line, then the original LF, and nothing follows the last line.
         */
        public int read(byte dest[], int i, int j) throws IOException {
            try {
                while(bufferedCount <= 0) {
                    String s;
                    String lowerLine;
                    if(boundaryReached)
                        return -1;
                    s = ((SMimeLineInputStream) in).readLine();
                    // Neither the delimiter line nor anything after it is returned, and every
                    // later read returns -1 through boundaryReached.
                    if(s == null || s.equals(delimiter)) {
                        boundaryReached = true;
                        inHeaders = false;
                        useCrlf = true;
                        return -1;
                    }
                    if(boundary != null && !inHeaders && s.startsWith(boundary))
                        useCrlf = true;
                    lowerLine = s.toLowerCase();
                    if(lowerLine.indexOf("boundary=") != -1)
                        boundary = extractBoundary(s);
                    else
                        inHeaders = true;
                    // The ending is added before each line except the first, so the last line
                    // before the delimiter is returned without a line end.
                    if(!firstLine)
                        appendBuffer(lineDelimiter);
                    firstLine = false;
                    appendBuffer(((LineInputStream) in).getBuffer());
                    if(useCrlf)
                        lineDelimiter = crlf;
                    else
                        lineDelimiter = ((LineInputStream) in).getLineDelimiter();
                    if(inHeaders && s.length() == 0) {
                        inHeaders = false;
                        useCrlf = false;
                    }
                }
            } catch(IOException ioexception) {
                // The stack trace is printed and the same exception is rethrown to the caller.
                ioexception.printStackTrace();
                throw ioexception;
            }
            // Returns at most j bytes per call; the rest is served before another line is read. An
            // empty first line buffers nothing, so further lines are read until data or the end.
            int k = bufferedCount <= j ? bufferedCount : j;
            System.arraycopy(buffer, bufferOffset, dest, i, k);
            bufferedCount -= k;
            bufferOffset += k;
            return k;
        }
    }

}
