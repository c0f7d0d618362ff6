/*
 * Exposes XCAD job operations as GET endpoints under /jobs, each answering with JSON. Every
 * handler first gets an authenticated context from the request, and the listing, update and
 * cleanup handlers then pass the work to ENOXCADJobs. The handlers that update, filter or delete
 * follow one order: push the context, start a transaction, call the job logic, then in finally
 * commit any still-active transaction and pop the context only if it was pushed. Caught exceptions
 * become a 500 response whose body is built by createErrorJson.
 */
package com.lanvebex.xcad.jobs.webservices;

import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.xcad.jobs.ENOXCADJobs;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.PersonUtil;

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
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

@Path("/jobs")
public class ENOXCADJobsServices extends RestService {

	/**
	 * Lists jobs through ENOXCADJobs.getJobsListAsJson without pushing the context or opening a
	 * transaction; options stays null unless siteid is given, in which case it is passed under the
	 * key SiteId.
	 */
	@Path("/listall")
	@GET
	@Produces({ "application/json", "application/ds-json" })
	public Response listJobs(@Context HttpServletRequest request, @QueryParam("status") String status,
			@QueryParam("siteid") String siteid
			) throws IOException, JsonWebApplicationException, MatrixException {
		matrix.db.Context context = null;
		JsonObject res = null;
		try {
			context = getAuthenticatedContext(request, false);
			Map<String, String> options = null;
			if (siteid != null) {
				options = new HashMap<String, String>();
				options.put("SiteId", siteid);
			}
			res = ENOXCADJobs.getJobsListAsJson(context,options);
			return Response.status(200).entity(res.toString()).build();
		} catch (Exception e) {
			e.printStackTrace();
			res = this.createErrorJson(1, "Cannot get gco description: " + e.getMessage());
			return Response.serverError().entity(res).build();
		}
	}

