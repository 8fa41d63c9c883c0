/*
 * Loads a Java KeyStore from a file or from streams, stores secret keys in it as entries protected
 * by the store password, and picks a random entry to rebuild as a CipherBean.
 * KeyStoreManagerBuilder is the only way to create one. build chooses the handler, loads the
 * store, optionally adds entries and saves the store. The handler owns where the store is read
 * from and written to. The password serves both as the store password and as the protection for
 * each entry. Every read method returns null while keyStore is null, for example after a failed
 * load.
 */
package com.galsario.fulong.keystore;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreManager {
    private static final Logger log = LoggerFactory.getLogger("ST-Fulong");

    private KeyStoreHandler handler;
    private KeyStore keyStore;
    private final char[] password;

    private void saveStore()
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        handler.store(keyStore, password);
    }

    private void loadStore()
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        keyStore = handler.load(password);
    }

    /**
     * Returns the stored key bytes as a String in the platform default charset. This matches
     * putSecretKey, which stores key.getBytes() in that charset.
     */
    public String getSecretKey(String entryAlias) {
        if (keyStore == null) {
            return null;
        }

        KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(password);
        KeyStore.SecretKeyEntry entry = null;
        try {
            entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(entryAlias, protection);
            return new String(entry.getSecretKey().getEncoded());
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
            log.error("Exception\n", e);
        }

        return null;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * When the store is empty or unloaded, entry is null, and the factory logs the exception and
     * returns null.
     */
    public CipherBean getCipherBean() {
        AbstractMap.SimpleEntry<String, String> entry = getRandomEntry();
        return new CipherBean.CipherBeanFactory().fromEntry(entry);
    }

    /**
     * Reads all aliases into a list, then picks one uniformly with a fresh Random. Example: three
     * aliases give each a one-in-three chance. A null result means no aliases, a failed read, or
     * an empty key for the chosen alias.
     */
    public AbstractMap.SimpleEntry<String, String> getRandomEntry() {
        if (keyStore == null) {
            return null;
        }

        String alias = "";

        AbstractMap.SimpleEntry<String, String> entry = null;
        Enumeration<String> aliasList = null;
        try {
            aliasList = keyStore.aliases();
        } catch (KeyStoreException e) {
            log.error("Exception\n", e);
        }

        if (aliasList != null) {
            List<String> aliasArray = new ArrayList<>();
            Random rand = new Random();
            while (aliasList.hasMoreElements()) {
                aliasArray.add(aliasList.nextElement());
            }

            alias = aliasArray.isEmpty() ? null : aliasArray.get(rand.nextInt(aliasArray.size()));
            if (!TextUtils.isEmpty(alias)) {
                String key = getSecretKey(alias);
                if (!TextUtils.isEmpty(key)) {
                    entry = new AbstractMap.SimpleEntry<>(alias, key);
                } else {
                    log.warn("Can't find secret key by alias:" + alias);
                }
            } else {
                log.warn("Can't find secret key entry alias from keystore");
            }
        } else {
            log.warn("no any entry alias in keystore");
        }
        return entry;
    }

    /**
     * Changes only the in-memory store, and saveStore must follow for the change to persist. With
     * no loaded store the call is silently skipped. It returns this so calls can be chained.
     */
    public KeyStoreManager putSecretKey(String alias, String key) {
        if (keyStore != null) {
            KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(password);
            SecretKey secretKey = new SecretKeySpec(key.getBytes(), "");
            try {
                keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(secretKey), protection);
            } catch (KeyStoreException e) {
                log.error("Exception\n", e);
            }
        }
        return this;
    }

    /**
     * The file and stream constructors are private, so only the builder creates managers. A null
     * password is passed on as a null char array.
     */
    private KeyStoreManager(String file, String password) {
        this.password = password == null ? null : password.toCharArray();
        this.handler = new FileKeyStoreHandler(file);
    }

    private KeyStoreManager(InputStream in, OutputStream out, String password) {
        this.password = password == null ? null : password.toCharArray();
        this.handler = new StreamKeyStoreHandler(in, out);
    }

    private interface KeyStoreHandler {
        KeyStore load(char[] password) throws KeyStoreException, IOException, CertificateException,
                NoSuchAlgorithmException;

        void store(KeyStore keyStore, char[] password)
                throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException;
    }

    private static class FileKeyStoreHandler implements KeyStoreHandler {
        private final String file;

        public FileKeyStoreHandler(String file) {
            this.file = file;
        }

        /**
         * A missing file is not an error: load(null, …) gives a new empty store of the platform
         * default type, and a later store creates the file.
         */
        @Override
        public KeyStore load(char[] password)
                throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
            if (TextUtils.isEmpty(file)) {
                log.warn("empty keyStore source filename");
                return null;
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            File storeFile = new File(file);
            if (storeFile.exists()) {
                FileInputStream inputStream = new FileInputStream(file);
                keyStore.load(inputStream, password);
                inputStream.close();
            } else {
                keyStore.load(null, password);
            }

            return keyStore;
        }

        @Override
        public void store(KeyStore keyStore, char[] password)
                throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
            if (keyStore == null) {
                log.warn("empty keystore");
                return;
            }
            if (TextUtils.isEmpty(file)) {
                log.warn("no keyStore output destination");
                return;
            }
            // Rewrites the whole file with the current contents of the store.
            FileOutputStream outputStream = new FileOutputStream(file);
            keyStore.store(outputStream, password);
            outputStream.close();
        }
    }

    private static class StreamKeyStoreHandler implements KeyStoreHandler {
        private final InputStream input;
        private final OutputStream output;

        public StreamKeyStoreHandler(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }

        /**
         * Unlike the file handler, this has no empty-store case. A null input leaves keyStore
         * null, and every read on the manager then returns null. The handler never closes input.
         */
        @Override
        public KeyStore load(char[] password)
                throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
            if (input == null) {
                log.warn("empty keyStore inputStream");
                return null;
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(input, password);
            return keyStore;
        }

        @Override
        public void store(KeyStore keyStore, char[] password)
                throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
            if (keyStore == null) {
                log.warn("empty keystore");
                return;
            }

            if (output == null) {
                log.warn("no keyStore outputStream");
                return;
            }

            // Writes to the caller's stream and leaves closing it to the caller.
            keyStore.store(output, password);
        }
    }


    /**
     * Keystore manager builder
     */
    public static class KeyStoreManagerBuilder {
        private String filename;

        private InputStream input;

        private OutputStream output;

        private String password;

        private List<AbstractMap.SimpleEntry<String, String>> entries;

        private List<String> aliases;

        public static KeyStoreManagerBuilder create() {
            return new KeyStoreManagerBuilder();
        }

        /**
         * A filename takes precedence over an input stream. When both entries and aliases are set,
         * only entries are applied. Any load or save failure is logged, and the manager is still
         * returned, possibly with a null store.
         */
        public KeyStoreManager build() {
            if (TextUtils.isEmpty(password)) {
                log.warn("KeyStore no password protected!");
            }

            KeyStoreManager storeManager = null;

            // Example: filename "ks" and an input stream both set: the file handler is used and
            // the streams are ignored.
            if (!TextUtils.isEmpty(filename)) {
                storeManager = new KeyStoreManager(filename, password);
            } else if (input != null) {
                storeManager = new KeyStoreManager(input, output, password);
            } else {
                log.warn("empty KeyStore source");
                return null;
            }

            try {
                storeManager.loadStore();
                if (entries != null) {
                    for (AbstractMap.SimpleEntry<String, String> entry : entries) {
                        storeManager.putSecretKey(entry.getKey(), entry.getValue());
                    }
                    // Saves even when the list is empty. With a stream handler and no output
                    // stream, the save only logs a warning.
                    storeManager.saveStore();
                } else if (aliases != null) {
                    for (String alias : aliases) {
                        // Each alias string is a full "method,index,key" line, stored under
                        // "method,index" with the key as value. getCipherBean can later rebuild
                        // it. Invalid lines are skipped.
                        CipherBean bean = new CipherBean.CipherBeanFactory().parse(alias);
                        if (bean != null && bean.isValid()) {
                            storeManager.putSecretKey(bean.toConfigString(), bean.getKey());
                        }
                    }
                    storeManager.saveStore();
                }
            } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
                log.error("Exception\n", e);
            }

            return storeManager;
        }

        public KeyStoreManagerBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public KeyStoreManagerBuilder setEntries(List<AbstractMap.SimpleEntry<String, String>> entries) {
            this.entries = entries;
            return this;
        }

        public KeyStoreManagerBuilder setFilename(String file) {
            this.filename = file;
            return this;
        }

        public KeyStoreManagerBuilder setInput(InputStream inputStream) {
            this.input = inputStream;
            return this;
        }

        public KeyStoreManagerBuilder setOutput(OutputStream outputStream) {
            this.output = outputStream;
            return this;
        }

        public KeyStoreManagerBuilder setAliases(List<String> aliases) {
            this.aliases = aliases;
            return this;
        }
    }
}
