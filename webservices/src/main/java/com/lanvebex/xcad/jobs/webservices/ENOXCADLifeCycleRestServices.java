/*
 * Serves one GET endpoint under /lc that returns an object's extended attributes as JSON text. The
 * handler authenticates, forwards the id query parameter to ENOXCADLifeCycleServices and sends its
 * string unchanged with status 200, with no context push or transaction. Any exception becomes a
 * 500 whose body is an errorID and errorMessage object.
 */
package com.lanvebex.xcad.jobs.webservices;

import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.xcad.ENOXCADLifeCycleServices;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Collections;

import matrix.util.MatrixException;

@Path("/lc")
public class ENOXCADLifeCycleRestServices extends RestService {

	@Path("/getextendedattributes")
	@GET
	@Produces({ "application/json", "application/ds-json" })
	public Response getExtendedAttributes(@Context HttpServletRequest request, @QueryParam("id") String id)
			throws IOException, JsonWebApplicationException, MatrixException {
		matrix.db.Context context = null;
		String res = null;
		try {
			context = getAuthenticatedContext(request, false);
			res = ENOXCADLifeCycleServices.getExtendedAttributesJson(context, id);
			return Response.status(200).entity(res).build();
		} catch (Exception e) {
			e.printStackTrace();
			final JsonObject error = this.createErrorJson(1, "Cannot get approvers: " + e.getMessage());
			return Response.serverError().entity(error).build();
		}
	}
	
	/**
	 * The only caller passes errorID 1, with errorMessage carrying the exception text.
	 */
	private JsonObject createErrorJson(int code, String message) {
		return Json.createBuilderFactory(Collections.emptyMap()).createObjectBuilder().add("errorID", code)
				.add("errorMessage", message).build();
	}

}
