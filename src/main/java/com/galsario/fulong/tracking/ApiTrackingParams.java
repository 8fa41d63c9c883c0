/*
 * Holds one API call's tracking fields as strings and renders them in toString as a
 * comma-separated key=value list, for example api=5,r=1,t=120,error=,code=,svy=. Fields start
 * empty, so any that are never set render as empty values. A null passed to a setter renders as
 * the text null.
 */
package com.galsario.fulong.tracking;

import android.text.TextUtils;

public class ApiTrackingParams {
    // Result codes reported in the tracking string
    public static final int STATUS_OK = 1;
    public static final int STATUS_TIMEOUT = 2;
    public static final int STATUS_SKIPPED = 3;
    public static final int STATUS_UNKNOWN = 0;

    private String api;
    private String result;
    private String time;
    private String error;
    private String code;
    private String survey;

    public ApiTrackingParams() {
        api = "";
        result = "";
        time = "";
        error = "";
        code = "";
        survey = "";
    }

    public void setApi(String api) {
        this.api = api;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSurvey(String survey) {
        this.survey = survey;
    }

    @Override
    public String toString() {
        // An empty or "0" api is rejected with AssertionError, which is an Error, so catch
        // (Exception) blocks do not stop it.
        if (TextUtils.isEmpty(api) || api.equals("0")) {
            throw new java.lang.AssertionError("API tracking code should not be null or 0");
        }
        return String.format("api=%s,r=%s,t=%s,error=%s,code=%s,svy=%s", api, result, time, error, code, survey);
    }
}
