/*
 * Looks up one event by a numeric id. start sends a GetEventCodeRequest as request code 1. A 200
 * reply either has its data parsed into eventJson, or has its server messages kept after a pause
 * for listed codes. Commands in the reply replace earlier ones. toTaskState is not overridden, so
 * 41401, 41403 and 41404 report STATE_AUTH_FAIL and every other non-20200 code reports
 * STATE_ERROR.
 */
package com.galsario.fulong.task;

import com.google.gson.Gson;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.GetEventCodeRequest;
import com.galsario.fulong.executor.BaseHttpExecutor;
import com.galsario.fulong.executor.BaseHttpExecutor.HttpResponse;
import com.galsario.fulong.json.FulongEventJson;

import java.net.HttpURLConnection;

/**
 * Get event by id
 *
 */
public class EventByIdTask extends FulongTask
{
    private FulongEventJson eventJson;
    private int eventId;

    public EventByIdTask(FulongContext context, int checkingCode) {
        super(context);
        eventId = checkingCode;
    }

    /**
     * Returns null until a reply with API code 20200 has been parsed.
     */
    public FulongEventJson.FulongEventCodeJson getEventCode() { return eventJson!=null?eventJson.getEventCode():null;}
    public int getEventId()
    {
        return eventId;
    }

    @Override
    protected boolean handleResult(int requestCode, BaseHttpExecutor.ResultCode httpResult, HttpResponse response) {
        switch(requestCode){
            case ACTION_START:
                executeRequest(1, new GetEventCodeRequest(getClient(), eventId));
                break;
            case 1:
                // The response is read only after the executor reports success and the status is
                // HTTP 200. Any other outcome skips parsing and is left to resolveTaskState.
                if( BaseHttpExecutor.ResultCode.HTTP_RESULT_SUCC == httpResult && HttpURLConnection.HTTP_OK==response.getStatusCode()) {
                    int jsonCode = response.getResult();
                    String messages = response.getMessages();
                    replaceCommands(response.getCommands());
                    String data = response.getData();
                    switch (jsonCode) {
                        case 20200:
                            eventJson = new Gson().fromJson(data, FulongEventJson.class);
                            break;
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 84034:
                        case 84036:
                        case 84041:
                        case 84042:
                        case 84044:
                        case 84091:
                        case 84161:
                        case 84162:
                        case 85030:
                            try {
                                // Pauses this handler for two seconds, which delays the state
                                // callback by the same time. The case then falls through so its
                                // messages are parsed too.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                            }
                        default:
                            parseMessages(messages);
                            break;
                    }
                }
                break;
            default:
        }
        return super.handleResult(requestCode, httpResult, response);
    }

}
