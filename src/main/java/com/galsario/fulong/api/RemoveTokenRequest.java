/*
 * Builds an authenticated DELETE whose path names the token to remove.
 */
package com.galsario.fulong.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.HttpRequest.HttpMethod;

public class RemoveTokenRequest extends ApiRequest {

    /**
     * Remove the token.
     */
    public RemoveTokenRequest(FulongContext ctx, final String token) {
        super(ctx);
        setApiId(36);
        setApiName("rm_token");
        setMethod(HttpMethod.DELETE);
        try {
            // URLEncoder form-encodes, turning a space into "+", which a path would not read as a
            // space; so "a b/c" becomes "a%20b%2Fc". A null token throws, is logged by the second
            // catch, and no suffix is set.
            setPathSuffix(String.format("service/%s", URLEncoder.encode(token, "UTF-8").replace("+", "%20")));
        } catch (UnsupportedEncodingException e) {
            logger.error("Exception\n", e);
        } catch (Exception e) {
            logger.error("Exception\n", e);
        }
        setAuthEnabled(true);
        setBody("application/x-www-form-urlencoded");
    }
}
