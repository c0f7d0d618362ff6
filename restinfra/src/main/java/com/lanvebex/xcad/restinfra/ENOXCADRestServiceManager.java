/*
 * Wraps one Apache HttpClient and its cookie store for calls from a platform Context to REST
 * services listed in the registry, authenticating either with a CAS proxy ticket or with reused
 * session cookies. A caller resolves a service URL with getServiceUrl, passes it through
 * getProxyUrl, builds a GET or POST with the create methods and sends it with execute or
 * executeWithJson. After each send, the JSESSIONID and SERVERID cookies for the context host are
 * copied into sessionMap. Once both are there, later getProxyUrl calls put them back into the
 * store for the new path instead of adding a ticket.
 */
package com.lanvebex.xcad.restinfra;

import com.lanvebex.registry.client.RegistryClient;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ENOXCADRestServiceManager {
    private static final Logger _log = LoggerFactory.getLogger("PowerByUX_Logger");


    /**
     * Keys are the host joined to the cookie name by SEPARATOR, so host "srv" gives
     * "srv_JSESSIONID" and "srv_SERVERID". An entry is overwritten whenever a newer non-empty
     * value is found.
     */
    private Map<String, String> sessionMap = new HashMap<String, String>();
    private static final String STR_REGISTRY_URL = "REGISTRY_URL";
    private static final String SEPARATOR = "_";
    private static final String JSESSIONID = "JSESSIONID";
    private static final String SERVERID = "SERVERID";
    private static final String PATH = "/";
    /**
     * This private field is set only here, so it stays "/". That makes getProxyUrl take its path
     * from the URL, and makes setMapFromCookies look for JSESSIONID at the root path.
     */
    private String servicePath = PATH;
    private CookieStore _cookieStore;
    private final HttpClient _httpClient;

    Context context;
    String host = "";
    HttpSession _httpSession = null;
    // Registry service external URL
    static final String REGISTRY_URL = System.getenv(STR_REGISTRY_URL);

    public static final String SecurityContext = "SecurityContext";
    public static final String TENANT = "tenant";


    public ENOXCADRestServiceManager(Context context, HttpSession httpSession) {
        this.context = context;
        this.host = context.getSession().getHost();
        this._cookieStore = new BasicCookieStore();
        // The client is built over this store, so cookies set by responses land where
        // getCookieValue and setMapFromCookies read them.
        this._httpClient = HttpClients.custom().setDefaultCookieStore(this._cookieStore).build();
        this._httpSession = httpSession;
    }

    /**
     * Looks up the URL of the given service for the context tenant in the registry.
     * 
     * @param context
     * @param serviceName
     * @return the service URL
     */
    public static String getServiceUrl(Context context, String serviceName) throws Exception
    {
        _log.debug("getServiceUrl - entering for " + serviceName );
        String strURL = "";

        // The registry client is a shared instance, and its URL is reset on every call before the
        // lookup for the tenant.
        RegistryClient registryClient = RegistryClient.getInstance();
        registryClient.setUrl(PropertyUtil.getEnvironmentProperty(context, STR_REGISTRY_URL));
        String registryURL = registryClient.getServicesByPlatformNoAuth(context.getTenant(), serviceName)
                .getServiceUrl(context.getTenant(), serviceName);
        _log.debug("serviceUrl " + registryURL);


        // A successful call therefore always returns a non-empty URL; a null or empty registry
        // answer becomes an exception.
        if (registryURL != null && !registryURL.isEmpty()) {
            strURL = registryURL;
        } else {
            throw new Exception("Unable to retrieve " + serviceName + " service url");
        }
        return strURL;
    }


    public HttpPost createPostServiceRequest(String strUri) throws Exception
    {
        _log.debug("createPostServiceRequest - entering with url " + strUri);
        // 20000 ms applies to leasing a pooled connection, connecting, and waiting between data
        // packets.
        int timeoutDefaut = 20000;
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(timeoutDefaut)
                .setConnectTimeout(timeoutDefaut).setSocketTimeout(timeoutDefaut).build();
        HttpPost request = new HttpPost(strUri);
        request.setConfig(requestConfig);
        // Every request carries the tenant and the active security context from this instance's
        // Context as headers.
        request.setHeader(TENANT, context.getTenant());
        request.setHeader(SecurityContext, PersonUtil.getActiveSecurityContext(context));
        return request;
    }


    public HttpGet createGetServiceRequest(String strUri) throws Exception
    {
        _log.debug("createGetServiceRequest - entering with url " + strUri);
        int timeoutDefaut = 20000;
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(timeoutDefaut)
                .setConnectTimeout(timeoutDefaut).setSocketTimeout(timeoutDefaut).build();
        HttpGet request = new HttpGet(strUri);
        request.setConfig(requestConfig);
        request.setHeader(TENANT, context.getTenant());
        request.setHeader(SecurityContext, PersonUtil.getActiveSecurityContext(context));
        return request;
    }

    public String execute(HttpRequestBase request)
    {
        _log.debug("execute - entering");
        try {
            // If sendReq fails it returns null, so the status read below throws and the method
            // falls through to the empty-string return.
            HttpResponse response = sendReq(request);
            // This runs right after the response so that session cookies it set are captured for
            // the next getProxyUrl call.
            setMapFromCookies();
            _log.debug("RestServiceManager execute Response Code = " + response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();

            StringBuilder responseStrBuilder = new StringBuilder();

            // Closing the reader releases the connection, also when the read fails.
            try (BufferedReader bufferReader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                String inputStr;
                // readLine drops line breaks, so a body of "a\nb" is returned as "ab".
                while ((inputStr = bufferReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
            }

            return responseStrBuilder.toString();
        } catch (Exception e) {
            _log.error("Exception in RestServiceManager execute", e);

        }
        _log.debug("execute - exiting in failure (empty string)");
        return "";
    }

    public JsonObject executeWithJson(HttpRequestBase request) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        _log.debug("execute - entering");
        try {
            HttpResponse response = sendReq(request);
            setMapFromCookies();
            _log.debug("RestServiceManager execute Response Code = " + response.getStatusLine().getStatusCode());
            // The status code is added before the body is read, so it survives a failure while
            // reading.
            builder.add("statusCode", response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();

            StringBuilder responseStrBuilder = new StringBuilder();

            // Closing the reader releases the connection, also when the read fails.
            try (BufferedReader bufferReader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                String inputStr;
                while ((inputStr = bufferReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
            }

            builder.add("entity", responseStrBuilder.toString());
        } catch (Exception e) {
            _log.error("Exception in RestServiceManager execute", e);
        }
        return builder.build();
    }

    public HttpResponse sendReq(HttpRequestBase request)
    {
        _log.debug("sendReq - entering");
        try {
            _log.debug("CookieStore Size" + this._cookieStore.getCookies().size());
            // Every call goes through this instance's one client and its cookie store, so
            // cookies and connections carry over between calls.
            _log.debug("sendReq - exiting");
            // The response is returned unread; the execute methods consume and close its body.
            return _httpClient.execute(request);
        } catch (Exception e) {
            _log.error("Exception in RestServiceManager sendReq", e);
        }
        return null;
    }

    public String getProxyUrl(String strURL) throws Exception
    {
        String path = null;
        try {
            // A URL that fails to parse leaves path null, and that null is then passed on to
            // setCookieFromSession.
            path = servicePath.equals("") ? PATH : new URI(strURL).getPath();
        } catch (URISyntaxException e) {
            _log.error("Exception in RestServiceManager getProxyUrl", e);
        }
        // When both session cookies are stored, they are re-added for this path and the URL is
        // returned unchanged without a ticket.
        if (!setCookieFromSession(path)) {
            _log.debug("getProxyUrl - entering with url=" + strURL);
            StringBuffer urlStringBuffer = new StringBuffer();
            urlStringBuffer.append(strURL);
            String proxyTicket = "ProxyTicket";
            // With no HTTP session, no ticket is requested and the ticket parameter keeps its
            // initial value.
            if (_httpSession != null) {
                Assertion assertion = (Assertion) _httpSession.getAttribute("_const_cas_assertion_");
                AttributePrincipal principal = assertion.getPrincipal();
                try {
                    proxyTicket = principal.getProxyTicketFor(strURL);
                    // An empty first ticket gets one retry after a 7-second pause; the second
                    // result is used whatever it is.
                    if (null == proxyTicket || proxyTicket.isEmpty()) {
                        Thread.sleep(7000);
                        _log.warn("getProxyURLForConvAdm proxyTicket is null. retry again");
                        proxyTicket = principal.getProxyTicketFor(strURL);
                    }
                } catch (Exception e) {
                    _log.error("Exception || ENOXCADRestServiceManager || getProxyUrl() || Error Message: ", e.getMessage());
                    throw e;
                }
            }

            if (urlStringBuffer.toString().contains("?")) {
                urlStringBuffer.append("&ticket=").append(proxyTicket);
            } else {
                urlStringBuffer.append("?ticket=").append(proxyTicket);
            }
            _log.debug("getProxyUrl - exiting having added proxyTicket " + proxyTicket);

            return urlStringBuffer.toString();
        } else {
            return strURL;
        }
    }

    public void addCookie(String domain, String name, String value, String path)
    {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        if (null != domain) {
            cookie.setDomain(domain);
        } else {
            // Fall back to the registry host as cookie domain
            try {
                // If REGISTRY_URL is unset or malformed, the URL constructor throws, and the
                // cookie is stored without a domain.
                URL rURL = new URL(REGISTRY_URL);
                cookie.setDomain(rURL.getHost());
            } catch (Exception e) {
                _log.error("No domain given for cookie and no URL to get it, potential failure");
            }
        }
        cookie.setPath(path);
        this._cookieStore.addCookie(cookie);
        _log.debug("Cookie added = " + domain + " - " + name + " - " + path);
    }

    private void setMapFromCookies()
    {
        // Matching needs the exact host as cookie domain. JSESSIONID is looked up at servicePath,
        // SERVERID at the root path.
        String jsessionId = getCookieValue(host, JSESSIONID, servicePath);
        _log.trace("JSESSION ID for " + host + " from cookie path " + servicePath + " found: " + (jsessionId != null));
        // Empty or missing values leave any earlier map entry in place.
        if (Objects.nonNull(jsessionId) && !jsessionId.isEmpty()) {
            sessionMap.put(host + SEPARATOR + JSESSIONID, jsessionId);
        }

        String serverId = getCookieValue(host, SERVERID, PATH);
        _log.trace("serverID ID for " + host + " from cookie path " + servicePath + " is: " + serverId);
        if (Objects.nonNull(serverId) && !serverId.isEmpty()) {
            sessionMap.put(host + SEPARATOR + SERVERID, serverId);
        }



    }

    public boolean setCookieFromSession(String path)
    {
        _log.debug("setCookieFromSession - Entering");
        // Both cookies must be known; with only one of them the caller falls back to a proxy
        // ticket.
        if (sessionMap.containsKey(host + SEPARATOR + JSESSIONID) && sessionMap.containsKey(host + SEPARATOR + SERVERID)) {

            _log.debug("Cookies added");
            _log.debug("ServerId = " + sessionMap.get(host + SEPARATOR + SERVERID));
            // The stored values are re-added under the context host and the path of the next
            // request, so the store sends them with that request.
            addCookie(host, JSESSIONID, sessionMap.get(host + SEPARATOR + JSESSIONID), path);
            addCookie(host, SERVERID, sessionMap.get(host + SEPARATOR + SERVERID), path);


            return true;
        }
        _log.debug("Cookies present");
        return false;
    }

    public String getCookieValue(String domain, String name, String path) {
        List<Cookie> cookies = _cookieStore.getCookies();
        String value = null;
        for (Cookie cookie : cookies) {
            _log.debug("Cookie Name=" + cookie.getName() + " Domain=" + cookie.getDomain() + " Path=" + cookie.getPath());
            // The name, domain and path must all match exactly; the first match wins, and null is
            // returned when nothing matches.
            if (cookie.getName().equals(name) && cookie.getDomain().equals(domain) && cookie.getPath().equals(path)) {
                value = cookie.getValue();
                break;
            }
        }
        return value;
    }

}
