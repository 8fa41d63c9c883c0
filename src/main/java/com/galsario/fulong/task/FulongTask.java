/*
 * Subclasses override handleResult. start calls it once with ACTION_START, the executor's callback
 * calls it again with each request code, and from there it issues follow-up requests through
 * executeRequest. pendingRequests tracks codes still awaiting replies, so the callback's
 * isFinished flag is true only when none remain. After each reply, resolveTaskState maps the
 * transport result, HTTP status and API code to a STATE_ constant and stores the raw code in
 * resultCode. Parsed commands and messages are kept for the caller, and cancel blocks further
 * requests and reports STATE_CANCEL.
 */
package com.galsario.fulong.task;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.executor.HttpExecutor;
import com.galsario.fulong.executor.BaseHttpExecutor;
import com.galsario.fulong.executor.BaseHttpExecutor.HttpResponse;
import com.galsario.fulong.executor.HttpRequest;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.tracking.TrackingManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a base class for most request
 */
public abstract class FulongTask
{
    /**
     * Pseudo request code that start passes to handleResult. Subclasses use codes from 1 up for
     * real requests.
     */
    public static final int ACTION_START = 0;
    public static final int ACTION_CANCEL = 1;

    /**
     * Receives each resolved state. isFinished is true once no request is pending, and cancel
     * always reports it as true.
     */
    public interface TaskCallback{
        void onStateChanged(FulongTask task, int state, boolean isFinished);
    }

    public static final int   STATE_UNKNOWN = 0;    // initial state
    public static final int   STATE_CANCEL=1;       // cancel by user
    public static final int   STATE_FINISH=2;       // finished
    public static final int   STATE_AUTH_FAIL=3;    // authenication fail.
    public static final int   STATE_NOT_ALLOWED=4;
    public static final int   STATE_NO_RETRY=5;
    public static final int   STATE_NEED_PROXY=6;   // need proxy
    public static final int   STATE_TIMEOUT=7;      // request timed out
    public static final int   STATE_ERROR=8;        // http task failed
    public static final int   STATE_INTER_ERROR=9;  // somethings wrong on server side
    public static final int   STATE_NO_ACTIVATE=10;
    public static final int   STATE_CERT_EXPIRED=11; //  cert expired
    public static final int   STATE_CERT_UNTRUST=12; // cert not trusted
    public static final int   STATE_CERT_INVALID=13; // cert not valid or matched
    public static final int   STATE_CONFLICT=14;
    public static final int   STATE_SSL_ERROR=15;   // ssl issue
    /**
     * Subclasses alias this value for their own states. stateName prints values above it as
     * RESULT_USER plus the offset.
     */
    public static final int   STATE_USER=16;        //for implement special processing in certain task

    protected final static Logger logger = LoggerFactory.getLogger("ST-Fulong");

    /**
     * Set only in onResult and only when a callback is registered, so without a callback it stays
     * STATE_UNKNOWN.
     */
    private int                 taskState;
    private List<String>        messages;
    /**
     * Holds the HTTP status, or the API result code when the status was 200. It stays null until a
     * successful reply is resolved.
     */
    private Integer             resultCode;
    private boolean             cancelled = false;         // indicate this task is cancelled

    /**
     * Codes of requests awaiting a reply. Whether it is empty becomes the isFinished flag passed
     * to the callback.
     */
    private HashSet<Integer>    pendingRequests = new HashSet<>();
    private FulongContext       client;
    private TaskCallback        callback;
    private final BaseHttpExecutor executor;
    private long                startTime;
    private TrackingManager     tracker;
    /**
     * Clears the cancel flag before the subclass issues its first request through handleResult
     * with HTTP_RESULT_UNKNOWN and no response. The start time is taken only while tracking is
     * enabled.
     */
    public final synchronized FulongTask start() {
        if(tracker.isEnabled()) {
            startTime = tracker.now();
        }
        cancelled = false;
        handleResult(ACTION_START, BaseHttpExecutor.ResultCode.HTTP_RESULT_UNKNOWN, null);
        return this;
    }

    /**
     * Sets the callback before starting, so the state of the first reply is reported.
     */
    public final FulongTask startWithCallback(TaskCallback callback) {
        setCallback(callback);
        start();
        return this;
    }

