/*
 * Holds one job's data as public string fields with no methods, so callers read and assign them
 * directly; status and type start as "Submitted" and "Synchro", the rest empty.
 */
package com.lanvebex.xcad.jobs;

import java.util.Date;

public class ENOXCADJob {
	public String id = "";
	public String JobID = "";
	public String JobTitle = "";
	public String JobDataId = "";
	public String JobDataTitle = "";
	public String JobDataOrigin = "";
	public String JobPriority = "";
	public String JobStatus = "Submitted";
	public String JobDate = "";
	public String JobType = "Synchro";
	public String JobOwner = "";
	public String SiteId = "";
	public String JobBatchInputParameters = "";
	public String Error = "";

		/**
		 * Unlike the string fields, this starts null rather than empty until assigned.
		 */
		public Date Modified = null;
		
 
}
