/*
 * Holds one HTTP request as mutable, chainable state: every setter stores a value and returns the
 * same instance, and the getters hand those values back. toUri builds the final address: it merges
 * the base URI's existing query with the encoded query parameters and replaces or extends the
 * path. getBodyBytes produces the payload from the raw body or from the encoded form parameters.
 * Both use the instance's charset. setUri clears any path override or suffix, so set those after
 * it.
 */
package com.galsario.fulong.executor;

import android.text.TextUtils;

import com.galsario.fulong.json.FulongCustomHttpHeader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class HttpRequest {
    private static final String PARAM_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";

    public static final int DEFAULT_TIMEOUT_MS = 5000;
    public static final String CONTENT_TYPE_XML = "application/xml";
    public static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8";
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    public static final String DEFAULT_CHARSET = "UTF8";
    public static final String ISO_8859_1_CHARSET = "ISO-8859-1";
    private static final String UTF8_CHARSET = "UTF8";

    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    private URI uri;
    private HttpMethod method;

    /**
     * Only returned by getBody; getBodyBytes reads rawBody and the form parameters instead.
     */
    private String body;
    private String rawBody;

    /**
     * Stored as given and only returned by getters; nothing here formats or validates these header
     * values.
     */
    private String host;
    private String referer;
    private String userAgent;
    private String accept;
    private String acceptLanguage;
    private String origin;
    private String cookie;
    private String token;
    private String contentType;

    private String pathSuffix;
    private String pathOverride;


    private FulongCustomHttpHeader headers;

    /**
     * Lists rather than maps keep duplicate names and insertion order, so adding a=1 then a=2
     * encodes as "a=1&a=2".
     */
    private final List<AbstractMap.SimpleEntry<String, String>> queryParams = new ArrayList<>();
    private final List<AbstractMap.SimpleEntry<String, String>> formParams = new ArrayList<>();

    /**
     * Charset name given to URLEncoder and to String.getBytes for rawBody.
     */
    private String charset = UTF8_CHARSET;

    /**
     * uri stays null here, so toUri throws NullPointerException until setUri has been called.
     */
    public HttpRequest() {
        method = HttpMethod.GET;
    }

    /**
     * Encodes each name and value with URLEncoder, which turns spaces into "+", and joins them as
     * pairs, so [("q","a b"),("n","1")] gives "q=a+b&n=1". An empty list gives "", and a null name
     * or value makes URLEncoder throw NullPointerException.
     */
    private String encodeParams(List<AbstractMap.SimpleEntry<String, String>> params, String charset) throws UnsupportedEncodingException {
        StringBuilder paramString = new StringBuilder();
        for (AbstractMap.SimpleEntry<String, String> pair : params) {
            final String encodedName = URLEncoder.encode(pair.getKey(), charset);
            final String encodedValue = URLEncoder.encode(pair.getValue(), charset);
            // Adds the separator only between pairs, so the result never starts or ends with "&".
            if (paramString.length() > 0) {
                paramString.append(PARAM_SEPARATOR);
            }
            paramString.append(encodedName);
            paramString.append(KEY_VALUE_SEPARATOR);
            paramString.append(encodedValue);
        }
        return paramString.toString();
    }

    public HttpRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public HttpRequest setHeaders(FulongCustomHttpHeader headers) {
        this.headers = headers;
        return this;
    }

    public HttpRequest setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public HttpRequest setPathOverride(String pathOverride) {
        this.pathOverride = pathOverride;
        return this;
    }

    public HttpRequest setUri(URI uri) {
        this.uri = uri;
        // Resets path adjustments so ones made for an earlier URI are not applied to the new one.
        this.pathOverride = null;
        this.pathSuffix = null;
        return this;
    }

    public HttpRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public HttpRequest setReferer(String referer) {
        this.referer = referer;
        return this;
    }

    public HttpRequest setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpRequest setAccept(String accept) {
        this.accept = accept;
        return this;
    }

    public HttpRequest addFormParam(String name, String value) {
        formParams.add(new AbstractMap.SimpleEntry<String, String>(name, value));
        return this;
    }

    public HttpRequest setPathSuffix(String suffix) {
        this.pathSuffix = suffix;
        return this;
    }

    public String getPathSuffix() {
        return pathSuffix;
    }

    public HttpRequest addQueryParam(String name, String value) {
        queryParams.add(new AbstractMap.SimpleEntry<String, String>(name, value));
        return this;
    }

    public String getCookie() {
        return cookie;
    }

    public String getToken() {
        return token;
    }

    public String getOrigin() {
        return origin;
    }

    public String getContentType() {
        return contentType;
    }

    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    public byte[] getBodyBytes() throws UnsupportedEncodingException {
        byte[] bodyBytes;
        // A non-empty rawBody wins and the form parameters are ignored. Otherwise the encoded form
        // string is pure ASCII, so getBytes without a charset yields the same bytes.
        if (!TextUtils.isEmpty(rawBody))
            bodyBytes = rawBody.getBytes(this.charset);
        else
            bodyBytes = this.encodeParams(formParams, this.charset).getBytes();
        return bodyBytes;

    }

    public String getBody() {
        return body;
    }

    public FulongCustomHttpHeader getHeaders() {
        return headers;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public URI getUri() {
        return uri;
    }

    public String getHost() {
        return host;
    }

    public URI toUri() {
        try {
            StringBuilder query = new StringBuilder();
            if (!TextUtils.isEmpty(uri.getRawQuery()))
                query.append(uri.getRawQuery());
            String params = this.encodeParams(queryParams, this.charset);
            if (!TextUtils.isEmpty(params)) {
                if (query.length() > 0)
                    query.append(PARAM_SEPARATOR);

                query.append(params);
            }
            // getPath is the decoded path; the multi-argument URI constructor below quotes it
            // again.
            StringBuilder path = new StringBuilder(uri.getPath());

            // An override replaces the whole path and takes precedence over a suffix, which is
            // only appended.
            if (!TextUtils.isEmpty(pathOverride)) {
                path = new StringBuilder();
                path.append(File.separator).append(pathOverride);
            } else if (!TextUtils.isEmpty(pathSuffix)) {
                path.append(File.separator).append(pathSuffix);
            }

            // The query is already encoded, so it is appended as it is rather than quoted again.
            String fragment = uri.getRawFragment();
            // Replacing "//" with "/" merges the doubled slash from joining, so "/api/" plus
            // suffix "v1" becomes "/api/v1" instead of "/api//v1".
            return new URI(new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path.toString().replace("//", "/"), null, null)
                    + "?" + query + (fragment != null ? "#" + fragment : ""));
        } catch (URISyntaxException ex) {
            // Both checked exceptions become an unchecked AssertionError, so an unknown charset or
            // a malformed path surfaces here rather than as a declared exception.
            throw new AssertionError(ex);
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }
    }

    public String getReferer() {
        return referer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getAccept() {
        return accept;
    }


    //set method...

    public HttpRequest setCookie(String cookie) {
        this.cookie = cookie;
        return this;
    }

    public HttpRequest setToken(String token) {
        this.token = token;
        return this;
    }

    public HttpRequest setOrigin(String origin) {
        this.origin = origin;
        return this;
    }

    public HttpRequest setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Also read by toUri, so an unsupported name makes getBodyBytes throw
     * UnsupportedEncodingException and toUri throw AssertionError.
     */
    public HttpRequest setCharset(String charset) {
        this.charset = charset;
        return this;
    }

    public HttpRequest setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
        return this;
    }

    /**
     * Takes precedence over the form parameters in getBodyBytes whenever it is non-empty.
     */
    public HttpRequest setRawBody(String rawBody) {
        this.rawBody = rawBody;
        return this;
    }
}
