/*
 * Collects the settings a client needs to reach a server and identify itself: scheme, host and
 * port, credentials, product and device details, and the SSL socket factory. A Builder creates a
 * mutable instance through the Android-context constructor, which reads the system version, start
 * time, UUID, hardware address and socket factory from the device. The Builder fills that instance
 * through setters, and build() copies it through the private copy constructor, which rejects a
 * missing client version, system version, UUID or device name. The basic auth token and encrypted
 * password are computed lazily and cached, and every username or password setter clears those
 * caches so the next getter recomputes them.
 */
package com.galsario.fulong;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.galsario.fulong.executor.SslFactoryProvider;
import com.galsario.fulong.json.FulongCustomHttpHeader;
import com.galsario.fulong.keystore.AesEcbCipher;
import com.galsario.fulong.keystore.CipherBean;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FulongContext {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");

    public enum ConnectionMode {
        SRC,
        SRS,
        SMC,
        SMX,
        ASRS,
    }


    public enum Edition {
        galsario2,
        business
    }

    public enum ProductType {
        STP,
        STB,
        STE,
        STA,
        STV,
        STL,
        WB2,
        STG_RMC,
        GH360,
        SOS,
        RMM
    }


    /**
     * Long bit masks named by their decimal value, combined with | and tested with &; FLAG_15
     * equals FLAG_1 | FLAG_2 | FLAG_4 | FLAG_8, and FLAG_0 is the empty set.
     */
    public static class FeatureFlags {
        public static final long FLAG_NEG_2147483648 = -2147483648L; //signed bit is set
        public static final long FLAG_15= 0xFL;
        public static final long FLAG_0 = 0x0L;

        public static final long FLAG_1 = 0x1L;
        public static final long FLAG_2 = 0x2L;
        public static final long FLAG_4 = 0x4L;
        public static final long FLAG_8 = 0x8L;
        public static final long FLAG_32 = 0x20L;
        public static final long FLAG_64 = 0x40L;
        public static final long FLAG_128 = 0x80L;
        public static final long FLAG_256 = 0x100L;
        public static final long FLAG_512 = 0x200L;
        public static final long FLAG_1024 = 0x400L;
        public static final long FLAG_2048 = 0x800L;
        public static final long FLAG_4096 = 0x1000L;

        public static final long FLAG_262144 = 0x40000L;
        public static final long FLAG_524288 = 0x80000L;
        public static final long FLAG_1048576 = 0x100000L;
        public static final long FLAG_2097152 = 0x200000L;
        public static final long FLAG_4194304 = 0x400000L;
        public static final long FLAG_8388608 = 0x800000L;
        public static final long FLAG_16777216 = 0x1000000L;
        public static final long FLAG_33554432 = 0x2000000L;
        public static final long FLAG_67108864 = 0x4000000L;
        public static final long FLAG_134217728 = 0x8000000L;
        public static final long FLAG_268435456 = 0x10000000L;
        public static final long FLAG_536870912 = 0x20000000L;
        public static final long FLAG_1073741824 = 0x40000000L;
    }

    /**
     * Int bit masks named by their decimal value, one bit each, except STATE_0, which stands for
     * no bits set.
     */
    public static class StateFlags {
        public static final int STATE_0 = 0x0;
        public static final int STATE_1 = 0x1;
        public static final int STATE_2 = 0x2;
        public static final int STATE_4 = 0x4;
        public static final int STATE_8 = 0x8;
        public static final int STATE_16 = 0x10;
        public static final int STATE_32 = 0x20;
        public static final int STATE_64 = 0x40;
        public static final int STATE_128 = 0x80;
    }

    /**
     * Int bit masks built the same way as StateFlags; MODE_0 means no bits set.
     */
    public static class ModeFlags {
        public static final int MODE_0 = 0x0;
        public static final int MODE_1 = 0x1;
        public static final int MODE_2 = 0x2;
        public static final int MODE_4 = 0x4;
        public static final int MODE_8 = 0x8;
        public static final int MODE_16 = 0x10;
    }

    private ConnectionMode connectionMode;
    private Edition edition;
    private ProductType productType;
    private String productName;

    private String protocol;
    private String host;
    /**
     * -1 means no port has been chosen yet; setUrl only fills in a default port while the value is
     * still -1.
     */
    private int port = -1;
    private String username;
    private String password;
    private CipherBean keyStore;
    private String basicAuthToken;
    private String authHeader;
    private String applicationId;
    private String clientVersion;
    private String deviceName;
    private String deviceModel;
    private String systemVersion;
    private String uuid;
    /**
     * Defaults to ANDROID unless a setter replaces it.
     */
    private Platform platform = Platform.ANDROID;
    private boolean persistent = false;
    private boolean trusted = false;
    /**
     * Public as well as reachable through its getter and setters; the copy constructor shares the
     * same object rather than a copy.
     */
    public FulongCustomHttpHeader customHeader;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }


    /**
     * Built on first use from username and password joined by a colon, so "user" and "pw" give
     * "dXNlOnB3"; a null part appears as the text "null". The value stays cached until a username
     * or password setter clears it.
     */
    public String getBasicAuthToken() {
        if (basicAuthToken == null) {
            basicAuthToken = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        }
        return basicAuthToken;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    /**
     * Cached result of getEncryptedPassword; cleared whenever username or password changes,
     * because it is derived from the basic auth token.
     */
    private String encryptedPassword;

    public String getClientVersion() {
        return clientVersion;
    }

    public FulongCustomHttpHeader getCustomHeader() {
        return customHeader;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUuid() {
        return uuid;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    private SSLSocketFactory sslSocketFactory;

    public Platform getPlatform() {
        return platform;
    }

    /**
     * Returns the enum constant's name, for example "business"; throws NullPointerException when
     * no edition was set.
     */
    public String getEdition() {
        return edition.toString();
    }

    /**
     * Same as getEdition: the constant's name, or NullPointerException when no mode was set.
     */
    public String getConnectionMode() {
        return connectionMode.toString();
    }

    /**
     * An explicit product name wins over the product type's name, and an empty string comes back
     * when neither is set.
     */
    public String getProductName() {
        if (productName != null) {
            return productName;
        } else if (productType != null) {
            return productType.toString();
        } else {
            return "";
        }
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Uptime in milliseconds when the Android-context constructor ran, carried unchanged into
     * built copies.
     */
    private long startTime;

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isTrusted() {
        return trusted;
    }

    //set one of use or password, auth header / auth Header will be reset
    public void setUsername(String username) {
        // The basic token and encrypted password are derived from the username, so clearing them
        // makes the getters recompute. authHeader is not rebuilt and stays null until
        // setCredentials or setAuthHeader runs again.
        this.basicAuthToken = null;
        this.authHeader = null;
        this.encryptedPassword = null;
        this.username = username;
    }

    public void setPassword(String password) {
        // Clears the same cached values as setUsername, because they also depend on the password.
        this.basicAuthToken = null;
        this.authHeader = null;
        this.encryptedPassword = null;
        this.password = password;
    }

    public void setKeyStore(CipherBean keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Static, so the choice is shared by every instance and only affects URLs without a scheme
     * that are passed to setUrl afterwards.
     */
    private static boolean useHttps = true;

    public static void setUseHttps(boolean https) {
        useHttps = https;
    }

    public void setUrl(String url) {
        // host first takes the raw string, so if parsing fails below it keeps that string while
        // protocol and port keep their earlier values.
        this.host = url;
        if (host != null) {
            try {
                String validUrl = url;
                if (!validUrl.startsWith("http://") && !validUrl.startsWith("https://")) {
                    if (useHttps) {
                        validUrl = "https://" + validUrl;
                    } else {
                        validUrl = "http://" + validUrl;
                    }
                }

                URL parsedUrl = new URL(validUrl);
                this.protocol = parsedUrl.getProtocol();
                this.host = parsedUrl.getHost();

                // without a port set yet, fall back to the protocol's default port
                if (this.port == -1) {
                    int port = parsedUrl.getPort();
                    // No port in the URL, or one above 65535, falls back by scheme: http gets 80,
                    // and any other scheme, https included, gets 443.
                    if (port == -1 || port > 65535) {
                        if (protocol.equalsIgnoreCase("http")) {
                            this.port = 80;
                        } else {
                            this.port = 443;
                        }
                    } else {
                        this.port = port;
                    }
                } else {
                    // A port already set by setPort is kept unless the URL names a valid one,
                    // which then overrides it; calling setPort after setUrl always wins.
                    int port = parsedUrl.getPort();
                    if (port != -1 && port <= 65535) {
                        this.port = port;
                    }
                }
            } catch (MalformedURLException e) {
                logger.error("Exception\n", e);
            }
        }
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Reads the current username, so setUsername must come first, and a later setUsername or
     * setPassword clears the header again. Null or empty credentials leave authHeader null.
     */
    public void setCredentials(String credentials) {
        this.authHeader = null;
        if (!TextUtils.isEmpty(credentials)) {
            this.authHeader = Base64.encodeToString((username + ":" + credentials).getBytes(), Base64.NO_WRAP);
        }
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setCustomHeader(FulongCustomHttpHeader customHeader) {
        this.customHeader = customHeader;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public void setEdition(Edition edition) {
        this.edition = edition;
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        this.connectionMode = connectionMode;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public CipherBean getKeyStore() {
        return keyStore;
    }

    /**
     * Computed once by encrypting the basic auth token with the keystore key via AesEcbCipher at
     * size 256, then cached. The value stays null, and is retried on each call, while no valid
     * keystore is set.
     */
    public String getEncryptedPassword() {
        if (encryptedPassword == null) {
            if (keyStore != null && keyStore.isValid()) {
                AesEcbCipher cipher = new AesEcbCipher(this.keyStore.getKey(), 256);
                encryptedPassword = cipher.encryptString(this.getBasicAuthToken());
            }
        }
        return encryptedPassword;
    }

    /**
     * Joins the keystore's method and index with a colon, or returns null when there is no valid
     * keystore.
     */
    public String getKeyStoreCredentials() {
        if (keyStore != null && keyStore.isValid()) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(keyStore.getMethod()).append(":").append(keyStore.getIndex());
            return stringBuffer.toString();
        }
        return null;
    }

    public FulongContext(Context context) {
        logger.info("Fulong version r:{}-{}", "35", 296);
        systemVersion = Build.VERSION.RELEASE;
        // SystemClock.uptimeMillis counts milliseconds since boot, excluding deep sleep, so
        // startTime is not a wall-clock time.
        startTime = SystemClock.uptimeMillis();
        try {
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(androidID.getBytes());
            byte[] md5 = messageDigest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i=0;i < md5.length;i++) {
                stringBuffer.append(String.format(Locale.US, "%02x", md5[i]));
            }
            uuid = stringBuffer.toString();
        } catch (Exception e) {
            logger.error("Generate uniqueId failed\n", e);
        }

        // UniqueIdGenerator returns null when ANDROID_ID cannot be read or hashed; build() then
        // throws unless setUuid has supplied a value.
        this.uuid = UniqueIdGenerator.createUniqueId(context);
        // hwAddress is final, so both constructors must assign it; here it is always the
        // 12-character string from HwAddressProvider.
        this.hwAddress = HwAddressProvider.getHwAddress(context);
        this.sslSocketFactory = SslFactoryProvider.createSocketFactory(context);
    }

    /**
     * Copies every field one by one, then checks the required ones in order, so the first missing
     * value among client version, system version, UUID and device name decides the exception
     * message. Object fields such as keyStore, sslSocketFactory and customHeader are shared
     * references, not clones.
     */
    private FulongContext(FulongContext fulongContext) {
        if (fulongContext == null) {
            throw new IllegalArgumentException("fulongContext should not be NULL");
        }
        this.connectionMode = fulongContext.connectionMode;
        this.edition = fulongContext.edition;
        this.productType = fulongContext.productType;
        this.productName = fulongContext.productName;
        this.protocol = fulongContext.protocol;
        this.host = fulongContext.host;
        this.port = fulongContext.port;
        this.username = fulongContext.username;
        this.password = fulongContext.password;
        // Cached tokens are copied as they are; they stay in step with username and password
        // because every setter clears them together.
        this.basicAuthToken = fulongContext.basicAuthToken;
        this.authHeader = fulongContext.authHeader;
        this.encryptedPassword = fulongContext.encryptedPassword;
        this.keyStore = fulongContext.keyStore;
        this.applicationId = fulongContext.applicationId;
        this.deviceModel = fulongContext.deviceModel;
        this.persistent = fulongContext.persistent;
        this.clientVersion = fulongContext.clientVersion;
        if (clientVersion == null) {
            throw new IllegalArgumentException("Client version should not be NULL");
        }
        this.systemVersion = fulongContext.systemVersion;
        if (this.systemVersion == null) {
            throw new IllegalArgumentException("System version should not be NULL");
        }

        this.platform = fulongContext.platform;

        this.uuid = fulongContext.uuid;
        if (this.uuid == null) {
            throw new IllegalArgumentException("UUID should not be NULL");
        }

        this.deviceName = fulongContext.deviceName;
        if (this.deviceName == null) {
            throw new IllegalArgumentException("Device name should not be NULL");
        }

        this.trusted = fulongContext.trusted;
        this.startTime = fulongContext.startTime;
        this.hwAddress = fulongContext.hwAddress;
        this.sslSocketFactory = fulongContext.sslSocketFactory;

        this.customHeader = fulongContext.customHeader;
    }

    /**
     * Each setter writes straight into a private mutable instance, and build() returns a fresh
     * validated copy. One Builder can therefore build several contexts, and later changes never
     * reach contexts already built.
     */
    public static class Builder {
        private final FulongContext config;

        public Builder(Context context) {
            this.config = new FulongContext(context);
        }
        /**
         * Throws IllegalArgumentException if client version, system version, UUID or device name
         * is still null.
         */
        public FulongContext build() {
            return new FulongContext(config);
        }

        public Builder setPersistent(boolean persistent) {
            config.persistent = persistent;
            return this;
        }

        //set one of use or password, auth header / auth Header will be reset
        public Builder setUsername(String username) {
            config.basicAuthToken = null;
            config.authHeader = null;
            config.encryptedPassword = null;
            config.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            config.basicAuthToken = null;
            config.authHeader = null;
            config.encryptedPassword = null;
            config.password = password;
            return this;
        }

        public Builder setKeyStore(CipherBean keyStore) {
            config.keyStore = keyStore;
            return this;
        }

        /**
         * The Builder offers no setPort, so the port here always comes from the URL or from the
         * scheme default.
         */
        public Builder setUrl(String url) {
            config.setUrl(url);
            return this;
        }

        /**
         * Order matters as in FulongContext.setCredentials: call setUsername before this.
         */
        public Builder setCredentials(String credentials) {
            config.setCredentials(credentials);
            return this;
        }

        public Builder setClientVersion(String clientVersion) {
            config.clientVersion = clientVersion;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            config.deviceName = deviceName;
            return this;
        }

        public Builder setUuid(String uuid) {
            config.uuid = uuid;
            return this;
        }

        public Builder setAuthHeader(String authHeader) {
            config.authHeader = authHeader;
            return this;
        }

        public Builder setTrusted(boolean trusted) {
            config.trusted = trusted;
            return this;
        }

        public Builder setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
            config.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public Builder setPlatform(Platform platform) {
            config.platform = platform;
            return this;
        }

        public Builder setEdition(Edition edition) {
            config.edition = edition;
            return this;
        }

        public Builder setConnectionMode(ConnectionMode connectionMode) {
            config.connectionMode = connectionMode;
            return this;
        }

        public Builder setProductType(ProductType productType) {
            config.productType = productType;
            return this;
        }

        public Builder setProductName(String productName) {
            config.productName = productName;
            return this;
        }

        public Builder setDeviceModel(String deviceModel) {
            config.deviceModel = deviceModel;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            config.applicationId = applicationId;
            return this;
        }

        public Builder setSystemVersion(String systemVersion) {
            config.systemVersion = systemVersion;
            return this;
        }


        /**
         * Starts from a validated copy of an existing context, so that context must already hold
         * the four required values or this constructor throws.
         */
        public Builder(FulongContext fulongContext) {
           config = new FulongContext(fulongContext);
        }
    }

    /**
     * Assigned exactly once in each constructor: read from the device in the Android-context one
     * and copied in the other.
     */
    public final String hwAddress;
}
