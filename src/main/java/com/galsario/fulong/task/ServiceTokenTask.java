/*
 * Without direct login, start sends a TokenInfoRequest as STEP_SERVICE_TOKEN. With it, start sends
 * an InitDeviceRequest as STEP_DEVICE_CHECK, and only a 200 reply with API code 20200 to that
 * check issues the token request. Both steps append parsed commands instead of replacing them, so
 * getLastCommand follows the latest step. After a successful check the callback sees isFinished
 * false, because the token request is then pending. toTaskState reports STATE_USER2 for API code
 * 40416.
 */
package com.galsario.fulong.task;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.InitDeviceRequest;
import com.galsario.fulong.api.TokenInfoRequest;
import com.galsario.fulong.executor.BaseHttpExecutor;
import com.galsario.fulong.executor.BaseHttpExecutor.HttpResponse;
import com.galsario.fulong.json.FulongServiceTokenJson;

import java.net.HttpURLConnection;

/**
 * Requests a service token; with direct login the device is checked first.
 */
public class ServiceTokenTask extends FulongTask
{
    public static final int STATE_USER2 = STATE_USER;// api result 40416 on an OK response
    public static final int STEP_SERVICE_TOKEN = 1;
    public static final int STEP_DEVICE_CHECK = 2;

    private String          loginKey;
    /**
     * Passed unchanged to every TokenInfoRequest. The three-argument constructor sets 6 and the
     * other takes the caller's value.
     */
    private Integer         loginType;
    private boolean         directLogin;
    private boolean         tokenRequested; // set once the device check succeeded
    private FulongServiceTokenJson serviceToken;

    public ServiceTokenTask(FulongContext context, String cloudKey, boolean isDirectLogin)
    {
        super(context);
        loginKey = cloudKey;
        loginType = 6; // default login type
        directLogin = isDirectLogin;
    }
    public ServiceTokenTask(FulongContext context, Integer type, String loginkey, boolean isDirectLogin)
    {
        super(context);
        loginKey = loginkey;
        loginType = type;
        directLogin = isDirectLogin;
    }

    /**
     * Returns null until a 20200 token reply parses, and stays null if that parse failed.
     */
    public FulongServiceTokenJson getServiceToken() {return serviceToken;}
    public boolean isTokenRequested() {return tokenRequested; }
    @Override
    protected boolean handleResult(int requestStep, BaseHttpExecutor.ResultCode httpResult,
                                   HttpResponse response) {
        switch(requestStep){
            case ACTION_START:
                if(directLogin) {
                    executeRequest(STEP_DEVICE_CHECK, new InitDeviceRequest(getClient()));
                } else { //request user token
                    executeRequest(STEP_SERVICE_TOKEN, new TokenInfoRequest(getClient(), loginKey, loginType));
                }
                break;
            case STEP_SERVICE_TOKEN:
                // Reached either straight after start or after a successful device check. Replies
                // other than success with HTTP 200 skip parsing.
                if( BaseHttpExecutor.ResultCode.HTTP_RESULT_SUCC == httpResult && HttpURLConnection.HTTP_OK==response.getStatusCode()) {
                    int jsonCode = response.getResult();
                    String messages = response.getMessages();
                    // Appends rather than replaces, so after a device check both replies' commands
                    // are kept. getLastCommand returns this one when it parses.
                    addCommandJson(response.getCommands());
                    String data = response.getData();
                    switch(jsonCode){
                        case 20200:
                            // A data block of another shape leaves no token, which the caller
                            // reports, instead of ending the task without a result.
                            try {
                                serviceToken = new Gson().fromJson(data, FulongServiceTokenJson.class);
                            } catch (JsonParseException e) {
                                logger.warn("Failed to parse service token - {}", e.getMessage());
                            }
                            break;
                        case 40409:
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                            try {
                                // Two-second pause before these codes' messages are parsed, and
                                // the state callback waits with it. The interrupt only ends the
                                // pause early.
                                Thread.sleep(2000);
                            }catch(InterruptedException e){}
                        default:
                            parseMessages(messages);
                            break;
                    }
                }
                break;

            case STEP_DEVICE_CHECK:
                if( BaseHttpExecutor.ResultCode.HTTP_RESULT_SUCC == httpResult && HttpURLConnection.HTTP_OK==response.getStatusCode()) {
                    int jsonCode = response.getResult();
                    String messages = response.getMessages();
                    addCommandJson(response.getCommands());
                    response.getData();
                    switch(jsonCode){
                        case 20200:
                            // The follow-up's code enters pendingRequests before onResult reports.
                            // This reply's STATE_FINISH therefore arrives with isFinished false.
                            tokenRequested = true;
                            executeRequest(STEP_SERVICE_TOKEN, new TokenInfoRequest(getClient(), loginKey, loginType));
                            break;
                        case 40417:
                        case 40422:
                            try {
                                Thread.sleep(2000);
                            }catch(InterruptedException e){}
                        default:
                            // Any code other than 20200 ends the task here with no token request,
                            // leaving tokenRequested false.
                            parseMessages(messages);
                            break;
                    }
                }
                break;
            default:
        }
        return super.handleResult(requestStep, httpResult, response);
    }

    @Override
    protected int toTaskState(int httpStatusCode, int apiStatusCode) {

        // For example, 200 with 40416 yields STATE_USER2 instead of the base STATE_ERROR. All
        // other pairs keep the base state.
        final int state = super.toTaskState(httpStatusCode, apiStatusCode);

        if( HttpURLConnection.HTTP_OK == httpStatusCode){
            switch (apiStatusCode) {
                case 40416:
                    return STATE_USER2;
            }
        }

        return state;
    }
}
