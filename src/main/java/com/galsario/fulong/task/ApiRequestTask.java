/*
 * Sends one caller-built ApiRequest as request code 1 and keeps whatever the last handleResult
 * call received. Once the callback reports completion, getResponse and getHttpResult hold the raw
 * outcome for the caller, because no status, command or message parsing happens here.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.executor.BaseHttpExecutor;
import com.galsario.fulong.executor.BaseHttpExecutor.HttpResponse;

/**
 * this is some wrapper for a arbitrary request that does not apply to the known workflow.
 */
public class ApiRequestTask extends FulongTask {
    private ApiRequest                  request;
    private HttpResponse                response;
    private BaseHttpExecutor.ResultCode    httpResult;

    // Return task result of executing request.
    public HttpResponse     getResponse() { return response; }
    public BaseHttpExecutor.ResultCode getHttpResult() { return httpResult; }
    public ApiRequest getRequest() { return request; }
    public ApiRequestTask(FulongContext context, ApiRequest applyRequest) {
        super(context);
        request = applyRequest;
    }
    @Override
    protected boolean handleResult(int requestCode, BaseHttpExecutor.ResultCode httpResult, HttpResponse response) {
        switch (requestCode) {
            case FulongTask.ACTION_START:
                executeRequest(1, request);
                break;
        }
        // These assignments also run for ACTION_START, so until the reply arrives they hold
        // HTTP_RESULT_UNKNOWN and null.
        this.httpResult = httpResult;
        this.response = response;
        return super.handleResult(requestCode, httpResult, response);
    }
}
