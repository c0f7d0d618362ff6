package com.lanvebex.xcad.webservices.infra;

import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.RegistryClientException;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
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

/**
 * Class created to access REST services. Each REST request will invoke this class. Stores the cookie in memory and
 * acts as a proxy for the REST service token.
 * 
 */
public class ENOXCADRestServiceManager {
	
	private static final Logger _log = LoggerFactory.getLogger(ENOXCADRestServiceManager.class);

    private Map<String, String> sessionMap = new HashMap<>();
    private static final String SEPARATOR = "_";
    private static final String JSESSIONID = "JSESSIONID";
    private static final String SERVERID = "SERVERID";
    private static final String PATH = "/";
    public static final String SecurityContext = "SecurityContext";
    public static final String TENANT = "tenant";
    private String servicePath = "/";
    private CookieStore _cookieStore;
    private final HttpClient _httpClient;
    Context context;
    String host = "";
    
    Object _CasAssertion = null;
    private String myAppsUrl = "" ;
    /**
     * Constructor.
     * 
     * @param ctx
     *            matrix context
     * @param casAssertion
     *            CAS assertion used to get proxy tickets, may be null
     */
    public ENOXCADRestServiceManager(matrix.db.Context ctx, Object casAssertion) {
    	
    	context = ctx;
    	host = ctx.getSession().getHost();
        _cookieStore =  new BasicCookieStore();
        _httpClient = HttpClients.custom().setDefaultCookieStore(_cookieStore).build();
        _CasAssertion = casAssertion;
        
        // compute && cache myApps URL
        myAppsUrl = getMyAppsURL( ctx);
    }

    /**
     * Method to return the service url registered in compass.
     * 
     * @param serviceName
     * @return service URL
     */
    public String getServiceUrl(String serviceName) {
        try {
        	_log.trace("ENOXCADRestServiceManager::getServiceUrl - entering for " + serviceName);
            RegistryClient client = RegistryClient.getInstance();
          client.setCompassUrl(myAppsUrl);
            StringBuffer result = new StringBuffer(100);
            String compassURL = client.getCompassUrl();
    		_log.trace("ENOXCADRestServiceManager::getServiceUrl Compass URL " + compassURL);
            if (compassURL != null && !compassURL.isEmpty()) {
                // Only the first service of the first platform is used.
                result.append(client.getServicesByPlatformNoAuth(context.getTenant(), serviceName).getPlatforms().get(0).getServices().get(0).getUrl());                
            } else {
        		_log.trace("ENOXCADRestServiceManager RegistryClient cannot access to compass");
            }
            String serviceUrl = result.toString();
            // This has a side effect: host and servicePath are overwritten for the cookie lookups
            // that follow. With no compass URL the service URL is "", which gives a null host and
            // an empty path.
            host = (new URI(serviceUrl)).getHost();
            servicePath = (new URI(serviceUrl)).getPath();
            _log.trace("Host is " + host + " & path is" + servicePath);
            _log.trace("ENOXCADRestServiceManager::getServiceUrl - exiting with url={}" + serviceUrl);
            return serviceUrl;
        } catch (RegistryClientException e) {
            _log.error("Error in ENOXCADRestServiceManager::getServiceUrl " + e);
            return null;
        }catch (URISyntaxException e) {
            _log.error("Error in ENOXCADRestServiceManager::getServiceUrl " + e);
            return null;
        }
    }

    /**
     * Method MyApps URL.
     * 
     * @param context
     * @return
     */
    private String getMyAppsURL(Context context) {
    	String myAppsURL = "";
		try {
			String compassURLStr = PropertyUtil.getEnvironmentProperty(context, "REGISTRY_URL");
			String tenant = context.getTenant(); 
			// Off cloud, the registry is queried with the fixed tenant "OnPremise" instead of the
			// context tenant.
			if(!isCloudEnvironment()) // on premise uses a fixed tenant
				tenant = "OnPremise";
			
            RegistryClient client = RegistryClient.getInstance();
            client.setUrl(compassURLStr);
			myAppsURL = client.getServicesByPlatformNoAuth(tenant, "3DCOMPASS").getServiceUrl(tenant, "3DCOMPASS");
			_log.trace("myAppsURL ::" + myAppsURL);
		} catch (Exception e) {
			_log.error("[ENOPADContext:getMyAppsURL] Error while reading myAppsURL");
			e.printStackTrace();
		} 
		// Stays "" if the property read or the registry call fails.
		return myAppsURL;
    }

