/*
 * Builds a JSON summary of who created an object and how it was released, and returns it as text.
 * The create and RELEASED history supplies the creator's full name and, when the object is
 * currently RELEASED, the latest promotion time. The state-attained info then adds one release
 * entry per approval, or a single entry from the state's own user and time when there are no
 * approvals. Any exception is printed and whatever was built so far is still returned, always
 * including an ea_released array.
 */
package com.lanvebex.xcad;

import com.lanvebex.rest.service.lifecycle.ActivityApiService;
import com.lanvebex.rest.service.lifecycle.ActivityApiService.StateAttainedInfo;
import com.lanvebex.rest.service.lifecycle.ActivityApiService.singleHistoryParts;
import com.matrixone.apps.common.Approval;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import matrix.db.Context;
import matrix.util.DateFormatUtil;

public class ENOXCADLifeCycleServices {

	private static final String sEventCreate = "create";
	private static final String sEventPromote = "promote";

	private static JsonObject getExtendedAttributesAsJson(Context context, String sObjectId) {

		JsonBuilderFactory factory = Json.createBuilderFactory(Collections.emptyMap());
    	
		JsonObjectBuilder objRVal = factory.createObjectBuilder();
		JsonArrayBuilder jabReleased = Json.createArrayBuilder();

		boolean bIsReleased = false, bSomeReleased = false;

		List<singleHistoryParts>  alHistory = null;		

		try {
			 alHistory = (ArrayList<singleHistoryParts>) ActivityApiService.findCreateAndReleaseHistory(context, sObjectId, "RELEASED");
			
	        SimpleDateFormat clDateFormat =  DateFormatUtil.initDateFormat(context);
	        
	        // Output dates use a fixed pattern in GMT, while history times are parsed with the
	        // context's own date format.
	        SimpleDateFormat ldDateFormat = new SimpleDateFormat("yyyy/MM/dd'@'HH:mm:ss:z");
			ldDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	        
	        String isCurrentReleased  = MqlUtil.mqlCommand(context, "print bus  $1 select current dump", new String[] { sObjectId });
	        // Release details are only gathered when the current state is exactly RELEASED.
	        bIsReleased = isCurrentReleased.equals("RELEASED");
	
			// The epoch start is the floor, so any parsed promotion replaces it and bSomeReleased
			// records that at least one did.
			Date dMax = new Date(0);			
			
			// Keep the latest promotion to RELEASED
			for (singleHistoryParts SHP : alHistory) {
			
				if (SHP.event.equals(sEventCreate)) {
					objRVal = objRVal.add("ea_createdby",PersonUtil.getFullName(context, SHP.user));
				}
				else {
					
					if (bIsReleased && SHP.event.equals(sEventPromote) && SHP.state.equals("RELEASED")) {
						
						Date dDate = clDateFormat.parse(SHP.time);
						
						if (dDate.compareTo(dMax)> 0 ) {
							bSomeReleased = true;
							dMax = dDate;
						}
					}
				}
			}
		
			if (bSomeReleased) {
				// This top-level date is the latest promotion, separate from the per-entry dates
				// inside ea_released.
				objRVal.add("ea_releaseddate" , ldDateFormat.format(dMax.getTime()));			
			}
			
			if (bIsReleased) {
				StateAttainedInfo sAI = ActivityApiService.getStateAttainedInfo(context, sObjectId, "RELEASED");
	
				if (sAI != null) {
					if (sAI.approvals != null && sAI.approvals.size() >0) {
						// Each approval becomes one ea_released entry with the approver's name,
						// task completion date and task title.
						for(Approval app:(List<Approval>) (List) sAI.approvals) {
							Date d = app.getTaskCompletionDate();
							
			    			JsonObjectBuilder ROobjOut = factory.createObjectBuilder()
			    					.add("ea_releasedby" , PersonUtil.getFullName(context, app.getApprover()))
			    					.add("ea_releaseddate", ldDateFormat.format(d.getTime()))
			    					.add("ea_releasedtask", app.getTaskTitle());
			    			jabReleased = jabReleased.add(ROobjOut);
						}
					} else {
						// Without approvals, one entry uses the user and time recorded for
						// reaching RELEASED, with an empty task title.
						Date d = clDateFormat.parse(sAI.time);
		    			JsonObjectBuilder ROobjOut = factory.createObjectBuilder()
		    					.add("ea_releasedby" , PersonUtil.getFullName(context, sAI.user))
		    					.add("ea_releaseddate", ldDateFormat.format(d.getTime()))
		    					.add("ea_releasedtask", "");
		    			jabReleased = jabReleased.add(ROobjOut);
					}
				}
			}
		}
		catch (Exception e) {
			// A failure partway, such as a parse error, keeps earlier fields and may leave the
			// array partly filled.
			e.printStackTrace();
		}

		objRVal.add("ea_released", jabReleased);

		return  objRVal.build();
	}
	
	/**
	 * Serializes the built object to JSON text.
	 */
	public static String getExtendedAttributesJson(Context context, String sObjectId) {

		return getExtendedAttributesAsJson(context, sObjectId).toString();
	}

}