    /**
     * Afterwards executeRequest sends nothing and onResult drops replies, so STATE_CANCEL is the
     * last state the callback gets until start runs again.
     */
    public final synchronized FulongTask cancel() {
        cancelled = true;
        if ( null != executor ) {
            executor.cancel();
        }
        if(null!=callback){
            callback.onStateChanged(this, STATE_CANCEL, true);
        }
        return this;
    }

    /**
     * request a remote task and pass callback handler to obtain the result
     */

    protected void executeRequest(int code, ApiRequest request) {
        // Requests issued after cancel are skipped and are not added to pendingRequests.
        if(cancelled) {
            return;
        }
        // The code is added before the send so that onResult can remove it when the reply comes.
        pendingRequests.add(code);
        executor.doExecute(code, request, requestListener);
    }

    private BaseHttpExecutor.HttpCallback requestListener = new BaseHttpExecutor.HttpCallback() {
        @Override
        public void onProgress(String checkingUrl, int checkingPortIndex) {
            // Records in the shared context the address and port index the executor is currently
            // trying.
            client.setPort(checkingPortIndex);
            client.setUrl(checkingUrl);
        }

        @Override
        public boolean onResult(int code, HttpRequest request,
                                BaseHttpExecutor.ResultCode result, String errorMessage,
                                HttpResponse response) {
            if(FulongTask.this.cancelled) {
                return false;
            }
            // Removing the code before handleResult lets any follow-up request issued there be
            // counted. For example, a device check answered with 20200 adds code 1, so the set is
            // not empty and isFinished is false.
            pendingRequests.remove(code);

            boolean isContinue = handleResult(code, result, response);
            // A true result keeps the code pending, so isFinished stays false. The base
            // handleResult returns false.
            if ( isContinue ) {
                pendingRequests.add(code);
            }
            // Checked again under the task's lock because cancel may have run while handleResult
            // was working, for example during a subclass's two-second pause.
            synchronized (FulongTask.this) {
                if (FulongTask.this.cancelled) {
                    return false;
                }
                // We need to update activation step to callback.
                if(null != callback){
                    FulongTask.this.taskState = resolveTaskState(result, response);
                    callback.onStateChanged(FulongTask.this, FulongTask.this.taskState, pendingRequests.isEmpty());
                }
                if(tracker.isEnabled()){
                    if(response == null) {
                        // A missing response is tracked with 408, the HTTP client-timeout status,
                        // and no API result. The request is cast to ApiRequest to read its id.
                        int apiId = ((ApiRequest)request).getApiId();
                        tracker.track(startTime, apiId, 408, null);
                    } else {
                        int apiId = ((ApiRequest)request).getApiId();
                        tracker.track(startTime, apiId, response.getStatusCode(), response.getResult());
                    }
                }
            }
            return isContinue;
        }
    };

    /**
     * Returns null for empty input or for JSON that Gson rejects, logging the rejection, so
     * callers add nothing in either case.
     */
    private static FulongCommandJson parseCommand(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        FulongCommandJson result = null;
        try {
            result = new Gson().fromJson(json, FulongCommandJson.class);
        } catch (JsonSyntaxException e) {
            logger.error("Exception\n", e);
        }
        return result;
    }

