/*
 * Checks a string key with a CheckKeyRequest sent as request code 1. On API code 20200 the data is
 * parsed into the M360 event type. The five listed codes pause two seconds before their messages
 * are parsed, and all other codes go straight to message parsing. With no toTaskState override
 * only the base mapping applies, so a 200 reply with 84025 or 84035 reports STATE_ERROR here.
 */
package com.galsario.fulong.task;

import com.google.gson.Gson;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.CheckKeyRequest;
import com.galsario.fulong.executor.BaseHttpExecutor;
import com.galsario.fulong.executor.BaseHttpExecutor.HttpResponse;
import com.galsario.fulong.json.FulongM360EventJson;

import java.net.HttpURLConnection;

/**
 * Get M360 event
 *
 */
public class M360EventTask extends FulongTask
{
    private FulongM360EventJson eventJson;
    private String eventId;

    public M360EventTask(FulongContext context, String checkingCode) {
        super(context);
        eventId = checkingCode;
    }

    public String getEventId()
    {
        return eventId;
    }
    /**
     * Returns null until a 20200 reply has been parsed into eventJson.
     */
    public FulongM360EventJson.FulongM360EventCodeJson getEventCode() {return eventJson!=null?eventJson.getEventCode():null;}

    @Override
    protected boolean handleResult(int requestCode, BaseHttpExecutor.ResultCode httpResult, HttpResponse response) {
        switch(requestCode){
            case ACTION_START:
                executeRequest(1, new CheckKeyRequest(getClient(), eventId));
                break;
            case 1:
                // Other transport results or statuses skip parsing, and the base class still
                // resolves and reports a state for them. Each successful 200 reply replaces the
                // stored commands.
                if( BaseHttpExecutor.ResultCode.HTTP_RESULT_SUCC == httpResult && HttpURLConnection.HTTP_OK==response.getStatusCode()) {
                    int jsonCode = response.getResult();
                    String messages = response.getMessages();
                    replaceCommands(response.getCommands());
                    String data = response.getData();
                    switch (jsonCode) {
                        case 20200:
                            eventJson = new Gson().fromJson(data, FulongM360EventJson.class);
                            break;
                        case 40417:
                        case 40422:
                        case 84045:
                        case 84092:
                        case 85030:
                            // The pause delays the state callback, since that runs only after
                            // handleResult returns. The case then falls through to default.
                            try {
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