    /**
     * Is current environment in Cloud
     * 
     * @return
     */
    private boolean isCloudEnvironment() {
        boolean bIscloudEnv = false;
        String envProperty = System.getenv("DS_IN_CLOUD");
        String xALICEnvProperty = System.getenv("PodDefinitionName");
        // Either variable being non-empty counts as cloud.
        if ((envProperty != null && !envProperty.isEmpty()) || (xALICEnvProperty != null && !xALICEnvProperty.isEmpty())) {
            bIscloudEnv = true;
        }
        return bIscloudEnv;
    }
    
    /**
     * This method add required ticket to the target URL.
     * 
     * @param targetURL
     * @return String proxyServiceUrl
     */
    public String getProxyUrl(String targetURL) {
        String path = null;
        try {
            // When the service URL had no path, cookies are scoped to "/". On a parse error, path
            // stays null and is passed on as the cookie path.
            path = servicePath.equals("") ? PATH : new URI(targetURL).getPath();
        } catch (URISyntaxException e) {
            _log.error("Exception in ENOXCADRestServiceManager getProxyUrl" + e);
        }

        // When both session cookies are cached for the current host, they are put back into the
        // store and the URL is returned without a ticket. Otherwise a ticket is appended.
        if (!setCookieFromSession(path)) {
        	_log.trace("getProxyUrl - entering with url={}" + targetURL);
            StringBuffer targetbuilder = new StringBuffer();
            targetbuilder.append(targetURL);

            String proxyTicket = "ProxyTicket";
            if(_CasAssertion != null) {
            	AttributePrincipal principal =  ((Assertion)_CasAssertion).getPrincipal();
            	
            	// Get the proxy ticket from the CAS server for the URL this call targets
                proxyTicket = principal.getProxyTicketFor(targetURL);
                
                // The CAS server is asked a second time when no ticket comes back. A second empty
                // result is still appended.
                if(proxyTicket==null || proxyTicket.isEmpty()) {
                	// retry once
                	_log.trace("getProxyURLForConvAdm proxyTicket is null. retry again");
                	proxyTicket = principal.getProxyTicketFor(targetURL);
                	_log.trace("proxyTicket obtained: " + (proxyTicket != null && !proxyTicket.isEmpty()));
                }
            }
            
            // The ticket is added as a query parameter, joined with "&" when the URL already has a
            // query. Without a CAS assertion, the literal "ProxyTicket" is sent.
            if (targetbuilder.toString().contains("?")) {
                targetbuilder.append("&ticket=").append(proxyTicket);
                _log.trace("targetbuilder ?" + targetURL);
            } else {
                targetbuilder.append("?ticket=").append(proxyTicket);
                _log.trace("targetbuilder " + targetURL);
            }

            _log.trace("getProxyUrl - exiting having added proxyTicket");

            return targetbuilder.toString();
        }
        return targetURL;
    }

    /**
     * Method to get Service Token for http request.
     * 
     * @param targetURL
     *            proxy URL
     * @return HTTPPost request
     * @throws Exception
     *             exception
     */
    public HttpPost createPostServiceRequest(String targetURL) throws Exception {

        _log.trace("ENOXCADRestServiceManager::createPostServiceRequest - entering with url {}" + targetURL);
        HttpPost request = new HttpPost(targetURL);
        // 20000 ms, which is 20 s, applies separately to pool lease, connect, and socket read.
        int timeout = 20000;

        request.setConfig(
                RequestConfig.custom().setConnectionRequestTimeout(timeout).setConnectTimeout(timeout).setSocketTimeout(timeout).build());

        request.setHeader(TENANT, context.getTenant());
        request.setHeader("SecurityContext", PersonUtil.getActiveSecurityContext(context));

        _log.trace("ENOXCADRestServiceManager::createPostServiceRequest - exiting");
        return request;
    }

    /**
     * Method to execute request.
     * 
     * @param request
     *            http request
     * @return response body, empty on error
     */
    public String execute(HttpRequestBase request) {
      _log.trace("ENOXCADRestServiceManager::execute - entering");
        String result = "";
        HttpResponse response;
        try {
            response = sendReq(request);
            // Must run after the response so that cookies set by this call are captured for later
            // getProxyUrl calls.
            setMapFromCookies();
            _log.trace("ENOXCADRestServiceManager execute Response Code = {}" + response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators. A null response from sendReq ends up in the
            // catch, and the result stays "". Closing the reader releases the connection.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                String sResponse = null;
                while ((sResponse = br.readLine()) != null) {
                    sb.append(sResponse);
                }
            }
            result = sb.toString();
        } catch (Exception e) {
        	_log.error("Exception in ENOXCADRestServiceManager::execute" + e);
        }
        return result;
    }

