/*
 * Manages job records of type ENOXCADJob held as business objects: creating them, moving their
 * status through Submitted, Running, Completed and Failed, listing them as JSON, and deleting
 * finished or aged ones. Most public static entry points create an ENOXCADJobs instance and call
 * private helpers. These helpers read and write job attributes through DomainObject and Job,
 * either on the caller's context or in a frame context named with a random UUID. listJobDB turns
 * optional query parameters into a where clause and maps each returned row to an ENOXCADJob, which
 * getJobsListAsJson and getJobs then filter by data id. The static org and project fields are
 * shared by all callers and become the ownership of Synchro jobs at creation, and completing a
 * Synchro job checks in a text log built from translated messages.
 */
package com.lanvebex.xcad.jobs;

import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.Job;
import com.matrixone.apps.domain.util.eMatrixDateFormat;
import com.matrixone.fcs.mcs.FcsMcsServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ENOXCADJobs {
    /**
     * Process-wide defaults that setOrg and setProject replace. createJobDB reads them only for
     * Synchro jobs, where they become the job's primary ownership after the job has been moved to
     * Submitted.
     */
    private static String             org                                              = "Company Name";
    private static String             project                                          = "Common Space";

	/**
	 * Job objects are named with this prefix followed by System.nanoTime(). Every job is created
	 * with revision JOB_REV, and deleteOldJobs limits its query to that revision.
	 */
	private static final String NAME_PREFIX                                      =  "XCADJob_";
	private static final String JOB_REV                                          =  "1";

	/**
	 * Type, policy and vault used both when createJobDB creates a job and in the three queries
	 * here, so those queries never return jobs from another vault.
	 */
	private static String XCADJOB_TYPE                                        =  "ENOXCADJob";
	private static String XCADJOB_POLICY                                      =  "Job";
	private static String XCADJOB_VAULT                                       =  "eService Production";
	
	private static String ATTR_TITLE            = DomainConstants.ATTRIBUTE_TITLE;
	/**
	 * Holds the caller-built key, for example "Synchro" plus the object id. listJobDB reads it
	 * into JobID, and getJobsListAsJson exports it as "JobId".
	 */
	private static String ATTR_SERVERUNIQID                                      = "Server Unique Identifier";
    private static String ATTR_StartDate = "Start Date";
    /**
     * Holds one of the four status values below. createJobDB writes the same attribute through the
     * literal key "ENOXCADJobStatus" rather than through this field.
     */
    private static String ATTR_ENOXCADJOBSTATUS = "ENOXCADJobStatus";
    private static String ATTR_ENOXCADJOBPRIORITY = "ENOXCADJobPriority";
    private static String ATTR_PROGRESS_PERCENT = "Progress Percent";
    private static String ATTR_COMPLETION_STATUS = "Completion Status";
    private static String ATTR_ERROR_MESSAGE = "Error Message";
	
	/**
	 * Status lifecycle kept by the methods below: createJobDB and restartJobDB write Submitted,
	 * processJobDB writes Running, and completeJobDB writes Completed or Failed. createJobDB and
	 * processJobDB also pass these strings to current() as state names, while completeJobDB moves
	 * both outcomes to the Completed state.
	 */
	private static final String ATTRVAL_ENOXCADJOBSTATUS_SUBMITTED     = "Submitted";
	private static final String ATTRVAL_ENOXCADJOBSTATUS_FAILED     = "Failed";
	private static final String ATTRVAL_ENOXCADJOBSTATUS_RUNNING     = "Running";
	private static final String ATTRVAL_ENOXCADJOBSTATUS_COMPLETED     = "Completed";
	
	/**
	 * Values of the ENOXCADJobType attribute. Only Synchro gets special handling: static ownership
	 * in createJobDB, a log file in completeJobDB, and its own filter branch in listJobDB.
	 */
	public static final String ATTRVAL_ENOXCADJOBTYPE_Synchro     = "Synchro";
	public static final String ATTRVAL_ENOXCADJOBTYPE_Material     = "Material";
	public static final String ATTRVAL_ENOXCADJOBTYPE_Publication     = "Publication";
   
	public final String JOB_ID                 = "JOB_ID";
    public final String JOB_MODELTYPE          = "JOB_MODELTYPE";
    public final String JOB_TITLE                 = "JOB_TITLE";
 public final String JOB_INPUTS                 = "JOB_INPUTS";  
 public final String JOB_SOURCE                 = "JOB_SOURCE";
 public final String JOB_TARGET                 = "JOB_TARGET";
 public final String JOB_USAGE                 = "JOB_USAGE";
 
 /**
  * Keys that createJobs reads from each input map. A missing key yields null, which is passed on
  * to createJobDB unchanged.
  */
 public static final String JOB_XCAD_TYPE                 = "JOB_XCAD_TYPE";
 public static final String JOB_RELATED_OBJECT_ID                 = "JOB_RELATED_OBJECT_ID";
 public static final String JOB_RELATED_OBJECT_TYPE                 = "JOB_RELATED_OBJECT_TYPE";
 public static final String JOB_RELATED_OBJECT_TITLE                 = "JOB_RELATED_OBJECT_TITLE";
 public static final String JOB_RELATED_OBJECT_CAD_ORIGIN                 = "JOB_RELATED_OBJECT_CAD_ORIGIN";
 public static final String JOB_INPUT_BATCH_PARAMS                 = "JOB_INPUT_BATCH_PARAMS";
 
 /**
  * Ownership keys, used both in createJobs input maps and in the ownerInfo map handed to
  * createJobDB.
  */
 public static final String OWNER = "owner";
 public static final String PROJECT = "project";
 public static final String ORG = "organization"; 

    /* i18n messages for ENOXCADInfrastructure.Message */
	 public static final String sSynchroProcess = "ENOXCADInfrastructure.Message.SynchroProcess"; 
	 /**
	  * completeJobDB joins the translated texts of these keys into the Synchro log line in this
	  * order: SynchroProcess, then either Success and SynchroSuccess or Failure and
	  * SynchroFailure, then SynchroPath.
	  */
	 public static final String sSuccess = "ENOXCADInfrastructure.Message.Success"; 
	 public static final String sSynchroSuccess = "ENOXCADInfrastructure.Message.SynchroSuccess"; 
	 public static final String sFailure = "ENOXCADInfrastructure.Message.Failure"; 
	 public static final String sSynchroFailure = "ENOXCADInfrastructure.Message.SynchroFailure"; 
	 public static final String sSynchroPath = "ENOXCADInfrastructure.Message.SynchroPath"; 
        /**
         * Page size passed to each QueryIterator here, so query rows are fetched in pages of this
         * many rows.
         */
        protected static final short PAGE_SIZE_FOR_ITER = 6000;
        
        /**
         * Site id recorded when a representation file sits in its store's own location, or when
         * its location maps to no site.
         */
        public static final String CENTRAL = "3DS@@CENTRAL";
 private static final Logger mlogger = LoggerFactory.getLogger(ENOXCADJobs.class);          
        
        /**
         * Plain static setter with no synchronization. The value is shared by every later Synchro
         * job creation in this class loader.
         */
        public static void setOrg(String iOrg){
        	
        	org = iOrg;
        }
        
        public static void setProject(String iProject){
        	
        	project = iProject;
        }
 
        /**
         * Lists jobs through listJobDB and returns {"Jobs":[...]}. Jobs are scanned in query order
         * and tracked by data id: the first job for a data id is listed whatever its status, and a
         * later job for the same data id is deleted instead of listed when its status is Failed or
         * Running. For example, with job A (data X, Completed) followed by job B (data X, Failed),
         * A is listed and B is deleted; in the reverse order both are listed. Deletion runs on
         * iContext itself, without a frame context.
         */
        public static JsonObject getJobsListAsJson(Context iContext, Map<String,String> iJobQueryParams){
        	
    	
            JsonBuilderFactory jsonfactory = Json.createBuilderFactory(Collections.emptyMap());

            JsonObjectBuilder responseBuilder = jsonfactory.createObjectBuilder();
            
            JsonArrayBuilder jobList = Json.createArrayBuilder();
            
            // listJobDB catches its own errors, so a failed query gives an empty or shortened list
            // and a smaller JSON array, not an exception here.
            List<ENOXCADJob> enoXCADJobs = new ENOXCADJobs().listJobDB(iContext, iJobQueryParams);
            
            
            Set<String> ids = new HashSet<String>();
            Set<String> dupIds = new HashSet<String>();

            for(ENOXCADJob job:enoXCADJobs) {
            	
                JsonObjectBuilder jobItem= jsonfactory.createObjectBuilder();

                // Only an earlier job in iteration order can make this one a duplicate. Jobs in
                // Submitted or Completed status are listed even when their data id repeats.
                if (ids.contains(job.JobDataId) &&
                		(job.JobStatus.equals(ATTRVAL_ENOXCADJOBSTATUS_FAILED) || job.JobStatus.equals(ATTRVAL_ENOXCADJOBSTATUS_RUNNING))) { // Failed or running job for an already listed data is collected for deletion
                	
                	dupIds.add(job.id);
                }
                else {
                    // Each entry carries the ENOXCADJob fields filled by listJobDB under these
                    // keys. Modified is used only by getJobs and is not exported.
                    jobList = jobList.add(jobItem.add("id",job.id)
                    		.add("JobId",job.JobID)
                    		.add("Title",job.JobTitle)
                    		.add("DataId",job.JobDataId)
                    		.add("DataTitle",job.JobDataTitle)
                    		.add("DataOrigin",job.JobDataOrigin)
                    		.add("Priority",job.JobPriority)
                    		.add("Status",job.JobStatus)
                    		.add("StartDate",job.JobDate)
                    		.add("Type",job.JobType)
                    		.add("Owner",job.JobOwner)
                    		.add("SiteId",job.SiteId)
                    		.add("BatchInputParameters",job.JobBatchInputParameters)
                    		.add("Error",job.Error)) ;
                    
                }
                // The id is recorded after the check, so the first job seen for a data id is never
                // counted as a duplicate.
                ids.add(job.JobDataId);
                
            }
            
            try {
            	// Called even when dupIds is empty. A deletion error is printed, and the listing
            	// built above is still returned.
            	deleteJobsDB(iContext, dupIds);
            }
            catch(Exception e) {
            	
            	e.printStackTrace();
            }

            
            return responseBuilder.add("Jobs",jobList).build();
        }
        
        /**
         * The three lists are parallel: entry k of iObjectIds is paired with iObjectTitles.get(k)
         * and iPriorities.get(k), so the other two lists must be at least as long. Each object
         * either gets a new Synchro job or has its newest existing Synchro job restarted, all
         * inside one frame context. The method returns false when an exception occurs before
         * status is set to true.
         */
        public static boolean createSynchroJobs(Context iContext, List<String> iObjectIds, List <String> iObjectTitles,  
        		List<String> iPriorities) {
        	
    		mlogger.debug("Entering createSynchroJobs called for {} jobs",  (iObjectIds!=null)?iObjectIds.size():0);
    		boolean status = false;
    		// Stays null until the frame context exists, which lets the catch block tell whether
    		// there is anything to abort.
    		Context receiverContext = null;
            
            try {
    			
    			// Jobs are created in a separate frame context named with a random UUID, committed
    			// only after every object is handled. An exception from any object aborts the
    			// frame context instead, and the method returns false.
    			receiverContext = iContext.getFrameContext("listJob_"+UUID.randomUUID().toString());

    			// start(true) begins an update transaction, unlike the read-only start(false)
    			// frames used by the listing methods.
    			receiverContext.start(true);

    			// A null iObjectIds throws here, inside the try block, so the frame is aborted and
    			// false is returned.
    			System.out.println("Job Creation : " + iObjectIds.size());

                ENOXCADJobs jobs = new ENOXCADJobs();

                System.out.println("Schema installed ..");
                
                // Starts empty so that, when retrieveSiteIds fails, every lookup below yields null
                // and createJobDB leaves ENOXCADDataSiteId unset.
                Map<String,String> objectSites = new HashMap<>();
                
                try {
                	mlogger.debug("Retrieving sites...");
                	System.out.println("Retrieving sites...");
                	// The keys of the result are physical ids read from the database, so
                	// objectSites.get(objectId) finds a site only when the caller's id has that
                	// same form. Any exception is swallowed by the empty catch below.
                	objectSites = retrieveSiteIds(receiverContext, iObjectIds);
                	mlogger.debug("siteIds : {} ",objectSites);
                }
                catch(Exception e) {
                	
                }

                // Index into iObjectTitles and iPriorities, advanced once per object id.
                int k =0;

                for (String objectId:iObjectIds)
                {
                	// With type Synchro and removeDup true, getJobs returns at most one job for
                	// this data id: the Synchro job with the latest Modified date.
                	List<ENOXCADJob> job = getJobs(receiverContext, objectId, "Synchro", true);

					if (job.size() == 0) {
                		
                		mlogger.debug("Synchro jobs is empty => Creating a new Job in DB");

                		// The server id is "Synchro" plus the object id, so object 42 gives
                		// "Synchro42". Batch parameters are empty and owner info is null, so
                		// ownership comes only from the static org and project applied inside
                		// createJobDB.
                		jobs.createJobDB(receiverContext, "Synchro" + objectId, "XCAD Synchro Job for " + iObjectTitles.get(k), "Synchro", objectId, iObjectTitles.get(k), "CATIAV5", "",  null, iPriorities.get(k), objectSites.get(objectId));

                		System.out.println("Creating : " + "Synchro" + objectId);
                		mlogger.debug("Creating Job : {}", "Synchro"+objectId);
                	}
                	else {

                		mlogger.debug("Synchro job already exists with size {}",job.size());

                		// restartJobDB leaves a Running job untouched, so an object whose job is
                		// in progress gets neither a new job nor a reset one.
                		String jobId = job.get(0).id;

                		mlogger.debug("Synchro job id {} will be restarted...",jobId);

                		jobs.restartJobDB(receiverContext,jobId);

                	}
                	k++;

                }

                // Set once every object has been handled; the commit below follows.
                status = true;

                receiverContext.commit();
    			receiverContext.close();

    		} catch (Exception e) {

    			e.printStackTrace();
    			if (receiverContext != null) {
    				try {
    					receiverContext.abort();
    					receiverContext.close();
    				} catch (Exception e1) {
    					e1.printStackTrace();
    				}
    			}

    		}
			
			return status;

        	
        }
        
        /**
         * Each map becomes one job whose server id is the type plus the object id and whose title
         * is "XCAD <type> Job for <objectId>". For type Material and object A1, that gives
         * MaterialA1 and "XCAD Material Job for A1". Every job gets priority "1" and no site id.
         * Everything runs on iContext with no frame, so commit or rollback is left to the caller.
         * The first failing map stops the loop and its exception is rethrown; otherwise the method
         * returns "true".
         */
        public static String createJobs(Context iContext, List<Map<String,String>> iJobtWithParamList) throws Exception {
        	
        	String status = "true";
        	
        	if(null==iJobtWithParamList||1>iJobtWithParamList.size()){
    			
    			throw new Exception("iJobtWithParamList null or empty.");
    		}
    		
    		mlogger.debug("Entering createJobs called for {} jobs",  (iJobtWithParamList!=null)?iJobtWithParamList.size():0);
        	
            ENOXCADJobs jobs = new ENOXCADJobs();
            
            try {

    			System.out.println("createJobs for " + iJobtWithParamList.size() + " jobs.");

    			for(Map<String,String> jobParams:iJobtWithParamList)
    			{

                	String type = jobParams.get(JOB_XCAD_TYPE);
                	String objectId = jobParams.get(JOB_RELATED_OBJECT_ID);
                	String objectTitle = jobParams.get(JOB_RELATED_OBJECT_TITLE);
                	String cadOrigin = jobParams.get(JOB_RELATED_OBJECT_CAD_ORIGIN);
                	String batchInputParameters = jobParams.get(JOB_INPUT_BATCH_PARAMS);
                	
            		String owner = jobParams.get(OWNER);
            		// These locals shadow the static project and org fields and hold only what the
            		// input map supplies.
            		String project = jobParams.get(PROJECT);
            		String org = jobParams.get(ORG);
            		Map<String,String> ownerInfo = null;
            		// Ownership is passed on only when owner, project and org are all present.
            		// Otherwise ownerInfo stays null and createJobDB skips its own ownership step.
            		if(null!=owner&null!=project&null!=org){

            			ownerInfo = new HashMap<String, String>();
            			ownerInfo.put(OWNER, owner);
            			ownerInfo.put(PROJECT, project);
            			ownerInfo.put(ORG, org);
            			
            		}
                	
                	jobs.createJobDB(iContext, type + objectId, "XCAD "+type+" Job for " + objectId, type, objectId, objectTitle, cadOrigin, batchInputParameters, ownerInfo, "1", null);
                	
                }
    			
    		} catch (Exception e) {
    			
    			e.printStackTrace();
    			throw e;
    			
            }
            return status;
        }

    	
    	/**
    	 * Dispatches on jobStatus: "OK" completes the job as successful, "Failed" completes it as
    	 * failed with the given error, "Running" marks it in progress, "Submitted" restarts it,
    	 * and any other value does nothing. Success is signalled by "OK", not by "Completed". The
    	 * type argument is only logged. Exceptions, including one from a null jobStatus, are
    	 * printed, and an empty JSON object is returned in every case.
    	 */
    	public static JsonObject updateJob(Context iContext, String type, String id, String jobStatus, String error, String pathInfo, String nameInfo) {
    		
    		try {
    			
    			mlogger.debug("Entering updateJob called for type [{}], id[{}], result[{}] , error[{}]", type, id, jobStatus, error);
    			
    			ENOXCADJobs jobs = new ENOXCADJobs();
    			
    			System.out.println("Schema installed ...  / result="+jobStatus);

    			if (jobStatus.equals("OK")) {
    				
    				mlogger.debug("Complete Job with OK status");
    				jobs.completeJobDB(iContext, id, true, null, pathInfo, nameInfo);
                }
    			else if (jobStatus.equals(ATTRVAL_ENOXCADJOBSTATUS_FAILED)) {
    				
    				mlogger.debug("Complete Job with failure status");
    				jobs.completeJobDB(iContext, id, false, error, pathInfo, nameInfo);
            	}
            	else if (jobStatus.equals(ATTRVAL_ENOXCADJOBSTATUS_RUNNING)) {
            		
            		mlogger.debug("Process Job with id {}",id);
                    jobs.processJobDB(iContext, id);
                }
            	else if (jobStatus.equals(ATTRVAL_ENOXCADJOBSTATUS_SUBMITTED)) {
            		
            		mlogger.debug("Restart Job with id {}",id);
                    jobs.restartJobDB(iContext, id);
                }
    		} catch (Exception e) {
    			
    			e.printStackTrace();
                
            }
    		
            JsonBuilderFactory jsonfactory = Json.createBuilderFactory(Collections.emptyMap());

            JsonObjectBuilder responseBuilder = jsonfactory.createObjectBuilder();
            
            return responseBuilder.build();

    	}
    	
    	
    	
    	/**
    	 * Returns a job to Submitted and clears its error message, unless its status attribute
    	 * reads Running; in that case the request is logged and ignored. Only attributes are
    	 * written here, and the lifecycle state is not moved, unlike in createJobDB and
    	 * processJobDB.
    	 */
    	private void restartJobDB(Context iContext, String iJobId) throws Exception {
    		
    		mlogger.debug("Entering restartJobDB called for id [{}]",iJobId);

    		Map<String,String> attrMap = new HashMap<String,String>();
    		attrMap.put(ATTR_ENOXCADJOBSTATUS, ATTRVAL_ENOXCADJOBSTATUS_SUBMITTED);
    		attrMap.put(ATTR_ERROR_MESSAGE, "");
    		
    		try{

    			DomainObject jobToComplete = new DomainObject(iJobId);
    			
    			// Read before any write, so the Running check sees the stored value.
    			String status = jobToComplete.getAttributeValues(iContext, ATTR_ENOXCADJOBSTATUS, true).getValue();
    			
    			if(status.equals(ATTRVAL_ENOXCADJOBSTATUS_RUNNING)) {
    				
    				mlogger.warn("[WARNING] Job {} is in running state. Request to restart job is ignored!!!",iJobId);
    				
    				return;
    			
    			}
    			
    			mlogger.debug("Restart job is called => Job status is set to Submitted");

    			jobToComplete.setAttributeValues(iContext, attrMap);
    			
    		    
    		} catch (Exception e) {
    			
    			e.printStackTrace();
    			throw e;
    		}
    	}
    	
    	/**
    	 * Completed jobs are read in one frame context and deleted in another that is then
    	 * committed, or aborted on an error. Any error is printed, and the method still returns an
    	 * empty JSON object.
    	 */
    	public static JsonObject cleanJobs(Context iContext){

    		mlogger.debug("Entering cleanJobs");
    		Context receiverContext = null;

    		try{

    			// Uses its own read-only frame. On a query error it returns whatever ids it
    			// gathered before the error, so the deletion below covers at most those.
    			Set<String> completedJobIds = listCompletedJobsDB(iContext);

    			mlogger.debug("List of completed jobs {}",completedJobIds);

    			// The name only has to be unique per call, which the random UUID provides. The
    			// "listJob_" prefix is shared with the listing frames.
    			receiverContext = iContext.getFrameContext("listJob_"+UUID.randomUUID().toString());

    			receiverContext.start(true);
    			
    			mlogger.debug("Number of Completed jobs to be deleted : {}",(null != completedJobIds)?completedJobIds.size():0);
    			
    			deleteJobsDB(receiverContext, completedJobIds);
   	 
    			// Commit happens only after deleteJobsDB returns. A deletion error jumps to the
    			// catch block, which aborts the frame instead.
    			receiverContext.commit();

    			receiverContext.close();

    		}
    		catch (Exception e){

    			e.printStackTrace();
    			if (receiverContext != null) {
    				try {
    					receiverContext.abort();
    					receiverContext.close();
    				} catch (Exception e1) {
    					e1.printStackTrace();
    				}
    			}

    		}

    		JsonBuilderFactory jsonfactory = Json.createBuilderFactory(Collections.emptyMap());

    		JsonObjectBuilder responseBuilder = jsonfactory.createObjectBuilder();

    		return responseBuilder.build();


    	}
    	
    	/**
    	 * Creates one job object named XCADJob_ plus nanoTime with revision 1, applies optional
    	 * ownership, writes the attribute map, and moves the object to the Submitted state.
    	 * createObject must come first because every later call acts on the object it creates. For
    	 * Synchro jobs the static org and project are applied last, after any ownership from
    	 * iOwnerInfo.
    	 */
    	private void createJobDB(Context iContext, String iServerId, String iTitle, String iType, String iDataId, String iDataTitle, String iDataOrigin, String iBatchInputParameters, Map<String,String> iOwnerInfo, String iPriority, String iSiteId) throws Exception {
    		
    		mlogger.debug("Entering createJobDB with Job id {}",iServerId);

    		DomainObject job = DomainObject.newInstance(iContext);
    		
    		Map<String,String> attrMap = new HashMap<String,String>();
    		// The status attribute is written as Submitted here, and current() below sets the
    		// state to Submitted, so a new job starts with both in agreement.
    		attrMap.put(ATTR_SERVERUNIQID,iServerId);
    		attrMap.put("Title",iTitle);
    		attrMap.put("Action On Completion","Delete");
    		attrMap.put("ENOXCADJobStatus","Submitted");
    		attrMap.put("ENOXCADJobType",iType);
    		attrMap.put("ENOXCADDataId",iDataId);
    		attrMap.put("ENOXCADDataTitle",iDataTitle);
    		attrMap.put("ENOXCADDataCADOrigin",iDataOrigin);
    		attrMap.put("ENOXCADBatchInputParameters",iBatchInputParameters);
    		
    		// Priority "0" is kept, any other value is stored as "1"
    		if(iPriority.equals("0")) {
    			
    			attrMap.put("ENOXCADJobPriority","0");
    			
    		}
    		else {
    			
    			attrMap.put("ENOXCADJobPriority","1");
    			
    		}
    		
    		// Without a site id the key is left out of the map, so the attribute is not written at
    		// all.
    		if(iSiteId != null) {
    			
    			attrMap.put("ENOXCADDataSiteId",iSiteId);
    			
    		}
    		

    		// Start Date uses the pattern yyyy/MM/dd@HH:mm:ss:z in GMT with the US locale, so the
    		// zone part prints as GMT. deleteOldJobs formats its cutoffs with the same pattern.
    		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss:z", Locale.US);
    		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

    		String creationTimestamp = sdf.format(new Date());
    		attrMap.put(ATTR_StartDate,creationTimestamp);
    		// Uniqueness of the name rests on the System.nanoTime() value. Later calls address
    		// jobs by object id, not by name.
    		StringBuilder objectNameBuilder =new StringBuilder(NAME_PREFIX).append(System.nanoTime());

    		try{

    			System.out.println("Create Job : " + XCADJOB_TYPE + "," + objectNameBuilder.toString() + "," + JOB_REV + "," + XCADJOB_POLICY + "," + XCADJOB_VAULT);
    			System.out.println("with values  \n" + attrMap);

    			// Creates the object. setOwner, setAttributeValues and current() only have an
    			// object to act on after this call.
    			job.createObject(iContext, XCADJOB_TYPE,objectNameBuilder.toString(), JOB_REV, XCADJOB_POLICY, XCADJOB_VAULT);
    			
    			if(null!=iOwnerInfo){

	    			job.setOwner(iContext, iOwnerInfo.get(OWNER));
	    			job.setPrimaryOwnership(iContext, iOwnerInfo.get(PROJECT), iOwnerInfo.get(ORG));
    			}
    			
    			
    			job.setAttributeValues(iContext, attrMap);

    			// Moves the lifecycle state to Submitted to match the status attribute written
    			// above.
    			job.current(iContext, ATTRVAL_ENOXCADJOBSTATUS_SUBMITTED);
    			
    			mlogger.debug("Job created and set to submitted");
    			
    			if(iType.equals(ENOXCADJobs.ATTRVAL_ENOXCADJOBTYPE_Synchro)) {
    				
    				
    				// Reads the static fields at call time, so a later setOrg or setProject call
    				// affects only jobs created afterwards.
    				job.setPrimaryOwnership(iContext, project, org);
    			}

    		} catch(Exception e){

    			e.printStackTrace();

    			throw e;

    		}

    	}

    	/**
    	 * Deletes every id in one call. An exception is printed and rethrown for the caller to
    	 * handle.
    	 */
    	private static void deleteJobsDB(Context iContext, Set<String> iJobIds) throws Exception {

    		try {

    			DomainObject.deleteObjects(iContext,  iJobIds.toArray(new String[(null != iJobIds)? iJobIds.size():0]));

    		} catch (Exception e) {

    			e.printStackTrace();
    			throw e;
    		}

    	}
    	
    	
    	/**
    	 * Marks a job Running in both the status attribute and the lifecycle state. The previous
    	 * status is not checked, so any job id passed in is moved to Running.
    	 */
    	private void processJobDB(Context iContext, String iJobId) throws Exception {
    		
    		mlogger.debug("Entering processJobDB with Job id {}",iJobId);

    		Map<String,String> attrMap = new HashMap<String,String>();
    		attrMap.put(ATTR_ENOXCADJOBSTATUS, ATTRVAL_ENOXCADJOBSTATUS_RUNNING);
    		
    		try {
    			
    			DomainObject jobToComplete = new DomainObject(iJobId);
    			jobToComplete.setAttributeValues(iContext, attrMap);
    			// The state name comes from the same map entry as the attribute value, so
    			// attribute and state get the same string.
    			jobToComplete.current(iContext, attrMap.get(ATTR_ENOXCADJOBSTATUS));
    			
    			mlogger.debug("Job status is set to {}", attrMap.get(ATTR_ENOXCADJOBSTATUS));
    		} 
    		catch (Exception e) {
    			
    			e.printStackTrace();
    			throw e;
    		}
    	}


    	/**
    	 * Finishes a job as Completed or Failed. Before changing anything, it reads the job's data
    	 * id and type, and for Synchro jobs also the data object's type and name. It then records
    	 * the previous status, writes the new status, sets progress and completion status on
    	 * success, moves the state to Completed, and checks in a log file for Synchro jobs. Any
    	 * exception is printed and rethrown.
    	 */
    	private void completeJobDB(Context iContext, String iJobId, boolean iSuccess, String iError, String pathInfo, String nameInfo) throws Exception {
    		

    		mlogger.debug("Entering completeJobDB with Job id {}",iJobId);

    		Map<String,String> attrMap = new HashMap<String,String>();
    		if(iSuccess){
    			
    			attrMap.put(ATTR_ENOXCADJOBSTATUS, ATTRVAL_ENOXCADJOBSTATUS_COMPLETED);
    			mlogger.debug("Job status is set to {}", attrMap.get(ATTR_ENOXCADJOBSTATUS));
    		}
    		else{
    			
    			attrMap.put(ATTR_ENOXCADJOBSTATUS, ATTRVAL_ENOXCADJOBSTATUS_FAILED);
    			// A failed job has its priority forced to "1", so a job created with priority "0"
    			// loses that priority on failure.
    			attrMap.put(ATTR_ENOXCADJOBPRIORITY, "1");
    			attrMap.put(ATTR_ERROR_MESSAGE, iError);
    			mlogger.debug("Job status is set to {}", attrMap.get(ATTR_ENOXCADJOBSTATUS));
    		}
    		
    		try{
    			// Get job type : if type is synchro the log report must be attached to the job   		
    		
    			Job jobToComplete = new Job(iJobId);
    			
    			// The job's physical id is the key for the select below.
    			String jobPId = jobToComplete.getPhysicalId(iContext);
    			
    			mlogger.debug("Job physicalid",jobPId);
    			
    			// These stay empty for non-Synchro jobs. Those jobs get no log file, so the empty
    			// fields never reach disk.
    			String dataType="";
    			String dataName="";
    			String jobType = "";
    			String pid[] = new String[1];
    			pid[0] = jobPId;
    			List<String> selectables = new ArrayList<String>();
    			selectables.add("attribute[ENOXCADDataId]");
    			selectables.add("attribute[ENOXCADJobType]");
    			
    			try {
    				// One id was passed, so the list holds one row and get(0) takes it.
    				BusinessObjectWithSelect bos = BusinessObject.getSelectBusinessObjectData(iContext, pid, StringList.create(selectables)).get(0);
    				
    				String dataId = bos.getSelectData("attribute[ENOXCADDataId]");
    				jobType = bos.getSelectData("attribute[ENOXCADJobType]");
    				
    				if(jobType.equals(ENOXCADJobs.ATTRVAL_ENOXCADJOBTYPE_Synchro)) {

    					mlogger.debug("Job type processing object id {} is Synchro",dataId);
    					    					
    					String[] didPid = new String[1];
    					didPid[0] = dataId;
    					List<String> didSelectables = new ArrayList<String>();
    					didSelectables.add("type");
    					didSelectables.add("name");

    					// Second lookup, on the data object, made only for Synchro jobs to fill
    					// dataType and dataName for the log line.
    					bos = BusinessObject.getSelectBusinessObjectData(iContext, didPid, StringList.create(didSelectables)).get(0);
    					dataType = bos.getSelectData("type");
    					dataName = bos.getSelectData("name");

    					mlogger.debug("Job type {}  and name {}",dataType,dataName);
    					
    				}
    				
    			
    			}
    			catch(Exception e) {
    				
    				
    				// Rethrown before any attribute of the job has been changed, so a failing
    				// select leaves the job as it was.
    				throw e;
    				
    			}
    			
    			// Must run before the write below, because the success branch compares against the
    			// status the job had before this call.
    			Attribute previousStatus = jobToComplete.getAttributeValues(iContext, ATTR_ENOXCADJOBSTATUS, true);
    			
    			jobToComplete.setAttributeValues(iContext, attrMap);
    			
    			// The log prefix is tab-separated: "1", the data type, the data name, then the
    			// translated SynchroProcess text. For a data object of type Part named P1, it
    			// starts with 1, Part and P1 separated by tabs.
    			String message1 = "1\t" + dataType + "\t" + dataName + "\t";
    			String defaultMessage1 = message1  + ENOXCADInfraResourceHandler.buildNlsMessage(iContext, sSynchroProcess) + "\t";
    			
    			if(iSuccess){
    				

    				String status = previousStatus.getValue();
    				mlogger.debug("Successful Job state : {} ",status);
    				
    				// A job whose previous status was neither Running nor Submitted, such as one
    				// already Completed, only triggers a warning here. The status written above
    				// and the state change below still happen, but progress and completion status
    				// are not set.
    				if(!status.equals(ATTRVAL_ENOXCADJOBSTATUS_RUNNING) && !status.equals(ATTRVAL_ENOXCADJOBSTATUS_SUBMITTED)) {
    					
    					mlogger.warn(" Job {} to complete is successful but state is not running!!!!",iJobId);
    					
    				}
    				else {
    					
    					mlogger.debug("Setting Job progress percent and Completion status");

    					// Set progress to Complete and status 
    					StringBuilder message = new StringBuilder();

    					// Both attributes go into one AttributeList and are written in a single
    					// call: progress as the string "100" and completion status as "Succeeded".
    					AttributeList attributeList = new AttributeList();

    					AttributeType completionStatusAttrType = new AttributeType(ENOXCADJobs.ATTR_COMPLETION_STATUS);
    					AttributeType progressPercentAttrType = new AttributeType(ENOXCADJobs.ATTR_PROGRESS_PERCENT);

    					Attribute progressPercentAT = new Attribute(progressPercentAttrType, "100");
    					attributeList.add(progressPercentAT);

    					message.append("Succeeded");

    					Attribute completionStatusAT = new Attribute(completionStatusAttrType, message.toString());
    					attributeList.add(completionStatusAT);

    					jobToComplete.setAttributeValues(iContext, attributeList);
    					
    				}
    				
        			// On success the message gains the translated Success and SynchroSuccess
        			// texts, separated by a tab and followed by a space. The failure branch below
        			// mirrors this with Failure and SynchroFailure.
        			defaultMessage1 = defaultMessage1  + ENOXCADInfraResourceHandler.buildNlsMessage(iContext, sSuccess) + "\t"
        					+ ENOXCADInfraResourceHandler.buildNlsMessage(iContext, sSynchroSuccess) + " ";
   
    			}
    			else{
    				
    				mlogger.info("Job {} to complete has failed with error {}. Check report ",iJobId,iError);
        			
        			defaultMessage1 = defaultMessage1  + ENOXCADInfraResourceHandler.buildNlsMessage(iContext, sFailure) + "\t" + ENOXCADInfraResourceHandler.buildNlsMessage(iContext, sSynchroFailure) + " ";

    			}
    			
    			// Both outcomes end in the Completed state; only the status attribute tells a
    			// successful job from a failed one.
    			jobToComplete.current(iContext, "Completed");
    			
    			// The final line appends the SynchroPath text, then " - [", pathInfo, "] " and
    			// nameInfo. With pathInfo /out and nameInfo a.step, it ends "- [/out] a.step". A
    			// null pathInfo or nameInfo appears as the text null through string concatenation.
    			String logmessage = defaultMessage1  + ENOXCADInfraResourceHandler.buildNlsMessage(iContext, sSynchroPath) + " - [" + pathInfo + "] " + nameInfo;
    			
    			// Only Synchro jobs get a log file. It is written under the fixed name
    			// export_log.txt in a new directory of java.io.tmpdir, one per call, and checked in
    			// to the job in the "Log" format.
    			if(jobType.equals(ENOXCADJobs.ATTRVAL_ENOXCADJOBTYPE_Synchro)) {

    				String logTxtFileName = "export_log.txt";

                	String tempDirectory = Files.createTempDirectory("xcadjob").toString();
                	// The writers are flushed and closed before checkin, so the file holds the
                	// whole message when it is read from disk.
                	FileWriter fileWriter = new FileWriter(tempDirectory + File.separator + logTxtFileName);
                	BufferedWriter bwrite = new BufferedWriter(fileWriter);
                	bwrite.write(logmessage);
                	bwrite.flush();
                	bwrite.close();
                	fileWriter.close();
                	System.gc();
                	// Reads the file by name from tempDirectory, which is why the file is deleted
                	// only after this call.
                	jobToComplete.checkinFile(iContext,true,true,"","Log",logTxtFileName, tempDirectory);
                	// The file is deleted first because File.delete on a directory succeeds only
                	// when the directory is empty.
                	new File(tempDirectory, logTxtFileName).delete();
                	new File(tempDirectory).delete();
    			}


 
    		} catch (Exception e) {
    			
    			e.printStackTrace();
    			throw e;
    		}
    	}

    	/**
    	 * Opens a read-only frame context and queries ENOXCADJob objects in the vault, optionally
    	 * narrowed by a where clause built from iJobQueryParams. Each row's 15 selected values
    	 * become one ENOXCADJob. Errors are printed, not thrown, so the caller gets the jobs read
    	 * before the error, possibly none. The frame is aborted and shut down in the finally
    	 * block, since nothing is written.
    	 */
    	private List<ENOXCADJob> listJobDB(Context iContext, Map<String, String> iJobQueryParams) {
    		
    		mlogger.debug("Entering listJobDB with params {}",iJobQueryParams);

        	
    		Context receiverContext = null;
            QueryIterator queryItr  = null;
            BusinessObjectWithSelect BWSO     = null;
            List<ENOXCADJob> jobList=new ArrayList<ENOXCADJob>();
            try {
            	receiverContext = iContext.getFrameContext("listJob_"+UUID.randomUUID().toString());
            	receiverContext.start(false);
                StringList objectSelect  = new StringList();
                objectSelect.add("id");
                objectSelect.add("attribute["+ATTR_SERVERUNIQID+"]");
                objectSelect.add("attribute["+ATTR_TITLE+"]");
                objectSelect.add("attribute[ENOXCADDataId]");
                objectSelect.add("attribute[ENOXCADDataTitle]");
                objectSelect.add("attribute[ENOXCADDataCADOrigin]");
                objectSelect.add("attribute[ENOXCADJobPriority]");
                objectSelect.add("attribute["+ATTR_StartDate+"]");
                objectSelect.add("attribute["+ATTR_ENOXCADJOBSTATUS+"]");
                objectSelect.add("attribute[ENOXCADJobType]");
                objectSelect.add("attribute[ENOXCADBatchInputParameters]");
                objectSelect.add("owner");
                objectSelect.add("attribute["+ATTR_ERROR_MESSAGE+"]");
                objectSelect.add("modified");
                objectSelect.add("attribute[ENOXCADDataSiteId]");
                Query query = new Query();

                
                query.setBusinessObjectType(XCADJOB_TYPE);


               
                // A null map means no where clause at all, so every job in the vault is returned.
                if(null!=iJobQueryParams){
                	

                	String typeClause = "";
                	String userClause = "";
                	String dataIdClause = "";
                	String siteIdClause = "";
                	String output = "";
                	
                	String user = "";
                	// The recognized keys are User, Type, DataId and SiteId; any other key is
                	// ignored. A null Type, DataId or SiteId value counts as absent.
                	if(iJobQueryParams.containsKey("User")) {
                		
                		user = iJobQueryParams.get("User");
                	}

                	// The default "all" adds no type filter. The comparison is case-sensitive, so
                	// "ALL" falls into the non-Synchro branch below.
                	String type = "all";
                	if(iJobQueryParams.containsKey("Type") && iJobQueryParams.get("Type") != null) {
                		
                		type = iJobQueryParams.get("Type");
                	}
                	
                	String dataId = "";
                	if(iJobQueryParams.containsKey("DataId") && iJobQueryParams.get("DataId") != null) {
                		
                		dataId = iJobQueryParams.get("DataId");
                	}

                	String siteId = "";
                	if(iJobQueryParams.containsKey("SiteId") && iJobQueryParams.get("SiteId") != null) {
                		
                		siteId = iJobQueryParams.get("SiteId");
                	}

                	if(!type.equals("all")) {

                		// Synchro is matched ignoring case. Any other value selects every
                		// non-Synchro job, so asking for Material also returns Publication jobs.
                		if(type.equalsIgnoreCase("Synchro")) {
                			
                			typeClause = "(attribute[ENOXCADJobType] == 'Synchro')";

                		}
                		else{
                			
                			typeClause = "(attribute[ENOXCADJobType] != 'Synchro')";
                			
                		}
                	}

                	if(!user.isEmpty()) {

                		// The user name is lowercased before it is compared with owner.
                		userClause = "(owner == "+quoteWhereValue(user.toLowerCase())+")";
                	}

                	if(!dataId.isEmpty()) {

                		// quoteWhereValue throws for a value holding both quote kinds, and the
                		// catch below turns that into an empty list.
                		dataIdClause = "(attribute[ENOXCADDataId] == "+quoteWhereValue(dataId)+")";
                	}

                	if(!siteId.isEmpty()) {

                		siteIdClause = "(attribute[ENOXCADDataSiteId] == "+quoteWhereValue(siteId)+")";
                	}

            		// Clauses are joined with " and " in the order type, user, data id, site id.
            		// For Type Synchro and DataId X, the result is (attribute[ENOXCADJobType] ==
            		// 'Synchro') and (attribute[ENOXCADDataId] == 'X').
            		if(!typeClause.isEmpty()) {

            			output += typeClause;

            			if(!userClause.isEmpty()) {

            				output +=  " and " + userClause;
            			}
            		}

            		if(!userClause.isEmpty()) {

            			if(!output.isEmpty()) {
            				
            				output += " and ";
            			}

            			output +=  userClause;
            		}

            		if(!dataIdClause.isEmpty()) {
            			
            			if(!output.isEmpty()) {

            				output += " and ";
            			}

            			output +=  dataIdClause;
            		}

            		if(!siteIdClause.isEmpty()) {
            			
            			if(!output.isEmpty()) {

            				output += " and ";
            			}

            			output +=  siteIdClause;
            		}

            		query.setWhereExpression(output);

            		mlogger.debug("listJobDB where clause : {}",output);

                }

                query.setVaultPattern(XCADJOB_VAULT);
            
                // Rows arrive through the iterator in pages of PAGE_SIZE_FOR_ITER, and the
                // iterator is closed in the finally block.
                queryItr = query.getIterator(receiverContext, objectSelect, PAGE_SIZE_FOR_ITER);

                while (queryItr != null && queryItr.hasNext())
                {

                    BWSO = queryItr.next();

                    String id = BWSO.getSelectData("id");
                    String uniqId = BWSO.getSelectData("attribute["+ATTR_SERVERUNIQID+"]");
                    String title = BWSO.getSelectData("attribute["+ATTR_TITLE+"]");
                    String dataId = BWSO.getSelectData("attribute[ENOXCADDataId]");
                    String dataTitle = BWSO.getSelectData("attribute[ENOXCADDataTitle]");
                    String dataCADOrigin = BWSO.getSelectData("attribute[ENOXCADDataCADOrigin]");
                    String priority = BWSO.getSelectData("attribute[ENOXCADJobPriority]");
                    String timestamp = BWSO.getSelectData("attribute["+ATTR_StartDate+"]");
                    String status = BWSO.getSelectData("attribute["+ATTR_ENOXCADJOBSTATUS+"]");
                    String type = BWSO.getSelectData("attribute[ENOXCADJobType]");
                    String batchInputParameters = BWSO.getSelectData("attribute[ENOXCADBatchInputParameters]");
                    String owner = BWSO.getSelectData("owner");
                    String errorMessage = BWSO.getSelectData("attribute["+ATTR_ERROR_MESSAGE+"]");
                    String modifiedDate = BWSO.getSelectData("modified");
                    String siteId = BWSO.getSelectData("attribute[ENOXCADDataSiteId]");

                    
                    ENOXCADJob metaData = new ENOXCADJob();
                    metaData.id=id;
                    metaData.JobID=uniqId;
                    metaData.JobTitle=title;
                    metaData.JobDataId=dataId;
                    metaData.JobDataTitle=dataTitle;
                    metaData.JobDataOrigin=dataCADOrigin;
                    metaData.JobPriority=priority;
                    metaData.JobDate=timestamp;
                    metaData.JobStatus=status;
                    metaData.JobType=type;
                    metaData.JobOwner=owner;
                    metaData.JobBatchInputParameters=batchInputParameters;
                    metaData.Error=errorMessage;
                    // The modified date is parsed into a java.util.Date so getJobs can compare
                    // jobs by modification time.
                    metaData.Modified=eMatrixDateFormat.getJavaDate(modifiedDate);
                    metaData.SiteId=siteId;
                    jobList.add(metaData);
                    
                    
                    mlogger.info("Adding job {} with id {} to output listJobDB",id,uniqId);


                }
            }
            catch (Exception exp)
            {
            	if (receiverContext != null) {
    				try {
    					receiverContext.abort();
    				} catch (Exception e1) {
    				
    				}
    			}
                
            	exp.printStackTrace();
            }
            finally{
            	 if(null != queryItr) {
                     queryItr.close();
            	 }
            	 
            	 // The frame is aborted again and shut down whether or not the query succeeded. An
            	 // error here is printed, and the gathered list is still returned.
            	 if (receiverContext != null) {
     				try {
     					receiverContext.abort();
     					receiverContext.shutdown();
     				} catch (Exception e) {
     					e.printStackTrace();
     				}
     			}
            }
            
            mlogger.info("listJobDB output size: {}",jobList.size());
            return jobList;

        }
    	
    	/**
    	 * Picks a quote character the value does not contain: abc becomes 'abc', o'hara becomes
    	 * "o'hara", and a value holding both ' and " is rejected with IllegalArgumentException.
    	 * The value is not otherwise changed.
    	 */
    	private static String quoteWhereValue(String value) {
    		if (value.indexOf('\'') < 0) {
    			return "'" + value + "'";
    		}
    		if (value.indexOf('"') < 0) {
    			return "\"" + value + "\"";
    		}
    		throw new IllegalArgumentException("Unsupported query value: " + value);
    	}

    	/**
    	 * Follows the same pattern as listJobDB but selects only the ids of jobs whose status
    	 * attribute is Completed, in a read-only frame. Errors are printed, and the ids gathered
    	 * up to that point are returned, possibly none.
    	 */
    	private static Set<String> listCompletedJobsDB(Context iContext) {
    		
    		mlogger.debug("Entering listCompletedJobsDB...");

        	
    		Context receiverContext = null;
            QueryIterator queryItr  = null;
            BusinessObjectWithSelect BWSO     = null;
            Set<String> completedJobIds=new HashSet<String>();
            try {
            	receiverContext = iContext.getFrameContext("listCompletedJob_"+UUID.randomUUID().toString());
            	receiverContext.start(false);
                StringList objectSelect  = new StringList();
                objectSelect.add("id");
                Query query = new Query();

                
                query.setBusinessObjectType(XCADJOB_TYPE);
                // Filters on the status attribute, not on the lifecycle state, so a failed job is
                // not picked up even though its state is also Completed.
                query.setWhereExpression("(attribute["+ATTR_ENOXCADJOBSTATUS+"] == 'Completed')");
                query.setVaultPattern(XCADJOB_VAULT);
            
                queryItr = query.getIterator(receiverContext, objectSelect, PAGE_SIZE_FOR_ITER);

                while (queryItr != null && queryItr.hasNext())
                {

                    BWSO = queryItr.next();

                    String id = BWSO.getSelectData("id");
                    completedJobIds.add(id);

                    mlogger.info("Adding job with id {} to completed ",id);


                }
            }
            catch (Exception exp)
            {
            	if (receiverContext != null) {
    				try {
    					receiverContext.abort();
    				} catch (Exception e1) {
    				
    				}
    			}
                
            	exp.printStackTrace();
            }
            finally{
            	 if(null != queryItr) {
                     queryItr.close();
            	 }
            	 
            	 if (receiverContext != null) {
     				try {
     					receiverContext.abort();
     					receiverContext.shutdown();
     				} catch (Exception e) {
     					e.printStackTrace();
     				}
     			}
            }
            
            mlogger.info("Completed list of Job size: {}",completedJobIds.size());
            return completedJobIds;

        }

    	/**
    	 * Deletes Completed jobs created more than 1 day ago and Failed jobs created more than 7
    	 * days ago, comparing originated against cutoffs computed now in GMT. Without withAdmin,
    	 * only jobs owned by the context user are considered. Jobs are removed one by one on
    	 * iContext as the query returns them. The result is {"success":true,"countOfJobs":n}, or
    	 * {"success":false} after a MatrixException, in which case no count is reported.
    	 */
    	public static JsonObject deleteOldJobs(Context iContext, boolean withAdmin) {

    		mlogger.debug("Entering deleteOldJobs with admin value {}",withAdmin);

    		boolean hasFailed = false;
    		int deletedJobsCounter = 0;
    		
   		 	int retentionTimeForFailedJobInDays = 7;
   		    int retentionTimeForCompletedJobInDays = 1;
    		
    		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd@HH:mm:ss:z");
    		
    		// Each cutoff is the current time minus the retention in days, formatted with the
    		// Start Date pattern. A Completed job created 25 hours ago is past its 1-day cutoff,
    		// while a Failed job of the same age is kept until 7 days have passed.
    		String retentionTimeCompletedJob = ZonedDateTime.now(ZoneId.of("GMT")).minusDays(retentionTimeForCompletedJobInDays).format(formatter);
    		String retentionTimeFailedJob = ZonedDateTime.now(ZoneId.of("GMT")).minusDays(retentionTimeForFailedJobInDays).format(formatter);
    		
    		QueryIterator queryIterator = null;
    		Query query = new Query();
    		
    		try {
    			
    			StringBuilder whereBuilder = new StringBuilder();
    			// The expression groups the two status-and-age pairs with OR. Status values are
    			// written unquoted here, unlike in listJobDB, and the cutoffs are in double
    			// quotes.
    			whereBuilder.append("((attribute[" + ATTR_ENOXCADJOBSTATUS + "]==");
    			whereBuilder.append(ATTRVAL_ENOXCADJOBSTATUS_COMPLETED);
    			whereBuilder.append(" AND originated" + " < \"" + retentionTimeCompletedJob + "\")");
    			whereBuilder.append("OR (attribute[" + ATTR_ENOXCADJOBSTATUS + "]==");
    			whereBuilder.append(ATTRVAL_ENOXCADJOBSTATUS_FAILED + " AND originated" + " < \"" + retentionTimeFailedJob + "\"))");
    			
    			if(!withAdmin) {
    				
    				// Appended after the closing parenthesis, so the owner condition applies to
    				// both status branches.
    				whereBuilder.append("AND owner == '"+iContext.getUser()+"'");
    				
    			}
    			
    			// The select list holds only an empty string: no data is read, and each row is
    			// only removed.
    			StringList objectSelects = new StringList("");
    		
    			query.setBusinessObjectType(XCADJOB_TYPE);
    			query.setBusinessObjectRevision(JOB_REV);
    			query.setVaultPattern(XCADJOB_VAULT);
    			query.setWhereExpression(whereBuilder.toString());
    			
    			mlogger.debug("Job to delete where clause : {}",whereBuilder.toString());
    			
    			queryIterator = query.getIterator(iContext, objectSelects, PAGE_SIZE_FOR_ITER);

    			while (queryIterator != null && queryIterator.hasNext()) {

    				BusinessObjectWithSelect bo = queryIterator.next();
					// Each object is removed while the iterator is still open. The counter counts
					// only removals that returned without error.
					bo.remove(iContext);
    				deletedJobsCounter++;
    				
    			}
    		} catch (MatrixException matrixExceptionVar) {
				
    			hasFailed = true;
    			matrixExceptionVar.printStackTrace();
			
    		} finally {
			
    			if (null != queryIterator) {
				
    				queryIterator.close();
			
    			}
		
    		}

    		JsonObjectBuilder builder = Json.createObjectBuilder();

    		if (!hasFailed) {

    			builder.add("success", true);
    			builder.add("countOfJobs", deletedJobsCounter);
    			
    			mlogger.debug("Nb of deleted jobs {}",deletedJobsCounter);
    		}
    		else {

    			builder.add("success", false);

    		}


    		return builder.build();

    	}
    	
    	/**
    	 * Looks up jobs for one data id, optionally of one type. With removeDup, it keeps one job
    	 * per JobType: the one with the latest Modified date. On equal dates the first one read
    	 * wins, because the test is strictly after. The order of the kept jobs follows the HashMap
    	 * and is unspecified.
    	 */
    	public static List<ENOXCADJob> getJobs(Context iContext, String dataId, String jobType, Boolean removeDup){

    		mlogger.debug("Entering getJobs with id {} , job type : {} and remove DUP {}",dataId, jobType, removeDup);

    		List<ENOXCADJob> output = new ArrayList<ENOXCADJob>();

    		Map<String,String> jobQueryParams = new HashMap<String,String>();

    		// A null dataId is treated as absent by listJobDB, so no data-id filter is applied and
    		// jobs of every data id come back.
    		jobQueryParams.put("DataId", dataId);

    		if(jobType!=null) {

    			jobQueryParams.put("Type", jobType);
    		}

    		List<ENOXCADJob> jobList = new ENOXCADJobs().listJobDB(iContext, jobQueryParams);
    		
    		mlogger.debug("list job DB size {} ",null != jobList? jobList.size():0);


    		Map<String,ENOXCADJob> jobMap = new HashMap<String,ENOXCADJob>();

    		if(removeDup) {
    			
	    		for (ENOXCADJob job : jobList) {
	
	    				if(jobMap.containsKey(job.JobType)) {
	
	    					ENOXCADJob mapJob = jobMap.get(job.JobType);
	
	    		    		if(job.Modified.after(mapJob.Modified)) {
	
	    		    			jobMap.replace(job.JobType, job);
	    		    			
	    		    		}
	    		    	}
	    		    	else {
	
	    		    		jobMap.put(job.JobType, job);
	
	    		    	}
	
	    		}
	
	    		output.addAll(jobMap.values());
    		}
        	else {
        		
        		output.addAll(jobList);
        	}

    		return output;

    	}
    	
    	/**
    	 * For each object, finds a representation through XCADAssemblyRepInstance, falling back to
    	 * VPMRepInstance when none is found, and builds a BusinessObjectProxy for its format "1"
    	 * file. One replication-status call covers all proxies, and each result becomes a site.
    	 * The site is CENTRAL when the location override equals the store; otherwise it is the
    	 * first site of that location, or CENTRAL when the location has none. Objects without a
    	 * representation id or file name are skipped and absent from the result.
    	 */
    	private static Map<String, String> retrieveSiteIds(Context context, List<String> iObjectIds) throws Exception {
    		 
    		mlogger.debug("Entering retrieveSiteIds with iObjectIds {} ",iObjectIds);

    	  Map<String, String> output = new HashMap<String, String>();
    	  
    	  if (iObjectIds != null && !iObjectIds.isEmpty()) {
    		 
    		System.out.println("Retrieve sites for objects: " + iObjectIds.toString());

    	    ArrayList<String> sitesSuccessfullyRetrieved = new ArrayList<String>();
    	    ArrayList<BusinessObjectProxy> bopIds = new ArrayList<BusinessObjectProxy>();

    	    try {

    	      StringList busSelects = new StringList();
    	      StringList objectIdList = new StringList();
    	      objectIdList.addAll(iObjectIds);
    	      String format = "1";

    	      String selectBusRepId_XCAD = "from[XCADAssemblyRepInstance].to.physicalid";
    	      String selectBusRepFileName_XCAD = "from[XCADAssemblyRepInstance].to.format[" + format + "].file.name";

    	      String selectBusRepId_VPM = "from[VPMRepInstance].to.physicalid";
    	      String selectBusRepFileName_VPM = "from[VPMRepInstance].to.format[" + format + "].file.name";

    	      busSelects.add(selectBusRepId_XCAD);
    	      busSelects.add(selectBusRepFileName_XCAD);
    	      busSelects.add(selectBusRepId_VPM);
    	      busSelects.add(selectBusRepFileName_VPM);

    	      BusinessObjectWithSelectList objectSelectList = BusinessObject.getSelectBusinessObjectData(context, objectIdList, busSelects, false);

    	      for (int a = 0; a < objectSelectList.size(); a++) {

    	        BusinessObjectWithSelect bws = objectSelectList.getElement(a);
    	        // The result key is this physical id, whatever form of id was passed in.
    	        String boId = bws.getPhysicalId(context);
    	        String repId = bws.getSelectData(selectBusRepId_XCAD);
    	        String fileName = bws.getSelectData(selectBusRepFileName_XCAD);

    	        // if repId is null or empty => search in VPMRepId
    	        if (repId == null || repId.isEmpty()) {

    	          repId = bws.getSelectData(selectBusRepId_VPM);
    	          fileName = bws.getSelectData(selectBusRepFileName_VPM);
    	        }


    	        if (boId != null && !boId.isEmpty() && repId != null && !repId.isEmpty() && fileName != null && !fileName.isEmpty()) {
    	          
    	        	System.out.println("File info retrieved for object: " + boId + " - Rep id: " + repId + " - File format: " + format + " - Filename: " + fileName);
    	          	mlogger.debug("File info retrieved for object: " + boId + " - Rep id: " + repId + " - File format: " + format + " - Filename: " + fileName);
    	        	
    	        	BusinessObjectProxy bop = new BusinessObjectProxy(repId, format, fileName);
    	          if (bop != null) {
    	            // The two lists are appended together, so index i in each refers to the same
    	            // object.
    	            sitesSuccessfullyRetrieved.add(boId);
    	            bopIds.add(bop);
    	            System.out.println("Bop created for object: " + boId);
    	          }
    	        } else {
    	          System.out.println("Warning: cannot retrieve file info for object: " + boId);
    	        }
    	      }

    	    } catch (Exception mxe) {
    	      System.out.println("Error: cannot retrieve file infos");
    	      throw new Exception(mxe);
    	    }

    	    try {
    	      List<BusinessObjectProxy.BopInOutPair> replicationStatus = BusinessObjectProxy.getReplicationStatusNotSplitted(context, bopIds);

    	      // Results are matched to objects by position, so a list whose size differs from the
    	      // object count is rejected with an exception instead of being paired.
    	      if (replicationStatus != null && replicationStatus.size() == sitesSuccessfullyRetrieved.size()) {

    	        for (int i = 0; i < replicationStatus.size(); i++) {

    	          BusinessObjectProxy.BopInOutPair pair = replicationStatus.get(i);
    	          String locationId = pair.getInBop().getLocationOverride();
    	          String siteId = null;
    	          String objectId = sitesSuccessfullyRetrieved.get(i);
    	          if (pair.getInBop().getStore().equals(locationId)) {
    	        	  siteId = CENTRAL;
    	          } else {
    	            List<String> sites = FcsMcsServices.getSiteOfLocation(context, locationId);
    	            if (sites != null && !sites.isEmpty()) {
    	              siteId = sites.get(0);
    	            } else {
    	            	siteId = CENTRAL;
    	            }
    	          }

    	          if (siteId != null) {
    	            output.put(objectId, siteId);
    	            System.out.println("Retrieved site: " + siteId + " for object: " + objectId);
    	          } else {
    	            System.out.println("Warning: cannot retrieve site for object: " + objectId);
    	          }
    	        }

    	      } else {
    	        System.out.println("Error: site ids size is not equals to objects ids size");
    	        throw new Exception();
    	      }
    	    } catch (Exception mxe) {
    	      System.out.println("Error: cannot retrieve site ids");
    	      // Any failure is wrapped in a new Exception. createSynchroJobs swallows it and
    	      // continues with an empty site map.
    	      throw new Exception(mxe);
    	    }

    	  }
    	  return output;
    	}

}
