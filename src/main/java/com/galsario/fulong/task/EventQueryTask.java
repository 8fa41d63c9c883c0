/*
 * Resolves a string event code through request code 1 and stores the parsed event data from a
 * 20200 reply. Its list of codes that pause before their messages are kept is longer than
 * EventByIdTask's. Every successful 200 reply first replaces the stored commands. toTaskState
 * reports STATE_USER4, not the base STATE_ERROR, for a 200 reply with API code 84025 or 84035.
 */
package com.galsario.fulong.task;

import com.google.gson.Gson;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.UseCodeRequest;
import com.galsario.fulong.executor.BaseHttpExecutor;
import com.galsario.fulong.executor.BaseHttpExecutor.HttpResponse;
import com.galsario.fulong.json.FulongEventJson;

import java.net.HttpURLConnection;

/**
 * Same flow as EventTask, sent as a UseCodeRequest.
 */
public class EventQueryTask extends FulongTask
{
	/**
	 * Has the same value as STATE_USER, 16, so stateName shows it as RESULT_USER.
	 */
	public static final int STATE_USER4=STATE_USER; //special need

	private FulongEventJson eventJson;
	private String eventId;

	public EventQueryTask(FulongContext context, String checkingCode) {
		super(context);
		eventId = checkingCode;
	}

	/**
	 * Returns null until a 20200 reply has been parsed.
	 */
	public FulongEventJson.FulongEventCodeJson getEventCode() { return eventJson!=null?eventJson.getEventCode():null;}
	public String getEventId()
	{
		return eventId;
	}

	@Override
	protected boolean handleResult(int requestCode, BaseHttpExecutor.ResultCode httpResult, HttpResponse response) {
		switch(requestCode){

			case ACTION_START:
				executeRequest(1, new UseCodeRequest(getClient(), eventId));
				break;

			case 1:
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
						case 84025:
						case 84034:
						case 84035:
						case 84036:
						case 84041:
						case 84042:
						case 84044:
						case 84045:
						case 84048:
						case 84091:
						case 84092:
						case 84098:
						case 84161:
						case 84162:
						case 84165:
						case 84168:
						// After the pause the case falls through to default, so these codes also
						// keep their messages. An interrupt only shortens the pause.
						case 85030:
										try {
										    Thread.sleep(2000);
										}catch(InterruptedException e){}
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

    @Override
    protected int toTaskState(int httpStatusCode, int apiStatusCode) {

        // The base mapping is computed first and kept for every pair other than 200 with 84025 or
        // 84035. For example, 200 with 84025 gives STATE_USER4 where the base would give
        // STATE_ERROR.
        final int state = super.toTaskState(httpStatusCode, apiStatusCode);

        if( HttpURLConnection.HTTP_OK == httpStatusCode){
            switch (apiStatusCode) {
                case 84025:
                case 84035:
                    return STATE_USER4;
            }
        }

        return state;
    }
}
