package com.lanvebex.xcad.webservices.infra;

import java.util.Map;

import javax.json.JsonObject;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple request wrapping the ENOXCADRestServiceManager logic
 */
public class ENOXCADRestRequest {

    private static final Logger _log = LoggerFactory.getLogger(ENOXCADRestRequest.class);
    /**
     * needs
     * a restManager
     * a serviceURL
     * a service name as configured in compass
     * a targetURL to compute
     */
    String serviceURL;
    String targetService;
    String targetURL;
    ENOXCADRestServiceManager restManager;
    Map<String, String> headersMap = null;

    public ENOXCADRestRequest(ENOXCADRestServiceManager mgr, String url, String serviceName) {
        serviceURL = url;
        targetService = serviceName;
        restManager = mgr;
    }

    /**
     * initialize procedure to execute before the real call
     */
    public void init() {

        // Must run before executePostRequest, which posts to the targetURL set here. getServiceUrl
        // also resets the manager's host and servicePath, which the cookie lookups then use.
        String baseurl = restManager.getServiceUrl(targetService);

        if (baseurl == null || (baseurl != null && baseurl.isEmpty())) {
            _log.error("ENOXCADRestRequest::init baseurl is empty...");
            throw new IllegalStateException("ENOXCADRestRequest::init baseurl is empty for " + targetService);
        }

        this.targetURL = restManager.getProxyUrl(baseurl + serviceURL);

    }

    /**
     * Header setter
     * if provided, the headerMap is used to add the headers as post request headers
     */
    public void setHeader(Map<String, String> headers) {
        headersMap = headers;
    }

    /**
     * executePostRequest
     * builds the post request and sends it through ENOXCADRestServiceManager::execute
     */
    public  String executePostRequest(JsonObject data)  throws Exception{
        HttpPost postRequest = restManager.createPostServiceRequest(targetURL);
        // These run after the manager has set the tenant and SecurityContext headers, so an entry
        // with one of those names replaces the default value.
        if (headersMap != null) {
            for (Map.Entry<String, String> header : headersMap.entrySet()) {
                postRequest.setHeader(header.getKey(), header.getValue());
            }
        }
        postRequest.setEntity(new StringEntity(data.toString(), ContentType.APPLICATION_JSON));
        // The manager returns an empty string on any failure, so an empty response can mean an
        // error.
        return restManager.execute(postRequest);
    }

}
