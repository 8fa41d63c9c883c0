/*
 * Parses an HTTP/1.x response from a character Reader in three steps: a status line, header lines
 * up to the empty CRLF line, and a body of a known length. The steps must run in that order after
 * setReader, because parseStatusLine creates the response that readBody writes into and each step
 * reads on from where the last one stopped. Lines are read one char at a time through a shared,
 * growing buffer, so the Reader never advances past a line's end. Results are cached in fields.
 */
package com.galsario.m360;

import android.text.TextUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseReader {
    private final Logger      logger  = LoggerFactory.getLogger("ST-M360");
    private       Reader      reader;
    private       int         bufferLength   = 0;
    private       int         bufferCapacity = 1024;
    /**
     * Computed from the initial 1024, so the buffer grows 1024, 2048, 4096, 8192, and a line
     * longer than 8192 chars comes back in 8192-char pieces.
     */
    private final int         maxBufferSize  = bufferCapacity * 8;
    private       char[]      buffer         = new char[1024];
    /**
     * Stays null until getHeaders has read the headers; getContentLength looks only here and never
     * reads the stream itself.
     */
    private       List<String> headerLines;
    private        HttpResponse response;
    private Integer      contentLength;

    public synchronized void closeReader() {
        // Only drops the reference without closing the Reader; setReader must be called again
        // before any further read.
        reader = null;
    }

    public synchronized char[] getBody() {
        return response == null ? null : response.body;
    }

    /**
     * Needs parseStatusLine to have created a response. Reads until length chars have arrived or
     * the stream ends, and keeps the body only if it fills all length chars; otherwise null is
     * returned.
     */
    public synchronized char[] readBody(int length) {
        char buf[] = new char[length];
        response.body = null;
        try {
            int result = 0;
            int read;
            while (result < length && (read = reader.read(buf, result, length - result)) > 0) {
                result += read;
            }
            // Zero means the stream ended before any char arrived, or length was 0; body stays
            // null in both cases.
            if (result <= 0) {
                logger.error("Read the end of the stream has been reached");
            } else if (result != length) {
                logger.warn("Read broken, read size:{}, total size:{}", result, length);
            } else {
                response.body = buf;
            }
        } catch (IOException exp) {
            logger.warn("Failed to get content - {}", exp.getMessage());
        }
        return response.body;
    }

    public synchronized Integer getContentLength() {
        if (contentLength == null && headerLines != null && headerLines.size() > 0) {
            for (String line : headerLines) {
                if (!TextUtils.isEmpty(line) && line.regionMatches(true, 0, "Content-Length", 0, 14)) {
                    // Expects "Content-Length: N" with one space, the name in any case; the last
                    // parsable matching line wins.
                    String[] valueSet = line.split(" ");
                    try {
                        // For the line Content-Length: 42 followed by CRLF, the split yields 42
                        // plus CRLF and trim leaves 42; a line with no value part throws here and
                        // is only logged.
                        contentLength = Integer.parseInt(valueSet[1].trim());
                    } catch (Exception exp) {
                        logger.warn("Failed to parse content length\n", exp);
                    }
                }
            }
        }
        return contentLength;
    }

    public synchronized List<String> getHeaders() {
        if (headerLines == null) {
            headerLines = new ArrayList<>();
            while (true) {
                String line = readLine();
                if (line == null) {
                    break;
                }
                headerLines.add(line);
                // The empty line is kept in the list and every line keeps its trailing CRLF; a
                // second call returns the cached list without reading.
                if (line.equals("\r\n")) break;
            }
        }

        return headerLines;
    }

    public synchronized void readStatusLine() {
        parseStatusLine(0);
    }

    public synchronized void parseStatusLine(int offset) {
        // offset is the index where HTTP/1. must start; on a mismatch or end of stream, response
        // keeps its previous value.
        String line         = readLine();
        int    statusLength = offset;

        if (line == null || !line.startsWith("HTTP/1.", statusLength)) {
            logger.error("dump statusLine bytes:{}", line == null ? null : line.getBytes());
            return;
        }

        int headInx = line.indexOf(' ');
        if (headInx > 0) {
            response = new HttpResponse();
            // For HTTP/1.1 200 OK followed by CRLF, the spaces sit at 8 and 12, so the message
            // becomes OK once trim removes the CRLF, and the code text is 200.
            int midInx = line.indexOf(' ', headInx + 1);
            if (midInx > 0 && midInx < line.length()) {
                response.statusMessage = line.substring(midInx + 1);
                if (response.statusMessage != null) {
                    response.statusMessage = response.statusMessage.trim();
                }
            }
            int endInx = midInx < 0 ? line.length() : midInx;
            try {
                // With no second space the code text runs to the line end; if it does not parse,
                // statusCode keeps its default 0.
                response.statusCode = Integer.parseInt(line.substring(headInx + 1, endInx));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public HttpResponse getResponse() {
        return response;
    }

    public synchronized void setReader(Reader reader) {
        this.reader = reader;
    }

    public synchronized String readLine() {
        String line = null;
        try {
            while (bufferLength < bufferCapacity) {
                int result = reader.read(buffer, bufferLength, 1);
                if (result < 0) {
                    logger.error("Read the end of the stream has been reached");
                    break;
                }
                bufferLength++;
                if (bufferLength >= 2 && buffer[bufferLength - 2] == '\r' && buffer[bufferLength - 1] == '\n') {
                    break;
                }
                if (bufferLength >= bufferCapacity) {
                    // Doubles the capacity; past maxBufferSize the old size is restored and the
                    // full buffer is returned as a partial line.
                    bufferCapacity += bufferCapacity;
                    //避免buffer增长太多
                    if (bufferCapacity <= maxBufferSize) {
                        char[] newBuffer = new char[bufferCapacity];
                        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                        buffer = newBuffer;
                    } else {
                        bufferCapacity = buffer.length;
                        break;
                    }
                }
            }
            // Fewer than two chars yields null, so a single char left before end of stream is
            // dropped.
            if (bufferLength >= 2) {
                line = String.copyValueOf(buffer, 0, bufferLength);
            }
        } catch (IOException exp) {
            logger.warn("Failed to read - {}", exp.getMessage());
        }
        // Reset on every path, IOException included, so the next call starts a new line at the
        // front of the same buffer.
        bufferLength = 0;
        return line;
    }

    public static class HttpResponse {
        public HttpResponse() {
        }

        public HttpResponse(int statusCode, String statusMessage) {
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
        }

        int  statusCode;
        String statusMessage;
        char[] body;
    }
}