    /**
     * Method to send the httpRequester.
     * 
     * @param request
     *            post request to be sent
     * @return http response
     */
    		   
    public HttpResponse sendReq(HttpRequestBase request) {    	
    	 _log.trace("ENOXCADRestServiceManager::sendReq - entering");
        try {
        	_log.trace("CookieStore Size" + _cookieStore.getCookies().size());
            // Every request on this manager goes through its one client and cookie store, so
            // session cookies and connections persist across requests.
            _log.trace("ENOXCADRestServiceManager::sendReq - exiting");
            
            // Returns null on any failure instead of throwing.
            return _httpClient.execute(request);
           
        } catch (Exception e) {
        	_log.error("Exception in ENOXCADRestServiceManager::sendReq" + e);
            return null;
        }
    }

    /**
     * Method to set Sessionmap from cookies.
     */
    private void setMapFromCookies() {
        // JSESSIONID is matched at the service path, but SERVERID only at "/". Values are kept
        // under "host_NAME" keys, and only when non-empty.
        String jSessionId = getCookieValue(host, JSESSIONID, servicePath);

        _log.trace("setMapFromCookies JSESSION ID for " + host +  " from cookie path " + servicePath  + " is set: " + (jSessionId != null));
        if (Objects.nonNull(jSessionId) && !jSessionId.isEmpty()) {
            sessionMap.put(host + SEPARATOR + JSESSIONID, jSessionId);
        }

        String serverId = getCookieValue(host, SERVERID, PATH);
        _log.trace("setMapFromCookiesserverID ID for " + host +  " from cookie path " + servicePath  + " is: " +serverId);
        if (Objects.nonNull(serverId) && !serverId.isEmpty()) {
            sessionMap.put(host + SEPARATOR + SERVERID, serverId);
        }
    }

    /**
     * Method to set cookies from session.
     * 
     */

    public boolean setCookieFromSession(String path) {
    	 _log.trace("setCookieFromSession - Entering");
        // Both cookies are required. Either one alone is treated as no session.
        if (sessionMap.containsKey(host + SEPARATOR + JSESSIONID) && sessionMap.containsKey(host + SEPARATOR + SERVERID)) {
        	 _log.trace("JSessionId present for " + host);
        	 _log.trace("ServerId = " + sessionMap.get(host + SEPARATOR + SERVERID));

            // Both cookies are re-added at the caller's path, not at the paths where they were
            // first found.
            addCookie(host, JSESSIONID, sessionMap.get(host + SEPARATOR + JSESSIONID), path);
            addCookie(host, SERVERID, sessionMap.get(host + SEPARATOR + SERVERID), path);

            _log.trace("Cookies added");
            return true;
        }
        _log.trace("Cookies not present in setCookieFromSession");
        return false;
    }

    /**
     * Returns cookie value.
     * 
     * @param domain
     * @param name
     * @param path
     * @return
     */
    public String getCookieValue(String domain, String name, String path) {
    	
        for (Cookie cookie : _cookieStore.getCookies()) {
        	_log.trace("Cookie Name=" + cookie.getName() + " Domain=" + cookie.getDomain() + " Path=" + cookie.getPath());
            // Name, domain, and path must all match exactly. The first match wins, and null means
            // none matched.
            if (cookie.getName().equals(name) && cookie.getDomain().equals(domain) && cookie.getPath().equals(path)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * Method to add a cookie.
     * 
     * @param domain
     * @param name
     * @param value
     * @param path
     */
    public void addCookie(String domain, String name, String value, String path) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        if(null != domain) {
        	cookie.setDomain(domain);
        } else {
        	// no domain given: fall back to the MyApps host
        	try {
        		// If myAppsUrl is empty or malformed, the cookie is stored with no domain.
        		cookie.setDomain(new URL(myAppsUrl).getHost());
        	} catch (Exception e) {
        		_log.error("No domain given for cookie and no URL to get it, potential failure");
			}
        }
        cookie.setPath(path);
    	_cookieStore.addCookie(cookie);
    	_log.trace("Cookie added = " + domain + " - " + name + " - " + path);
    }

}
