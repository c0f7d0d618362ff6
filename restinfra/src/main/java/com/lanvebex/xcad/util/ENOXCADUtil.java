/*
 * Builds a JSON failure object from an error ID and message, and picks a request Locale from the
 * first Accept-Language entry, falling back to en-US. The two methods share no state, so they can
 * be called in any order.
 */
package com.lanvebex.xcad.util;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;
import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for XCAD
 */
public class ENOXCADUtil {
	private static final Logger _log = LoggerFactory.getLogger("PowerByUX_Logger");

	/**
	 * Throws NullPointerException if errorMessage is null. The returned object is immutable.
	 */
	public JsonObject createErrorJson(int errorId, String errorMessage) {
		String strError = "status";
		String FAILURE = "failure";
		String strErrorID = "errorID";
		String strErrorMessage = "errorMessage";
		Map<String, Object> jconfig = new HashMap<>();
		jconfig.put(JsonGenerator.PRETTY_PRINTING, true);
		return Json.createBuilderFactory(jconfig)
					.createObjectBuilder()
					.add(strError, FAILURE)
					.add(strErrorID, errorId)
					.add(strErrorMessage, errorMessage)
					.build();
	}
	
	/**
	 * Reading language and country information from Request header.
	 * @param req HttpServletRequest object.
	 * @return locale Locale containing a language code
	 */
	public Locale getLocale(HttpServletRequest req) {
		Locale locale = Locale.forLanguageTag("en-US");
		String acceptLanguage = req.getHeader("Accept-Language");
		// A missing or empty header keeps the en-US default.
		if ( acceptLanguage != null && !"".equals(acceptLanguage)) {
			// Only the first comma-separated entry is used, so "fr-CA,fr;q=0.8" yields "fr-CA"
			// regardless of any quality weights.
			String ln = acceptLanguage.split(",")[0];
			locale = Locale.forLanguageTag(ln);
		}
		return locale;
	}

}
