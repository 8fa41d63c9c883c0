/*
 * Checks two HTTP helpers: HttpResponseReader parsing a reply that arrives three characters at a
 * time, and HttpRequest building a query string. The reader is used in stream order:
 * readStatusLine, then getHeaders, then readBody.
 */
package com.galsario.m360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.galsario.fulong.executor.HttpRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpMessagesTest {

    /** Hands out at most three chars a read, as a network stream may. */
    private static Reader chunked(String text) {
        return new FilterReader(new StringReader(text)) {
            @Override
            public int read(char[] buffer, int offset, int length) throws IOException {
                // Caps every read at three chars, so the status line, each header and the body
                // come split across many reads.
                return super.read(buffer, offset, Math.min(length, 3));
            }
        };
    }

    @Test
    public void readsAReplyWithLongLinesALowerCaseLengthAndABodyInChunks() {
        char[] value = new char[9000];
        Arrays.fill(value, 'x');
        // Each line is 9010 chars: the 8-char "X-Long: " prefix, 9000 x's and CRLF; it is sent
        // twice in a row.
        String longHeader = "X-Long: " + new String(value) + "\r\n";
        HttpResponseReader reader = new HttpResponseReader();
        reader.setReader(chunked("HTTP/1.1 200 OK\r\n" + longHeader + longHeader
                + "content-length: 11\r\n\r\nhello world"));
        reader.readStatusLine();
        reader.getHeaders();
        assertEquals(200, reader.getResponse().statusCode);
        assertEquals(Integer.valueOf(11), reader.getContentLength());
        assertArrayEquals("hello world".toCharArray(), reader.readBody(11));
    }

    @Test
    public void backendRequestKeepsAnEncodedQueryAndEncodesAddedValuesOnce() {
        URI uri = new HttpRequest().setUri(URI.create("http://127.0.0.1:8080/api?a=b%20c"))
                .addQueryParam("name", "x y&z").toUri();
        // The existing %20 is kept as it is, while the space and & in the added value become + and
        // %26, each encoded once only.
        assertEquals("a=b%20c&name=x+y%26z", uri.getRawQuery());
    }
}
