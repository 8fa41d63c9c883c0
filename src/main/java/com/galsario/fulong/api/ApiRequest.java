/*
 * Base for the service's API calls: the constructor copies client identity, endpoint, device id,
 * custom headers, language and credentials from a FulongContext into the request, and each
 * subclass constructor then sets method, path suffix and parameters. HttpExecutor later reads
 * these fields back and maps them onto HTTP headers. setAuthEnabled reads the context, so it works
 * only once settings is assigned.
 */
package com.galsario.fulong.api;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.HttpRequest;

public class ApiRequest extends HttpRequest {
    private static final String BASE_PATH = "/api/fulong/v3/";

    public static final int API_CODE_0 = 0;
    public static final int API_CODE_1 = 1;
    public static final int API_CODE_2 = 2;
    public static final int API_CODE_3 = 3;
    public static final int API_CODE_4 = 4;
    public static final int API_CODE_5 = 5;
    public static final int API_CODE_6 = 6;
    public static final int API_CODE_7 = 7;
    public static final int API_CODE_8 = 8;
    public static final int API_CODE_9 = 9;
    public static final int API_CODE_10 = 10;
    public static final int API_CODE_11 = 11;
    public static final int API_CODE_12 = 12;
    public static final int API_CODE_13 = 13;
    public static final int API_CODE_14 = 14;
    public static final int API_CODE_15 = 15;
    public static final int API_CODE_16 = 16;
    public static final int API_CODE_17 = 17;
    public static final int API_CODE_18 = 18;
    public static final int API_CODE_19 = 19;
    public static final int API_CODE_20 = 20;
    public static final int API_CODE_21 = 21;
    public static final int API_CODE_22 = 22;
    public static final int API_CODE_23 = 23;
    public static final int API_CODE_24 = 24;
    public static final int API_CODE_25 = 25;
    public static final int API_CODE_26 = 26;
    public static final int API_CODE_27 = 27;
    public static final int API_CODE_28 = 28;
    public static final int API_CODE_29 = 29;
    public static final int API_CODE_30 = 30;
    public static final int API_CODE_31 = 31;
    public static final int API_CODE_32 = 32;
    public static final int API_CODE_33 = 33;
    public static final int API_CODE_34 = 34;
    public static final int API_CODE_35 = 35;
    public static final int API_CODE_36 = 36;
    public static final int API_CODE_37 = 37;
    public static final int API_CODE_38 = 38;
    public static final int API_CODE_39 = 39;
    public static final int API_CODE_40 = 40;
    public static final int API_CODE_41 = 41;
    public static final int API_CODE_42 = 42;
    public static final int API_CODE_43 = 43;
    public static final int API_CODE_44 = 44;
    public static final int API_CODE_45 = 45;
    public static final int API_CODE_100 = 100;

    protected final Logger logger = LoggerFactory.getLogger("ST-Fulong");

    private final FulongContext settings;
    /**
     * Stays 0 unless a subclass calls setApiId; the executor uses the id and name only in its API
     * log lines.
     */
    private int apiId = 0;
    private String apiName;
    private boolean authEnabled = false;

    public ApiRequest(FulongContext settings) {
        this.settings = settings;
        // HttpExecutor sends getAccept() as User-Agent. Letters in the client version become 0, so
        // "2.1b" yields "2.10"; trim drops the trailing space when the product name is empty.
        setAccept(String.format("%s/%s %s %s %s",
                settings.getConnectionMode(),
                settings.getClientVersion().replaceAll("[a-zA-Z]", "0"),
                settings.getEdition(),
                settings.getPlatform().label,
                settings.getProductName()).trim()
        );
        try {
            // Protocol, host and port with the fixed base path; if they cannot form a URI the
            // error is only logged and setUri is skipped.
            URI endpoint = new URI(settings.getProtocol(), null, settings.getHost(), settings.getPort(), BASE_PATH, null, null);
            setUri(endpoint);
        } catch (URISyntaxException e) {
            logger.error("Exception\n", e);
        }
        // The executor sends getReferer() as the X-SP-DevUUID header, and only when it is
        // non-empty.
        setReferer(settings.getUuid());
        setHeaders(settings.getCustomHeader());
        // Sent by the executor as Accept-Language; getLanguage yields a code such as "en".
        setCookie(Locale.getDefault().getLanguage());

        setAuthEnabled(true); // by default
    }

    public void setApiId(int apiId) {
        this.apiId = apiId;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public int getApiId() {
        return apiId;
    }

    public FulongContext getSettings() {
        return settings;
    }

    public String getApiName() {
        return apiName;
    }

    public boolean isAuthEnabled() {
        return authEnabled;
    }

    /**
     * Credentials are read from settings at each call. A non-empty auth header is stored alone,
     * leaving the other three fields untouched; otherwise the basic token, encrypted password and
     * key store credentials are stored. The executor chooses its Authorization header in that
     * order: T1 value, then token plus origin, then Basic. Disabling clears all four, so no
     * Authorization header is sent.
     */
    public void setAuthEnabled(boolean enabled) {
        this.authEnabled = enabled;
        if (enabled) {
            if (!TextUtils.isEmpty(settings.getAuthHeader()))
                setUserAgent(settings.getAuthHeader());
            else {
                setContentType(settings.getBasicAuthToken());
                setOrigin(settings.getEncryptedPassword());
                setToken(settings.getKeyStoreCredentials());
            }
        } else {
            setContentType(null);
            setUserAgent(null);
            setOrigin(null);
            setToken(null);
        }
    }

    @Override
    public String toString() {
        // Hashes the Class object, so all instances of one subclass print the same text; the
        // executor logs request.hashCode() where it needs one instance.
        Integer hash = getClass().hashCode();
        return String.format(Locale.US, "%s@%d", getClass().getSimpleName(), hash);
    }
}
