/*
 * Base for HTTP executors: it holds process-wide static switches and one shared ExecutorService,
 * next to per-instance settings (SSL socket factory, proxy credentials, cacheable, retryable) that
 * subclasses read through protected getters. A caller invokes execute, which passes attempt 0 to
 * the subclass's doExecute. A subclass can run its work through submitTask, which keeps the Future
 * so that cancel can stop it. Outcomes travel back through HttpCallback.onResult as a ResultCode
 * and an HttpResponse. toResultCode derives the ResultCode from a thrown exception's cause chain.
 * HttpResponse reads the reply stream and, for status 200, unpacks its JSON envelope.
 */
package com.galsario.fulong.executor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import concurrency.ExecutorHolder;

public abstract class BaseHttpExecutor {

    /**
     * One static logger serves both the executor and the nested HttpResponse; full response bodies
     * reach it only while verbose is on.
     */
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");

    /**
     * Shared by every executor instance. setExecutor replaces it for all later submissions, not
     * for tasks already queued.
     */
    private static ExecutorService executor = ExecutorHolder.getDefaultExecutor();

    /**
     * Connections are persistent unless turned off; the other global flags start false.
     */
    private static boolean persistent = true;
    /**
     * When true, each HttpResponse logs its request together with the whole body at debug level.
     */
    private static boolean verbose;
    /**
     * sslEnabled and allowRetry are only stored and returned here; nothing in this class branches
     * on them.
     */
    private static boolean sslEnabled;
    private static boolean allowRetry;

    /**
     * Handle of the last task given to submitTask; it is null before any submission and after
     * cancel.
     */
    private Future<?> pendingTask;

    /**
     * Null until setSslSocketFactory is called on this instance.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * setAuth writes this flag together with the two credentials; all three belong to this
     * instance only.
     */
    private boolean proxyEnabled = false;
    private String authUser;
    private String authPassword;

    private boolean cacheable = false;

    /**
     * A per-instance switch, true by default, kept apart from the static allowRetry; this class
     * only stores it.
     */
    private boolean retryable = true;
    protected static boolean isPersistent() {
        return persistent;
    }

    /**
     * Private but still reachable from the nested HttpResponse, which uses it to decide whether to
     * log bodies.
     */
    private static boolean isVerbose() {
        return verbose;
    }

    protected static boolean isSslEnabled() {
        return sslEnabled;
    }

    public static boolean isAllowRetry() {
        return allowRetry;
    }

    /**
     * Like the other static setters, this changes the behaviour of every executor instance in the
     * process, not just one.
     */
    public static void setPersistent(boolean persistent) {
        BaseHttpExecutor.persistent = persistent;
    }

    public static void setVerbose(boolean verbose) {
        BaseHttpExecutor.verbose = verbose;
    }


    public static void setSslEnabled(boolean isSslEnabled) {
        BaseHttpExecutor.sslEnabled = isSslEnabled;
    }

    public static void setAllowRetry(boolean allowRetry) {
        BaseHttpExecutor.allowRetry = allowRetry;
    }

    public static void setExecutor(ExecutorService executor) {
        BaseHttpExecutor.executor = executor;
    }

