/*
 * Redeems a string event key. start sends a UseKeyRequest as request code 1. On a 200 reply, API
 * code 20200 yields the parsed event data, while the listed codes give a two-second pause followed
 * by message parsing. Each successful 200 reply replaces the stored commands before its code is
 * examined.
 */
package com.galsario.fulong.task;

import com.google.gson.Gson;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.UseKeyRequest;
import com.galsario.fulong.executor.BaseHttpExecutor;
import com.galsario.fulong.executor.BaseHttpExecutor.HttpResponse;
import com.galsario.fulong.json.FulongEventJson;

import java.net.HttpURLConnection;

/**
 * Get event info.
 *
 */
public class EventTask extends FulongTask
{
	/**
	 * Has the same value as STATE_USER, 16, so it cannot be told apart from the other STATE_USER
	 * aliases by value.
	 */
	public static final int   STATE_USER3=STATE_USER;//special processing

	private FulongEventJson eventJson;
	private String eventId;

	public EventTask(FulongContext context, String checkingCode) {
		super(context);
		eventId = checkingCode;
	}

	public String getEventId()
	{
		return eventId;
	}
	/**
	 * Returns null until a 20200 reply has been parsed.
	 */
	public FulongEventJson.FulongEventCodeJson getEventCode() { return eventJson!=null?eventJson.getEventCode():null;}

	@Override
	protected boolean handleResult(int requestCode, BaseHttpExecutor.ResultCode httpResult, HttpResponse response) {
		switch(requestCode){
			case ACTION_START:
				executeRequest(1, new UseKeyRequest(getClient(), eventId));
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

		// This pause list leaves out 41401, 41403 and 41404, yet those codes still map to
		// STATE_AUTH_FAIL through this base call. For 84025 or 84035 on HTTP 200, the code below
		// returns STATE_USER3 instead.
		final int state = super.toTaskState(httpStatusCode, apiStatusCode);

		if( HttpURLConnection.HTTP_OK == httpStatusCode){
			switch (apiStatusCode) {
				case 84025:
				case 84035:
					return STATE_USER3;
			}
		}

		return state;
	}
}