	/**
	 * Both Type and User are always put in the options map, even when the query parameters are
	 * missing, so the job logic receives those keys with null values.
	 */
	@Path("/list")
	@GET
	@Produces({ "application/json", "application/ds-json" })
	public Response listJobsForUser(@Context HttpServletRequest request, @QueryParam("status") String status,
			@QueryParam("type") String type,
			@QueryParam("user") String username
			) throws IOException, JsonWebApplicationException, MatrixException {
		matrix.db.Context context = null;
		JsonObject res = null;
		boolean push = false;
		try {
			context = getAuthenticatedContext(request, false);
			// A null context returns 401 before anything is pushed, so finally sees push false and
			// a null context and does nothing.
			if( context != null ) {
				ContextUtil.pushContext(context);
				push = true;
				ContextUtil.startTransaction(context, true);
			} else {
				return Response.status(401).build();
			}
			Map<String, String> options = new HashMap<String, String>();
			options.put("Type",type);
			options.put("User",username);
			res = ENOXCADJobs.getJobsListAsJson(context,options);
			return Response.status(200).entity(res.toString()).build();
		} catch (Exception e) {
			e.printStackTrace();
			res = this.createErrorJson(1, "Cannot get gco description: " + e.getMessage());
			// Aborting here leaves no active transaction, so the commit in finally is skipped for
			// a failed request.
			if (context != null && context.isTransactionActive()) {
				ContextUtil.abortTransaction(context);
			}
			return Response.serverError().entity(res).build();
		} finally {
			// This commit also runs on the success path after the 200 response was built; an
			// exception thrown here replaces that return value, as Java's finally semantics
			// dictate.
			if (context != null && context.isTransactionActive()) {
				ContextUtil.commitTransaction(context);
			}
			// The pop is tied to the single push above, and a pop failure is only printed so it
			// cannot replace the response already chosen.
			if (push) {
				try {
					ContextUtil.popContext(context);
				} catch (MatrixException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * Records a job's outcome: type, id, result, error text, computer name and traces directory go
	 * unchanged to ENOXCADJobs.updateJob, inside the same push and transaction order as
	 * listJobsForUser.
	 */
	@Path("/set")
	@GET
	@Produces({ "application/json", "application/ds-json" })
	public Response setJob(
			@Context HttpServletRequest request,
			@QueryParam("type") String type,
			@QueryParam("id") String id,
			@QueryParam("result") String st_result,
			@QueryParam("error") String error,
			@QueryParam("ComputerName") String computer_name,
			@QueryParam("TracesDir") String trace_dir) throws MatrixException, IOException {
		JsonObject json_result = null;
		matrix.db.Context context = null;
		boolean push = false;
		try {
			context = getAuthenticatedContext(request, false);
			if( context != null ) {
				ContextUtil.pushContext(context);
				push = true;
				ContextUtil.startTransaction(context, true);
			} else {
				return Response.status(401).build();
			}
			json_result = ENOXCADJobs.updateJob(context, type,id, st_result, error, computer_name, trace_dir);
			return Response.status(200).entity(json_result.toString()).build();
		} catch (Exception e) {
			// The full stack trace is captured as text and appended to the error message, so the
			// client sees it in errorMessage and not only in the server log.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			json_result = createErrorJson(1, "Cannot connect: " + e.getMessage() + "\n" + exceptionAsString);
			if (context != null && context.isTransactionActive()) {
				ContextUtil.abortTransaction(context);
			}
			return Response.serverError().entity(json_result).build();
		} finally {
			if (context != null && context.isTransactionActive()) {
				ContextUtil.commitTransaction(context);
			}
			if (push) {
				try {
					ContextUtil.popContext(context);
				} catch (MatrixException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Path("/get")
	@GET
	@Produces({ "application/json", "application/ds-json" })
	public Response listGCOJobs(@Context HttpServletRequest request)
			throws IOException, JsonWebApplicationException, MatrixException {
		matrix.db.Context context = null;
		JsonObject res = null;
		try {
			context = getAuthenticatedContext(request, false);
			res = null;
			return Response.status(200).entity(res.toString()).build();
		} catch (Exception e) {
			e.printStackTrace();
			res = this.createErrorJson(1, "Cannot get gco list<: " + e.getMessage());
			return Response.serverError().entity(res).build();
		}
	}

	
	/**
	 * Deletes old jobs through ENOXCADJobs.deleteOldJobs, passing whether the caller asked to act
	 * as administrator.
	 */
	@Path("/deleteOldJobs")
	@GET
	@Produces({ "application/json", "application/ds-json" })
	public Response deleteOldJobs(@Context HttpServletRequest request, 
			@QueryParam("isAdmin") String isAdminStr			
			) throws IOException, JsonWebApplicationException, MatrixException {
		matrix.db.Context context = null;
		JsonObject json_result = null;
		boolean push = false;
		boolean isAdmin = false;
		// Only the exact lowercase string true sets isAdmin; values such as TRUE, 1 or a missing
		// parameter leave it false.
		if (isAdminStr!=null) {
			if(isAdminStr.equals("true")) {
				isAdmin = true;
			}
		}
		try {
			context = getAuthenticatedContext(request, false);
			if( context != null ) {
				// Non-admin callers are never pushed and run under their own context, so for them
				// push stays false and finally only commits.
				if( isAdmin ) {
					// Only a user working in the VPLMAdmin role may delete the jobs of others.
					if (!String.valueOf(PersonUtil.getActiveSecurityContext(context)).startsWith("VPLMAdmin.")) {
						// Returning 403 here happens before any push or transaction, so finally
						// has nothing to commit or pop.
						return Response.status(403).build();
					}
					ContextUtil.pushContext(context);
					push = true;
				}
				// The transaction is started for both admin and non-admin callers.
				ContextUtil.startTransaction(context, true);
				json_result = ENOXCADJobs.deleteOldJobs(context,isAdmin);
				// A result with success false aborts the transaction, so finally finds none active
				// and skips the commit, yet the client still gets 200 with that JSON.
				if (!json_result.getBoolean("success")) {
					ContextUtil.abortTransaction(context);
				}
				return Response.status(200).entity(json_result.toString()).build();
			} else {
				return Response.status(401).build();
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			json_result = createErrorJson(1, "Cannot connect: " + e.getMessage() + "\n" + exceptionAsString);
			if (context != null && context.isTransactionActive()) {
				ContextUtil.abortTransaction(context);
			}
			return Response.serverError().entity(json_result).build();
		} finally {
			if (context != null && context.isTransactionActive()) {
				ContextUtil.commitTransaction(context);
			}
			if (push) {
				try {
					ContextUtil.popContext(context);
				} catch (MatrixException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * Builds an object with errorID and errorMessage; error responses pass this JsonObject itself
	 * as the entity, while success responses pass a String.
	 */
	private JsonObject createErrorJson(int code, String message) {
		return Json.createBuilderFactory(Collections.emptyMap()).createObjectBuilder().add("errorID", code)
				.add("errorMessage", message).build();
	}
}