    /**
     * Values without a case fall through to the last return, which shows the offset from
     * STATE_USER, so 17 gives "RESULT_USER +1". The subclass aliases equal STATE_USER and print as
     * RESULT_USER.
     */
    public static String stateName(int state)
    {
        switch (state)
        {
            case STATE_UNKNOWN:         return "RESULT_UNKNOWN";   // initial state
            case STATE_CANCEL:          return "RESULT_CANCEL"; // cancel by user
            case STATE_FINISH:          return "RESULT_FINISH"; // finish
            case STATE_AUTH_FAIL:        return "RESULT_AUTHFAIL"; // authenication fail
            case STATE_NOT_ALLOWED:      return "RESULT_NOTALLOWED";
            case STATE_NO_RETRY:        return "RESULT_NOTRYAGAIN";
            case STATE_NEED_PROXY:     return "RESULT_NEEDPROXY";   // need proxy
            case STATE_TIMEOUT:         return "RESULT_TIMEOUT";
            case STATE_ERROR:           return "RESULT_ERROR";    // httptask failed
            case STATE_INTER_ERROR: return "RESULT_INTERERROR";  // server side wrong
            case STATE_NO_ACTIVATE:       return "RESULT_NOACTIVATE";
            case STATE_CERT_EXPIRED:     return "RESULT_CERT_EXPIRED";
            case STATE_CERT_UNTRUST:     return "RESULT_CERT_UNTRUST";
            case STATE_CERT_INVALID:    return "RESULT_CERT_NOT_YET_VALID";
            case STATE_CONFLICT:          return "RESULT_CONFLICT";
            case STATE_USER:            return "RESULT_USER";
        }
        return "RESULT_USER +"+(state-STATE_USER);
    }

    /**
     * Subclasses may override this to choose the state reported when the executor succeeds but
     * hands over no response.
     */
    protected int getDefaultErrorState() {
        return STATE_ERROR;
    }

    @Override
    public String toString() {
        // Uses the hash of the class rather than of the instance, so every instance of one
        // subclass prints the same text.
        return String.format(Locale.US, "%s@%d", getClass().getSimpleName(), Integer.valueOf(getClass().hashCode()));
    }

    /**
     * HTTP 407 gives STATE_NEED_PROXY, 408 gives STATE_TIMEOUT, and 500 or 503 give
     * STATE_INTER_ERROR. For HTTP 200, API code 20200 gives STATE_FINISH, 41401, 41403, 41404 or
     * 41409 give STATE_AUTH_FAIL, and any other code gives STATE_ERROR. Every other status gives
     * STATE_ERROR, and subclasses call this first and override only selected 200 cases.
     */
    protected int toTaskState(int httpStatusCode, int apiStatusCode) {
        final int state;

        switch (httpStatusCode) {
            case HttpURLConnection.HTTP_PROXY_AUTH:
                state = STATE_NEED_PROXY;
                break;

            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                state = STATE_TIMEOUT;
                break;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_UNAVAILABLE:
                state = STATE_INTER_ERROR;
                break;

            case HttpURLConnection.HTTP_OK:
                switch (apiStatusCode) {
                    case 20200:
                        state = STATE_FINISH;
                        break;

                    case 41401:
                    case 41403:
                    case 41404:
                    case 41409:
                        state = STATE_AUTH_FAIL;
                        break;

                    default:
                        state = STATE_ERROR;
                        break;
                }
                break;

            default:
                state = STATE_ERROR;
                break;
        }

        return state;
    }

    // resolve the task state from the http result and the response
    protected int resolveTaskState(BaseHttpExecutor.ResultCode httpResult, HttpResponse response) {
        // state starts at 0, STATE_UNKNOWN, and keeps that value for any transport result without
        // a case below, such as HTTP_RESULT_UNKNOWN.
        int         respJsonResultCode = 0, state=0;
        switch (httpResult) {
            case HTTP_RESULT_SUCC:            //continue to parse response.
                if(null!=response){
                    // A 503 reply leaves resultCode at 503 and passes API code 0 to toTaskState,
                    // giving STATE_INTER_ERROR. A 200 reply with 41403 overwrites resultCode with
                    // 41403 and gives STATE_AUTH_FAIL.
                    int httpStatusCode = response.getStatusCode();
                    // keep the http status code
                    setResultCode(httpStatusCode);
                    // Examine the api result.
                    if(HttpURLConnection.HTTP_OK == httpStatusCode ) {
                        respJsonResultCode = response.getResult();
                        // keep the json result
                        setResultCode(respJsonResultCode);
                    }
                    state = toTaskState(httpStatusCode, respJsonResultCode);
                } else {
                    state = getDefaultErrorState();
                }
                    break;
            case HTTP_RESULT_TIMEOUT:       state = STATE_TIMEOUT; break;
            case HTTP_RESULT_CERT_UNTRUST:  state = STATE_CERT_UNTRUST;break;
            case HTTP_RESULT_CERT_INVALID:  state = STATE_CERT_INVALID;break;
            case HTTP_RESULT_CERT_EXPIRED:  state = STATE_CERT_EXPIRED; break;
            case HTTP_RESULT_PROXY:         state = STATE_NEED_PROXY;break;
            case HTTP_RESULT_FAILED:        state = STATE_ERROR; break;
            case HTTP_RESULT_SSL_PROTOCOL_ERROR: state = STATE_SSL_ERROR; break;
            default:
                break;
        }

        // The state and codes are logged only while this executor flag is set. The returned state
        // does not depend on it.
        if (BaseHttpExecutor.isAllowRetry()) {
            if(null == response) {
                logger.debug("FulongTask:, taskState:" + state + "(" + FulongTask.stateName(state) + ") httpResult:" + httpResult);
            } else {
                logger.debug("FulongTask:" + response.getStatusCode() + ", taskState:" + state + "(" + FulongTask.stateName(state) + ") httpResult:" + httpResult + ", jsonResult:" + respJsonResultCode);
            }
        }
        return state;
    }

