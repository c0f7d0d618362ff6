/*
 * Posts a JSON job to the export endpoint of the service that the registry lists for the context
 * tenant, and returns the reply as the JSON object built by the given manager. The service URL is
 * resolved first and then passed through the manager's proxy step, which either adds a CAS ticket
 * or restores stored session cookies, before headers and body are set and the request is sent.
 */
package com.lanvebex.xcad.restinfra;

import jakarta.json.JsonObject;

import matrix.db.Context;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ENOXCADRestRequestUtil {
    private static final Logger _log = LoggerFactory.getLogger("PowerByUX_Logger");
    static final String RESTAPI_EXPORT = "/resources/v1/modeler/xdpjobs/xcadexport";
    static final String SVC_XDP_NAME = "xcaddataprocessor";

    public static JsonObject sendToExportService(Context context, ENOXCADRestServiceManager restMgr, JsonObject jsonJob) throws Exception {

        _log.debug("Inside sendToExportService...");
        String xdpSvcURL = ENOXCADRestServiceManager.getServiceUrl(context, SVC_XDP_NAME);
        if (xdpSvcURL == null || xdpSvcURL.isEmpty()) {
            throw new Exception("Unable to retrieve " + SVC_XDP_NAME + " service url");
        }
        // The proxy step has to run before sending, because any session cookies it restores must
        // already be in the manager's cookie store when the POST goes out.
        HttpPost post = restMgr.createPostServiceRequest(restMgr.getProxyUrl(xdpSvcURL + RESTAPI_EXPORT ));
        post.setHeader("Accept", ContentType.APPLICATION_JSON.toString());
        post.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        post.setHeader("X-Requested-With", "batch");
        post.setEntity(new StringEntity(jsonJob.toString(), ContentType.APPLICATION_JSON));

        // Accept-Language is set only when the context has a locale whose language is non-empty.
        // For example, an English locale sends "en".
        if(context.getLocale() != null){
            String strLanguage = context.getLocale().getLanguage();
            _log.debug("sendToExportService - strLanguage: "+strLanguage);
            if(strLanguage != null && !strLanguage.isEmpty()){
                post.setHeader("Accept-Language", strLanguage);
            }
        }
        // The result has a statusCode and an entity string. A failure while sending leaves it
        // empty, and a failure while reading leaves only statusCode.
        return restMgr.executeWithJson(post);
    }

}