    /**
     * Interrupts the task if it is already running, and clears the handle so a second call does
     * nothing.
     */
    public void cancel() {
        if (pendingTask != null) {
            // Passing true interrupts a running task; a task still waiting in the queue does not
            // start at all.
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }


    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    protected String getAuthPassword() {
        return authPassword;
    }

    protected String getAuthUser() {
        return authUser;
    }

    boolean isRetryable() {
        return retryable;
    }

    protected boolean isProxyEnabled() {
        return proxyEnabled;
    }

    protected boolean isCacheable() {
        return cacheable;
    }

    /**
     * Walks the whole cause chain, outermost first, so a matching deeper cause overrides an outer
     * one. Example: an IOException wrapping a CertificateExpiredException gives
     * HTTP_RESULT_CERT_EXPIRED. A cause that matches nothing keeps the code already found.
     */
    protected ResultCode toResultCode(final Throwable t) {
        // The result stays UNKNOWN when t is null or when no throwable in the chain matches; for
        // example, a bare RuntimeException with no cause gives UNKNOWN.
        ResultCode resultCode = ResultCode.HTTP_RESULT_UNKNOWN;
        Throwable current = t;
        while (current != null) {
            // SSLException and SocketException are also IOExceptions. They are set to FAILED here
            // and then overwritten by the more specific checks below.
            if (current instanceof IOException) {
                resultCode = ResultCode.HTTP_RESULT_FAILED;
                // Proxy authentication failure is told apart only by this message text, compared
                // ignoring case.
                if ("Failed to authenticate with proxy".equalsIgnoreCase(current.getMessage())) {
                    resultCode = ResultCode.HTTP_RESULT_PROXY;
                }
            }

            // InterruptedIOException also covers socket read timeouts. Unknown hosts and socket
            // errors are reported as timeouts too, and this check overrides the FAILED or PROXY
            // value set just above.
            if (current instanceof InterruptedIOException || current instanceof UnknownHostException || current instanceof SocketException) {
                resultCode = ResultCode.HTTP_RESULT_TIMEOUT;
            }

            // Subclasses are checked after this: SSLProtocolException extends SSLException, and
            // the expired or not-yet-valid exceptions extend CertificateException. Moving these
            // checks earlier would hide the specific codes.
            if (current instanceof SSLException || current instanceof CertificateException || current instanceof CertPathBuilderException
                    || current instanceof CertPathValidatorException || current instanceof CertStoreException) {
                // For example, an SSLHandshakeException with no more specific cause ends up as
                // CERT_UNTRUST.
                resultCode = ResultCode.HTTP_RESULT_CERT_UNTRUST;
            }

            if (current instanceof CertificateNotYetValidException) {
                resultCode = ResultCode.HTTP_RESULT_CERT_INVALID;
            }

            if (current instanceof CertificateExpiredException) {
                resultCode = ResultCode.HTTP_RESULT_CERT_EXPIRED;
            }

            if (current instanceof SSLProtocolException) {
                resultCode = ResultCode.HTTP_RESULT_SSL_PROTOCOL_ERROR;
            }

            // A deeper cause can downgrade a specific code. Trace an SSLProtocolException that
            // wraps a SocketException: the outer exception gives SSL_PROTOCOL_ERROR, then the
            // cause sets FAILED and then TIMEOUT, so TIMEOUT is returned.
            current = current.getCause();
        }
        return resultCode;
    }

    /**
     * Holds one reply: the request it answers, the status code, the raw body, and, for 200
     * replies, the envelope fields as JSON text. Every field is set during construction and none
     * has a setter.
     */
    public static class HttpResponse {
        private HttpRequest request;
        private int statusCode;
        private String body;

        private int result;
        /**
         * commands, messages and data are re-serialized by org.json, so the original spacing of
         * that part of the body is not kept.
         */
        private String commands;
        private String messages;
        private String data;

        public String getBody() {
            return body;
        }

        public String getCommands() {
            return commands;
        }

        public String getData() {
            return data;
        }

        public String getMessages() {
            return messages;
        }

        public int getResult() {
            return result;
        }

        public HttpRequest getRequest() {
            return request;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * readLine strips line terminators, so lines are joined with nothing between them. "a\nb"
         * becomes "ab".
         */
        private String readStream(final InputStream inputStream) throws IOException {
            // The bytes are always decoded as UTF-8, whatever the reply declares; the stream is
            // read to its end and is not closed here.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }

        /**
         * Never throws on a bad body: read and parse errors are only logged. With a null stream,
         * body, commands, messages and data stay null and result stays 0.
         */
        public HttpResponse(final HttpRequest request, final int statusCode, final InputStream inputStream) {
            this.statusCode = statusCode;
            this.request = request;

            if (inputStream == null)
                return;

            InputStream in = inputStream;
            try {
                // The body is read for every status code, so error replies still expose their raw
                // text through getBody.
                body = readStream(in);
                if (isVerbose())
                    logger.debug("HttpRequest:{} Response:<{}>", request, body);
                // The JSON envelope is parsed only for status 200. For other codes only the raw
                // body is kept.
                if (200 == getStatusCode()) {
                    parseBody();
                }
            } catch (IOException | JSONException e) {
                // If reading fails, body stays null. If the text is not a JSON object, the
                // JSONObject constructor throws before any field is set, so result stays 0 and the
                // other three stay null.
                logger.error("Exception\n", e);
            } catch (Exception e) {
                logger.error("Exception\n", e);
            }
        }

        /**
         * A missing "result" gives 0. Each of "commands", "messages" and "data" stays null when
         * absent or of the wrong JSON type, for example "commands" sent as an array.
         */
        private void parseBody() throws IOException, JSONException {
            String body = getBody();
            // An empty body skips parsing entirely, which leaves result at 0.
            if (body != null && body.length() > 0) {
                // A body that is valid JSON but not an object, such as "[1]", throws here; the
                // constructor catches and logs it.
                JSONObject json = new JSONObject(body);
                // A value that cannot be read as a number also gives 0.
                result = json.optInt("result");

                JSONObject jsonCmds = json.optJSONObject("commands");
                if (jsonCmds != null) {
                    commands = jsonCmds.toString();
                }

                // messages must be a JSON array, while commands and data must be JSON objects.
                JSONArray jsonMsgs = json.optJSONArray("messages");
                if (jsonMsgs != null) {
                    messages = jsonMsgs.toString();
                }

                JSONObject jsonData = json.optJSONObject("data");
                // jsonData may be null
                if (jsonData != null) {
                    data = jsonData.toString();
                }
            }
        }

        /**
         * Prints the identity hash in hex plus the status code, never the body.
         */
        public String toString() {
            StringBuffer str = new StringBuffer();
            str.append("<" + Integer.toHexString(this.hashCode()) + " " + "mStatusCode:" + statusCode + ">");
            return str.toString();
        }
    }

    /**
     * toResultCode never returns HTTP_RESULT_SUCC; it only classifies failures from a throwable.
     */
    public enum ResultCode {
        HTTP_RESULT_UNKNOWN,
        HTTP_RESULT_SUCC,
        HTTP_RESULT_FAILED,
        HTTP_RESULT_TIMEOUT,
        HTTP_RESULT_CERT_UNTRUST,
        HTTP_RESULT_CERT_INVALID,
        HTTP_RESULT_CERT_EXPIRED,
        HTTP_RESULT_PROXY,
        HTTP_RESULT_SSL_PROTOCOL_ERROR
    }

    /**
     * retry counts attempts already made; execute starts it at 0.
     */
    public abstract void doExecute(int retry, HttpRequest request, HttpCallback callback);

    /**
     * Every call starts counting at attempt 0, so any further attempt has to come from a doExecute
     * call with a higher count.
     */
    public void execute(HttpRequest request, BaseHttpExecutor.HttpCallback callback) {
        doExecute(0, request, callback);
    }

    /**
     * onResult receives the attempt count, the request, the classified outcome, a response code as
     * text and the parsed response; onProgress reports data delivered against a total.
     */
    public interface HttpCallback {
        boolean onResult(int retry, HttpRequest request, ResultCode resultCode, String responseCode, HttpResponse response);

        void onProgress(String deliveredData, int totalData);
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }


    /**
     * All three values are overwritten together, so passing false keeps whatever user and password
     * are given here stored on the instance.
     */
    public void setAuth(final boolean proxyEnabled, final String authUser, final String authPassword) {
        this.proxyEnabled = proxyEnabled;
        this.authUser = authUser;
        this.authPassword = authPassword;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Only the most recent task is tracked: a second call replaces pendingTask, so cancel() can
     * then stop only the newer task. Exceptions from the task are logged here and never reach the
     * Future.
     */
    protected void submitTask(final Runnable task) {
        // The executor is read at call time. The wrapper catches Exception but not Error, so an
        // Error still ends up recorded in the returned Future.
        pendingTask = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception ex) {
                    logger.error("Exception\n", ex);
                }
            }
        });
    }
}