    //remove all previous commands and add a new command from json
    protected void replaceCommands(String json){
        // Clearing and adding under one lock means getLastCommand never sees the list emptied
        // between the two steps. A reply without a parsable command leaves the list empty.
        synchronized (commands) {
            commands.clear();
            addCommandJson(json);
        }
    }

    protected void addCommand(FulongCommandJson command) {
        synchronized (commands) {
            if (command != null) {
                this.commands.add(command);
            }
        }
    }

    protected void addCommandJson(String json) {
        FulongCommandJson command = parseCommand(json);
        if(null != command){
            addCommand(command);
        }
    }
    /**
     * Receives ACTION_START from start and each request code from onResult. This default ignores
     * them and returns false, so a request counts as done once its reply is handled.
     */
    protected boolean handleResult(int action, BaseHttpExecutor.ResultCode httpResult, HttpResponse response){
        return false;
    }

    protected void setResultCode(int resultCode){
        this.resultCode = resultCode;
    }

    /**
     * Although declared after the methods, it is initialized with the other fields before the
     * constructor body runs, so it is never null.
     */
    private List<FulongCommandJson> commands = new ArrayList<>();
    /**
     * Returns the most recently added command, or null when there is none. It reads under the same
     * lock the writers use.
     */
    public final FulongCommandJson getLastCommand(){
        FulongCommandJson command = null;
        synchronized (commands) {
            if (commands.size() != 0) {
                int len = commands.size();
                command = commands.get(len - 1);
            }
        }
        return command;
    }

    public final List<FulongCommandJson> getCommands(){ return commands; }

    public FulongContext getClient() { return client; }

    public Integer getResultCode() { return resultCode; }

    public final List<String> getMessages(){
        return messages;
    }

    /**
     * Expects a JSON array of strings, so ["a","b"] replaces messages with that two-item list and
     * getFirstMessage returns a. Empty input, an empty array or malformed JSON keep whatever was
     * stored before.
     */
    protected void parseMessages(String json){
        if(!TextUtils.isEmpty(json)){
            try {
                String[] msgs = new Gson().fromJson(json, String[].class);
                if((msgs != null) && (msgs.length > 0)) {
                    setMessages(Arrays.asList(msgs));
                } else {
                    return;
                }
            } catch (JsonSyntaxException e) {
                logger.warn("toMessageList meet JsonSyntaxException:{}",e.toString());
                return;
            }
        }
    }

    protected void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public String getFirstMessage(){
        if (null != messages && messages.size() > 0) {
            return this.messages.get(0);
        }

        return null;
    }

    public int getTaskState() { return taskState; }

    public FulongTask setCallback(TaskCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Each task builds its own HttpExecutor and copies the context's authentication values,
     * cacheable flag and SSL socket factory into it before any request runs.
     */
    protected FulongTask(FulongContext context){
        client = context;
        executor = new HttpExecutor();
        executor.setAuth(context.isPersistent(), context.getApplicationId(), context.getDeviceModel());
        executor.setCacheable(context.isTrusted());
        executor.setSslSocketFactory(context.getSslSocketFactory());
        tracker = TrackingManager.getInstance();
    }
}
