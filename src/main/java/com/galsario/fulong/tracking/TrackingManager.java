/*
 * Collects timing and result reports for API calls and sends each one as a GET to a tracking
 * endpoint. track maps a call's HTTP status to a result code and formats ClientInfo and
 * ApiTrackingParams into one string. It then copies the shared request template with that string
 * and hands the copy to a TrackingExecutor. Reports run on a single worker, and the callback
 * records the reply's status and passes it to the listener. Nothing is sent until setEnabled(true)
 * has been called and a ClientInfo exists.
 */
package com.galsario.fulong.tracking;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.fulong.executor.BaseHttpExecutor;
import com.galsario.fulong.executor.HttpRequest;

import concurrency.ExecutorHolder;

public class TrackingManager {
    private final static Logger LOGGER = LoggerFactory.getLogger("ST-Fulong");
    /**
     * Created lazily under the class lock by getInstance. The public constructor can still make
     * separate instances.
     */
    private static TrackingManager instance = null;

    private static final String API_URL = "http://tracking.example";

    private boolean enabled = false;
    private int statusCode = 0;
    private StatusListener listener;
    private ClientInfo clientInfo;
    private final BaseHttpExecutor tracker;
    /**
     * Template request whose URI, path, method and cookie are copied into every report. Changing
     * it, through setServerUri or setApiPath, affects only reports built afterwards.
     */
    private HttpRequest request;

    public static synchronized TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    public TrackingManager() {
        ExecutorHolder eh = new ExecutorHolder();
        eh.setCoreSize(1);
        eh.setMaxSize(1);
        // One worker thread with a fair queue of four slots. DiscardOldestPolicy is given as the
        // rejection policy, so a fifth waiting report pushes out the oldest queued one instead of
        // blocking or throwing.
        ExecutorService trackingExecutor = eh.build(new ArrayBlockingQueue<Runnable>(4, true),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        request = new HttpRequest();
        tracker = new TrackingExecutor(trackingExecutor);
        tracker.setRetryable(false);
        try {
            request.setUri(new URI(API_URL));
        } catch (URISyntaxException ex) {
            // A malformed API_URL leaves the template without a URI; setServerUri can set one
            // later.
            LOGGER.error("Exception\n", ex);
        }
        request.setPathSuffix("api/fulong");
        request.setMethod(HttpRequest.HttpMethod.GET);
        // The cookie carries the default locale's language code, for example en.
        request.setCookie(Locale.getDefault().getLanguage());
    }

    public synchronized void track(long startTime, int api, int code, Integer supportCode) {
        if (!isEnabled() || clientInfo == null) {
            return;
        }

        // Elapsed milliseconds since startTime, which callers can take from now().
        final long dTime = System.currentTimeMillis() - startTime;
        // Map the HTTP status code to a tracking result
        final int result;
        // For example, 200 gives result 1 with an empty error, and 408 gives 2 with error 408. 404
        // gives 0 with error 404, and 0 marks the call as skipped, so nothing is reported.
        if (code == 0) {
            result = ApiTrackingParams.STATUS_SKIPPED;
        } else if (code == 200) {
            result = ApiTrackingParams.STATUS_OK;
        } else if (code == 408) {
            result = ApiTrackingParams.STATUS_TIMEOUT;
        } else {
            result = ApiTrackingParams.STATUS_UNKNOWN;
        }
        if (result == ApiTrackingParams.STATUS_SKIPPED) {
            return;
        }

        String errStr = "";
        if (result != ApiTrackingParams.STATUS_OK) {
            errStr = Integer.toString(code);
        }

        // Build API tracking parameters
        ApiTrackingParams apiTrackingParams = new ApiTrackingParams();
        apiTrackingParams.setApi(Integer.toString(api));
        apiTrackingParams.setResult(Integer.toString(result));
        apiTrackingParams.setTime(Long.toString(dTime));
        apiTrackingParams.setError(errStr);
        // Without a supportCode, the code field stays empty.
        if (supportCode != null) {
            apiTrackingParams.setCode(String.valueOf(supportCode));
        }

        // Validate and set host header and execute HttpRequest
        try {
            // Both toString calls throw AssertionError, an Error rather than an Exception, for an
            // empty clientId, a devType of "0", or an api of "" or "0". Catching Throwable turns
            // that into a warning and drops the report. Each report gets its own copy of the
            // shared request, so reports still queued keep their own host data.
            String host = clientInfo.toString() + "," + apiTrackingParams.toString();
            HttpRequest report = new HttpRequest().setUri(request.getUri()).setPathSuffix(request.getPathSuffix())
                    .setMethod(request.getMethod()).setCookie(request.getCookie()).setHost(host);
            tracker.execute(report, callback);
        } catch (Throwable ex) {
            LOGGER.warn("Invalid argument", ex);
        }
    }


    private BaseHttpExecutor.HttpCallback callback = new BaseHttpExecutor.HttpCallback() {
        @Override
        public void onProgress(String url, int req_id) {
        }

        @Override
        public boolean onResult(int req_id, HttpRequest request, BaseHttpExecutor.ResultCode resultCode, String url, BaseHttpExecutor.HttpResponse httpResp) {
            if (httpResp != null) {
                // A null response leaves the previous status in place, so the listener is told the
                // last known code again.
                statusCode = httpResp.getStatusCode();
            }
            if (listener != null) {
                listener.onStatusChanged(statusCode);
            }
            return false;
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    //              Getters and setters
    ///////////////////////////////////////////////////////////////////////////
    public synchronized ClientInfo getClientInfo(){
        // Created on demand so callers can fill the shared instance in place. track sends nothing
        // while clientInfo is null.
        if (clientInfo == null) {
            clientInfo = new ClientInfo();
        }
        return clientInfo;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void configure(boolean isProxy, String user, String pwd) {
        if (tracker != null) {
            tracker.setAuth(isProxy, user, pwd);
        }
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setServerUri(URI serverUri) {
        request.setUri(serverUri);
    }

    /**
     * The cast holds because tracker is final and the constructor sets it to a TrackingExecutor. A
     * null executor makes that executor fall back to the inherited request path.
     */
    public void setExecutor(ExecutorService executor) {
        ((TrackingExecutor) tracker).setTaskExecutor(executor);
    }

    public interface StatusListener {
        void onStatusChanged(int statusCode);
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public void setApiPath(String path) {
        request.setPathSuffix(path);
    }

    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * Stops only the report task that TrackingExecutor last submitted, or defers to the inherited
     * cancel when it has no executor.
     */
    public synchronized void cancel() {
        if (tracker != null) {
            tracker.cancel();
        }
    }
}
