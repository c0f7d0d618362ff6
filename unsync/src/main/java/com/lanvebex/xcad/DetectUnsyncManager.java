/*
 * Finds references of one CAD origin whose XCAD data is out of sync and creates Synchro jobs for
 * them, once or repeatedly on a fixed period. runDetect first turns the arguments into instance
 * fields, then runs each pass in a fixed order over the shared referencesPID set. Three queries
 * add candidate pids: references modified after mDate, references whose last connect history entry
 * is after mDate, and the from ends of instances modified after mDate. The pass then drops pids
 * that already have a Submitted or Failed Synchro job, keeps only pids with a pending update
 * operation, and creates one job per remaining pid, titled from referencesPIDToTitle. Each query
 * step opens and shuts down its own frame context derived from mainCtx, while job creation and
 * cleaning use mainCtx itself.
 */
package com.lanvebex.xcad;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.itf.IPrdXCADNavigationServices;
import com.lanvebex.platform.model.product.itf.IPrdXCADOpenServices;
import com.lanvebex.platform.model.product.itf.IPrdXCADOperation;
import com.lanvebex.platform.model.product.services.ProductBrowseProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.xcad.jobs.ENOXCADJobs;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.DateFormatUtil;
import matrix.util.StringList;

/**
 * Holds the parsed options and the working sets for one run, so one instance should serve one
 * runDetect call.
 */
public class DetectUnsyncManager {
    /**
     * Parent session: each step derives a frame context from it, and job creation and cleaning use
     * it directly.
     */
    Context mainCtx = null;
    /**
     * Set by the mere presence of the verbose key, so "verbose=false" also enables it; it lets
     * level-2 traces print.
     */
    boolean mVerboseMode = false;
    /**
     * Set by the presence of the clean key; when true, cleanJobs runs at the end of every pass.
     */
    boolean mCleanMode = false;
    /**
     * Seconds between pass starts; 0 or any negative value gives exactly one pass, because the
     * do-while tests loop > 0 only after the first pass.
     */
    int loop = 0;

    /**
     * Lower bound for the modified filters, in the yyyy/MM/dd@HH:mm:ss:z GMT shape that the
     * history step parses back; the epoch default makes a first pass without a date scan every
     * matching object.
     */
    String mDate = "1970/01/01@00:00:00:GMT";
    /**
     * Compared with XCADExtension.V_CADOrigin in the queries and passed to the XCAD navigation
     * service; the cad argument replaces it, even when empty.
     */
    String mCAD = "CATIAV5";
    Map<String, String> mMapArguments = null;

    /**
     * Working set that every step reads or rewrites; as a Set, a pid found by several queries is
     * analysed and submitted only once.
     */
    Set<String> referencesPID = new HashSet<String>();
    /**
     * Filled only by the query steps and never cleared, so a pid found twice keeps the title seen
     * last.
     */
    Map<String, String> referencesPIDToTitle = new HashMap<String, String>();

    /**
     * Page size handed to every query iterator.
     */
    protected static final short PAGE_SIZE_FOR_ITER = 6000;
    /**
     * Relationship name used to build the selectables that link each embedded component to its
     * composition ends.
     */
    protected final static String COMPOSITION_LINK_TYPE = "XCADComposition";
    protected final static String FROM = "from";
    protected final static String TO = "to";

    //Set allow to avoid maturity
    Set<String> maturityToAvoid = new HashSet<String>(); 

    /**
     * Only stores its inputs; the arguments are read and checked later, in runDetect.
     */
    public DetectUnsyncManager(Context iCtx, Map<String, String> iArguments){
        mMapArguments = iArguments;
        mainCtx= iCtx;
    }

    /**
     * Runs the detection with arguments key=value, or a bare key for an empty value, as the user named by user=.
     */
    public static void main(String[] args) throws Exception {
        // Splitting with limit 2 keeps any later '=' in the value, so "date=a=b" gives key "date"
        // and value "a=b"; a bare "verbose" gives value ""; for a repeated key the last one wins.
        Map<String, String> arguments = new HashMap<String, String>();
        for (String arg : args) {
            String[] keyValue = arg.split("=", 2);
            arguments.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        Context context = new Context(arguments.get("user"), null, null, Locale.getDefault(), "localhost");
        new DetectUnsyncManager(context, arguments).runDetect();
    }

    /**
     * Applies every option before the first pass, so an invalid loop or date value throws before
     * any query runs.
     */
    public void runDetect() throws Exception{
        //Org
        String orgArg = mMapArguments.get("org");
        // An empty org value is ignored, like a missing one.
        if (orgArg != null && !orgArg.isEmpty()) {
            traceln("-> Org given .. ");
            ENOXCADJobs.setOrg(orgArg);
        }

        //Project
        String projectArg = mMapArguments.get("project");
        if (projectArg != null && !projectArg.isEmpty()) {
            traceln("-> Project given .. ");
            ENOXCADJobs.setProject(projectArg); 
        }


        //Integer 
        String loopArg = mMapArguments.get("loop");
        // The value is read as whole seconds; for example "60" makes each pass start at least 60 s
        // after the previous one started.
        if (loopArg != null && !loopArg.isEmpty()) {
            traceln("-> Looping given .. ");
            try {
                // Any parse failure, for example "1m", is replaced by one message showing the
                // expected format.
                loop = Integer.valueOf(loopArg);
            } catch (Exception e) {
                throw new Exception("Must enter a valid format for the loop. For example: 60");
            }
            traceln("-> Given loop  is:" + loop);
        }

        //Date
        String dateArg = mMapArguments.get("date");
        // Without a date, mDate keeps its epoch default.
        if (dateArg == null || dateArg.isEmpty()) {
            traceln("-> No date given .. scanning all DB ... ");
        }
        if (dateArg != null && !dateArg.isEmpty()) {
            // parse accepts any zone text, so the endsWith check is what limits input to GMT;
            // "2019/01/01@00:00:00:CET" parses but is still rejected, and the catch rethrows the
            // same message.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd'@'HH:mm:ss:z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                format.parse(dateArg);
                if (!dateArg.endsWith("GMT")) throw new Exception("Must enter a valid format for the date. For example: 2019/01/01@00:00:00:GMT");
            } catch (Exception e) {
                throw new Exception("Must enter a valid format for the date. For example: 2019/01/01@00:00:00:GMT");
            }
            mDate = dateArg;
            traceln("-> Given modified date is:" + mDate);
        }

        //Verbose
        String verboseArg = mMapArguments.get("verbose");
        // Only presence is tested; the value is not read.
        if (verboseArg != null) {
            mVerboseMode = true;
            traceln("-> verbose mode is enabled !");
        }

        //Clean
        String cleanArg = mMapArguments.get("clean");
        if (cleanArg != null) {
            mCleanMode = true;
            traceln("-> Cleaning is enabled !");
        }

        //CAD
        String CADArg = mMapArguments.get("cad");
        // A present but empty cad value is kept, and the queries then match an empty CAD origin.
        if (CADArg != null) mCAD = CADArg;

        //maturity
        String maturityArg = mMapArguments.get("maturity");
        // Any maturity argument, whatever its value, leaves the set empty, so references in every
        // state are kept; without it, RELEASED and OBSOLETE references are skipped.
        if (maturityArg == null) {
            maturityToAvoid.add("RELEASED");
            maturityToAvoid.add("OBSOLETE");
        }

        traceln("-> Run Unsync detection on CAD : " + mCAD);
        // Same shape as the accepted date argument, so later values of mDate stay parseable by the
        // history step.
        SimpleDateFormat  format = new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss:z",Locale.US); 
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date previousLoopStartDate = null;

        do {
            Date startLoopDate = new Date();
            // From the second pass on, the window starts when the previous pass started, so
            // changes made while that pass ran are found again; for a pass that started at
            // 10:00:00 GMT, the next one queries modified > '...@10:00:00:GMT'.
            if(previousLoopStartDate !=null) mDate =  format.format(previousLoopStartDate);

            traceln("-> Run Unsync detection for date > " + mDate);

            traceln("-> Start  !");
            String lFormat = format.format(new Date());
            traceln( "Current time is " + lFormat);
            traceln("-> 1) Query to get modified references : ");
            // The three queries only add to the set, so they can run in any order among
            // themselves, but all of them must run before removeExisting and analyseSyncStatus
            // narrow it.
            getReferences();
            traceln("-> Nb data to be analysed :" + referencesPID.size());
            traceln("-> ");
            lFormat = format.format(new Date());
            traceln( "Current time is " + lFormat);
            traceln("-> 2) Query to get connected references : ");
            getReferencesFromHistory();
            traceln("-> Nb data to be analysed :" + referencesPID.size());

            lFormat = format.format(new Date());
            traceln( "Current time is " + lFormat);
            traceln("-> 3) Query to get modified references from instances : ");
            getReferencesFromInstances();
            traceln("-> Nb data to be analysed :" + referencesPID.size());

            lFormat = format.format(new Date());
            traceln( "Current time is " + lFormat);
            traceln("-> 4) Query to remove already registered references : ");
            // Runs before the analysis, so pids that already have a pending or failed job skip the
            // costly sync computation.
            removeExisting();
            traceln("-> Nb data to be analysed :" + referencesPID.size());

            lFormat = format.format(new Date());
            traceln( "Current time is " + lFormat);
            traceln("-> Analysing data  !");
            // Replaces the set with the out-of-sync pids that the job step then reads.
            analyseSyncStatus();
            traceln("-> Nb data to be analysed :" + referencesPID.size());

            lFormat = format.format(new Date());
            traceln( "Current time is " + lFormat);
            traceln("-> Generating Jobs and report  !");
            createJobsOnIdentifiedData();

            lFormat = format.format(new Date());
            traceln( "Current time is " + lFormat);
            traceln("-> Nb data to be synced " + referencesPID.size());

            // referencesPID is not emptied here, so pids submitted in this pass are still in the
            // set when the next pass starts; there removeExisting drops those whose jobs are still
            // Submitted or Failed.
            previousLoopStartDate = startLoopDate;

            traceln("-> end  !");

            // Whole seconds taken by the pass; with loop=60 and a 45 s pass the thread sleeps 15
            // s, and a pass longer than loop starts the next one at once.
            long diff = diffDate(startLoopDate, new Date());
            //waiting loop
            if(diff < loop ) {
                traceln("Waiting "+ (loop-diff) + " s");
                Thread.sleep((loop-diff) * 1000);
            }
			
			// Runs after the wait, so it happens also on the single pass when loop is 0.
			if(mCleanMode == true) cleanJobs();
			
        }while (loop > 0);
    }

    public void traceln(String iMsg) {
        traceln(1, iMsg);
    }

    public void trace(String iMsg) {
        trace(1, iMsg);
    }

    /**
     * Level 1 and lower always print; higher levels print only in verbose mode.
     */
    public void traceln(int pLevel, String iMsg) {
        if (mVerboseMode || pLevel <= 1) System.out.println(iMsg);
    }

    public void trace(int pLevel, String iMsg) {
        if (mVerboseMode || pLevel <= 1) System.out.print(iMsg);
    }

    /**
     * Adds every VPMReference of the chosen CAD origin modified after mDate whose state is not in
     * maturityToAvoid, and records its name as title.
     */
    private void getReferences() throws Exception{
        traceln("->  -> Running VPM Reference request  !");
        Context ctx = null;
        QueryIterator qItr = null;

        BusinessObjectWithSelect bdsInfo = null;
        try {
            // The process id in the name keeps frame context names distinct between processes
            // running this tool at the same time.
            ctx = mainCtx.getFrameContext("DetectUnsyncManager_Context_Ref_" + getCurrentProcessID());
            ctx.start(false);

            StringList selects = new StringList();
            selects.addElement("physicalid");
            selects.addElement("attribute[PLMEntity.V_Name]");
            selects.addElement("current");

            Query aQuery  = new Query();
            aQuery.setBusinessObjectType("VPMReference");
            String whereExpr = "(attribute[XCADExtension.V_CADOrigin] == '" + mCAD + "')";
            if (mDate != null)   whereExpr = whereExpr + " and (modified > '" +  mDate + "')";
            aQuery.setWhereExpression(whereExpr);
            aQuery.setVaultPattern("vplm");

            qItr = aQuery.getIterator(ctx, selects, PAGE_SIZE_FOR_ITER);
            while (qItr.hasNext()) {
                bdsInfo = qItr.next();
                String id = bdsInfo.getSelectData("physicalid");
                String title = bdsInfo.getSelectData("attribute[PLMEntity.V_Name]");
                String maturity = bdsInfo.getSelectData("current");
                
                // A null or unknown state is not in the set, so such a reference is kept.
                if(maturityToAvoid.contains(maturity) == false) {
                    referencesPID.add(id);
                    referencesPIDToTitle.put(id,title);
                    traceln(2,"reference added for analysis : pid :" + id);
                }else {

                    traceln(2,"reference NOT added for analysis : pid :" + id + " maturity = " + maturity);
                }
            }
             traceln("->  -> VPM Reference request done !");
        }catch (Exception ex) {
            // The error path aborts and rethrows with the cause appended; the finally block then
            // aborts again and shuts the frame context down.
            if (ctx != null) {
                try {
                    ctx.abort();
                } catch (Exception e1) {
                    e1.getMessage();
                }
            }
            ex.printStackTrace();
            throw new Exception(": Execution failed." + ex);
        } finally {
            // Closing the iterator before ending the context releases the server-side query on
            // both the success and the error path.
            if (null != qItr) {
                qItr.close();
            }
            if (ctx != null) {
                try {
                    // The step only reads, so its transaction is ended by abort rather than
                    // commit.
                    ctx.abort();
                    ctx.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  
    }

    /**
     * Adds the from end of each VPMInstance modified after mDate whose from end has the chosen CAD
     * origin, so a parent is reanalysed when only its instances changed.
     */
    private void getReferencesFromInstances() throws Exception{
        Context ctx = null;
        RelationshipQueryIterator qItr = null;

        RelationshipWithSelect relwsel = null;
        try {
            ctx = mainCtx.getFrameContext("DetectUnsyncManager_Context_Inst_" + getCurrentProcessID());
            ctx.start(false);
            traceln("->  -> Running VPM Instances request  !");
            RelationshipQuery aQuery  = new RelationshipQuery();
            aQuery.setRelationshipType("VPMInstance");
            String whereExpr = "(from.attribute[XCADExtension.V_CADOrigin] == '" + mCAD + "')";
            // The date filter applies to the instance's own modified date, not to that of its from
            // end.
            if (mDate != null)   whereExpr = whereExpr + " and (modified > '" +  mDate + "')";
            aQuery.setWhereExpression(whereExpr);
            aQuery.setVaultPattern("vplm");

            StringList selects = new StringList();
            selects.addElement("from.physicalid");
            selects.addElement("from.attribute[PLMEntity.V_Name]");
            selects.addElement("from.current");

            qItr = aQuery.getIterator(ctx, selects, PAGE_SIZE_FOR_ITER);
            while (qItr.hasNext()) {
                relwsel = qItr.next();
                String fromId = relwsel.getSelectData("from.physicalid");
                String title = relwsel.getSelectData("from.attribute[PLMEntity.V_Name]");
                String maturity = relwsel.getSelectData("from.current");
                
                // The state tested is that of the from end, the same object that enters the set.
                if(maturityToAvoid.contains(maturity) == false) {
                    referencesPID.add(fromId);
                    referencesPIDToTitle.put(fromId,title);
                    traceln(2,"Ref added : ref Id :" + fromId);
                }else {

                    traceln(2,"Ref avoid linked to maturity : ref Id :" + fromId);
                }
            }
            if (null != qItr) qItr.close();
            traceln("->  -> Instances Query end !");
        }catch (Exception ex) {
            if (null != qItr) {
                qItr.close();
            }
            if (ctx != null) {
                try {
                    ctx.abort();
                } catch (Exception e1) {
                    e1.getMessage();
                }
            }
            ex.printStackTrace();
            throw new Exception("RepairManager: Execution failed." + ex);
        } finally {
            if (null != qItr) {
                qItr.close();
            }
            if (ctx != null) {
                try {
                    ctx.abort();
                    ctx.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  
    }
    
        /**
         * Matches every reference of the CAD origin with no date filter in the query; the date
         * test is done here on the text of the connect history entry selected with index -1.
         */
        private void getReferencesFromHistory() throws Exception{
        traceln("->  -> Running VPM Reference request  !");
        Context ctx = null;
        QueryIterator qItr = null;

        BusinessObjectWithSelect bdsInfo = null;
        try {
            ctx = mainCtx.getFrameContext("DetectUnsyncManager_Context_RefHistory_" + getCurrentProcessID());
            ctx.start(false);

            StringList selects = new StringList();
            selects.addElement("physicalid");
            selects.addElement("attribute[PLMEntity.V_Name]");
            selects.addElement("current");
            selects.addElement("history.connect[-1]" );

            Query aQuery  = new Query();
            aQuery.setBusinessObjectType("VPMReference");
            String whereExpr = "(attribute[XCADExtension.V_CADOrigin] == '" + mCAD + "')";
            aQuery.setWhereExpression(whereExpr);
            aQuery.setVaultPattern("vplm");

            qItr = aQuery.getIterator(ctx, selects, PAGE_SIZE_FOR_ITER);
            // Two formats are needed: the context-derived one reads the server history timestamp,
            // and paramFormat reads mDate in the argument shape.
            SimpleDateFormat format = DateFormatUtil.initDateFormat(ctx);
            
             SimpleDateFormat  paramFormat = new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss:z",Locale.US); 
            paramFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date paramDate  = paramFormat.parse(mDate);
            
            while (qItr.hasNext()) {
                bdsInfo = qItr.next();
                String id = bdsInfo.getSelectData("physicalid");
                String title = bdsInfo.getSelectData("attribute[PLMEntity.V_Name]");
                String history = bdsInfo.getSelectData("history.connect[-1]");
                String maturity = bdsInfo.getSelectData("current");
                
                // References with no connect history are skipped, as are avoided states.
                if(maturityToAvoid.contains(maturity) == false && history!= null && !history.isEmpty()){
                    // The date text runs from 6 characters after "time: " up to the start of
                    // "state: "; if either marker is missing the bounds or the parse fail, and the
                    // exception ends the whole step through the catch block.
                    int offSetTime = history.indexOf("time: ", 0) + 6; // "time: " is 6 characteres
                    int offSetState = history.indexOf("state: ", 0);
                    String  dateConnect = history.substring(offSetTime, offSetState);

                    Date dateSyncJ = format.parse(dateConnect);
                    // A connect at exactly mDate is not after it, so it does not add the
                    // reference.
                    if(dateSyncJ.after(paramDate) ){
                        referencesPID.add(id);
                        referencesPIDToTitle.put(id,title);
                        traceln(2,"reference From History added for analysis : pid :" + id);
                    }
                }
                
                
            }
             traceln("->  -> VPM Reference request done !");
        }catch (Exception ex) {
            if (ctx != null) {
                try {
                    ctx.abort();
                } catch (Exception e1) {
                    e1.getMessage();
                }
            }
            ex.printStackTrace();
            throw new Exception(": Execution failed." + ex);
        } finally {
            if (null != qItr) {
                qItr.close();
            }
            if (ctx != null) {
                try {
                    ctx.abort();
                    ctx.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  
    }
    /**
     * Drops from the set the data id of every Synchro job whose status is Submitted or Failed, so
     * the same pid does not get a second job.
     */
    private void removeExisting() throws Exception{
        traceln("->  -> Running XCAD Jobs request  !");
        Context ctx = null;
        QueryIterator qItr = null;

        BusinessObjectWithSelect bdsInfo = null;
        try {
            ctx = mainCtx.getFrameContext("DetectUnsyncManager_Context_Jobs_" + getCurrentProcessID());
            ctx.start(false);
            int count = 0;
            StringList selects = new StringList();
            selects.addElement("attribute[ENOXCADDataId]");
            selects.addElement("attribute[ENOXCADJobStatus]");

            Query aQuery  = new Query();
            aQuery.setBusinessObjectType("ENOXCADJob");

            String whereExpr = "(attribute[ENOXCADJobType] == 'Synchro')" 
                    + " and ( (attribute[ENOXCADJobStatus] == 'Submitted') or (attribute[ENOXCADJobStatus] == 'Failed'))";
            aQuery.setWhereExpression(whereExpr);
            // Jobs are searched in a different vault than the references.
            aQuery.setVaultPattern("eService Production");

            qItr = aQuery.getIterator(ctx, selects, PAGE_SIZE_FOR_ITER);
            while (qItr.hasNext()) {
                bdsInfo = qItr.next();
                String id = bdsInfo.getSelectData("attribute[ENOXCADDataId]");

                // Removing an id that is not in the set changes nothing.
                referencesPID.remove(id);
                traceln(2,"reference removed for analysis : pid :" + id);
                // Counts every matching job, including those whose data id was not a candidate, so
                // the traced number is the pending job total.
                count++;
            }
            traceln("->  -> Running XCAD Jobs request done !");
            traceln("->  -> " + count + " XCAD Jobs remaining !");
        }catch (Exception ex) {
            if (ctx != null) {
                try {
                    ctx.abort();
                } catch (Exception e1) {
                    e1.getMessage();
                }
            }
            ex.printStackTrace();
            throw new Exception(": Execution failed." + ex);
        } finally {
            if (null != qItr) {
                qItr.close();
            }
            if (ctx != null) {
                try {
                    ctx.abort();
                    ctx.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  
    }

    /**
     * Keeps in referencesPID only the references whose XCAD data is out of sync.
     * @throws Exception
     */
    private void analyseSyncStatus() throws Exception {
        // With nothing to analyse the set stays empty and no services are called.
        if ( referencesPID.size()==0 ) {
            return;
        }
        traceln("->  -> Find Out Of Sync XCAD references ...");
        Context ctx = null;
        try {
            ctx = mainCtx.getFrameContext("DetectUnsyncManager_Context_Sync_" + getCurrentProcessID());
            ctx.start(false);
            // Analysis flow: pids to navigation objects, inputs to owners, embedded components to
            // their composition ends, then per-owner update operations; an owner with any real
            // operation marks its pid, or a recorded EC pid, out of sync.
            IOxidService oxidServ = IdentificationServicesProvider.getOxidService();

            INavBusProvider navBusProv = NavigationServicesProvider.getNavBusProvider();

            IPrdXCADNavigationServices xcadNavServ = ProductBrowseProvider.getPrdXCADNavigationServices();

            IPrdXCADOpenServices xcadOpenServ = ProductBrowseProvider.getPrdXCADOpenServices();

            // pidToNavXCADRootObject maps each input pid to its navigation object and is later
            // used to turn composition end pids back into objects.
            List<Oxid> oxidsI = oxidServ.getOxidsFromPids(ctx, new ArrayList(referencesPID));

            Set<INavBusObject> navXCADRootObjectsSet = new HashSet();
            Map<String, INavBusObject> pidToNavXCADRootObject = new HashMap();
            for (Oxid inOx : oxidsI) {
                INavBusObject navBusObject = navBusProv.createNavBusObject(ctx, inOx);

                navXCADRootObjectsSet.add(navBusObject);
                pidToNavXCADRootObject.put(inOx.getPhysicalid(), navBusObject);
            }

            traceln("->  ->  -> Input XCAD references size (including ECs): " + navXCADRootObjectsSet.size());

            traceln("->  ->  -> Get mapping owner for input XCAD references ... ");

            // Keys of the returned map are input objects and values are their owners, which the
            // loop below relies on; the log notes that embedded components get no entry.
            Map<INavBusObject, INavBusObject> navOwnersToNavXCADRootObjMap = xcadNavServ.getRepresentationsWithXCADFileAllInputs(ctx, new ArrayList(navXCADRootObjectsSet), mCAD);



            // The inverse grouping, owner to inputs, is the form the operation service takes.
            Map<INavBusObject, List<INavBusObject>> navOwnersToNavXCADRootObjectsMap = new HashMap();
            Map<String, INavBusObject> pidToNavOwnerObject = new HashMap();

            traceln("->  ->  ->  -> Map mapping owner size (nothing returned for ECs): " + navOwnersToNavXCADRootObjMap.size());

            for (INavBusObject navXCADObj : navOwnersToNavXCADRootObjMap.keySet()) {
                INavBusObject navOwnerObj = navOwnersToNavXCADRootObjMap.get(navXCADObj);
                // An owner reached from several inputs gets all of them in one list.
                List<INavBusObject> navOwnerXCADObjs = navOwnersToNavXCADRootObjectsMap.computeIfAbsent(navOwnerObj, k -> new ArrayList());
                navOwnerXCADObjs.add(navXCADObj);
                // Maps the input's pid to the input object itself, not to its owner; the owner is
                // found again through the first map.
                pidToNavOwnerObject.put(((IOxIdentifiable)navXCADObj).getOxid().getPhysicalid(), navXCADObj);
            }



            traceln("->  ->  ->  -> Look for ECs ...");
            Set<String> ecPid = new HashSet();
            List<String> keyNames = new ArrayList<String>();
            keyNames.add("physicalid");
            keyNames.add("interface[XCADEmbeddedCmp]");

            // One batch read of the pid and the embedded-component interface flag for every
            // candidate.
            List<BusinessObjectWithSelect> bosWithSels = BusinessObject.getSelectBusinessObjectData(ctx, referencesPID.toArray(new String[referencesPID.size()]), StringList.create(keyNames));

            for (BusinessObjectWithSelect objSel : bosWithSels) {
                StringList pidList = objSel.getSelectDataList(keyNames.get(0));
                StringList boolList = objSel.getSelectDataList(keyNames.get(1));
                // The two lists are index-aligned, so entry i of the flags belongs to entry i of
                // the pids; a pid is an EC only when its flag text is exactly "TRUE".
                if ((null != pidList) && (null != boolList)) {
                    for (int i = 0; i < pidList.size(); i++) {
                        String p = pidList.get(i);
                        String embedded = boolList.get(i);
                        if (embedded.equals("TRUE")) {
                            ecPid.add(p);
                        }
                    }
                }
            }

            traceln("->  ->  ->  ->  -> Number of modified EC found : " + ecPid.size());
            traceln("->  ->  ->  -> Look for ECs done.");


            // Maps each composition end pid to the EC pid reported in its place when that end
            // turns out to be an out-of-sync owner.
            Map<String, String> mapRootObj2EC = new HashMap<String, String>();
            if(!ecPid.isEmpty()){

                traceln("->  ->  ->  -> Get Root Context Ref from ECs ... ");

                String[] fromOrTo = new String[] { "to", "from" };
                List<String> selectables = new ArrayList<String>();

                // The three selectables read, for each composition link ending at the EC, the link
                // id, the link's from end pid and the link's to end pid.
                selectables.add(new StringBuilder().append(fromOrTo[0]).append("[").append(COMPOSITION_LINK_TYPE).append("].physicalid").toString());
                selectables.add(new StringBuilder().append(fromOrTo[0]).append("[").append(COMPOSITION_LINK_TYPE).append("].").append(fromOrTo[1]).append(".physicalid").toString());
                selectables.add(new StringBuilder().append(fromOrTo[0]).append("[").append(COMPOSITION_LINK_TYPE).append("].").append(fromOrTo[0]).append(".physicalid").toString());



                List<BusinessObjectWithSelect> eCompo = BusinessObject.getSelectBusinessObjectData(ctx, ecPid.toArray(new String[ecPid.size()]), StringList.create(selectables));

                Map<String, List<INavBusObject>> mapECToRootObjects = new HashMap();
                for (BusinessObjectWithSelect ecBus :eCompo) {

                    // The three lists are index-aligned per link: ecEPid takes the from end of
                    // link i and compoPid its to end.
                    StringList embeddedList = ecBus.getSelectDataList(selectables.get(0));
                    StringList ecPidlist = ecBus.getSelectDataList(selectables.get(1));
                    StringList rootObjPidList = ecBus.getSelectDataList(selectables.get(2));

                    if ((null != embeddedList) && (null != ecPidlist)) {
                        for (int i = 0; i < embeddedList.size(); i++) {

                            String ecEPid = ecPidlist.get(i);
                            String compoPid = rootObjPidList.get(i);

                            // When the EC was itself an input with a mapping owner, its root is
                            // appended to that EC's existing owner list. Otherwise roots are
                            // grouped by EC pid for a second owner lookup.
                            if(referencesPID.contains(ecEPid) && pidToNavOwnerObject.containsKey(ecEPid)){
                                // Two lookups reach the owner list: ecEPid gives the input object,
                                // the first map gives its owner, and the grouping map gives that
                                // owner's list.
                                List<INavBusObject> navOwnerXCADObjs = navOwnersToNavXCADRootObjectsMap.get(navOwnersToNavXCADRootObjMap.get(pidToNavOwnerObject.get(ecEPid)));

                                // pidToNavXCADRootObject only holds input pids, so compoPid is
                                // resolved only when it was itself a candidate.
                                navOwnerXCADObjs.add(pidToNavXCADRootObject.get(compoPid));

                                traceln(2,"->  ->  ->  ->  -> Root Context Ref already in input modified list!");
                            }else{

                                // Several links sharing the same ecEPid collect their ends in one
                                // list.
                                List<INavBusObject> rootObjList = mapECToRootObjects.get(ecEPid);
                                if(rootObjList == null){

                                    rootObjList = new ArrayList();
                                    mapECToRootObjects.put(ecEPid, rootObjList);

                                }else{
                                    traceln(2,"->  ->  ->  ->  -> Root Context Ref with no mapping owner already found!");
                                }

                                rootObjList.add(pidToNavXCADRootObject.get(compoPid));						
                            }
                            
                            // Recorded on both branches, so every collected end pid can be
                            // reported through its EC pid.
                            mapRootObj2EC.put(compoPid, ecEPid);
                        }
                    }
                }


                traceln("->  ->  ->  ->  -> Number of Root Context Ref of ECs whose mapping owner is not retrieved yet: " + mapECToRootObjects.keySet().size());

                traceln("->  ->  ->  -> Get Root Context Ref from ECs done. ");


                if(!mapECToRootObjects.isEmpty()){
                    traceln("->  ->  ->  -> Get mapping owner for Root Context Ref of ECs ... ");

                    // Second owner lookup, this time for the pids grouped in mapECToRootObjects.
                    List<Oxid> oxidsIEC = oxidServ.getOxidsFromPids(ctx, new ArrayList(mapECToRootObjects.keySet()));

                    Set<INavBusObject> navXCADRootObjectsSetEC = new HashSet();
                    for (Oxid inOx : oxidsIEC) {
                        INavBusObject navBusObject = navBusProv.createNavBusObject(ctx, inOx);

                        navXCADRootObjectsSetEC.add(navBusObject);
                    }

                    Map<INavBusObject, INavBusObject> navOwnersToNavXCADRootObjMapEC = xcadNavServ.getRepresentationsWithXCADFileAllInputs(ctx, new ArrayList(navXCADRootObjectsSetEC), mCAD);



                    for (INavBusObject navXCADObj : navOwnersToNavXCADRootObjMapEC.keySet()) {
                        INavBusObject navOwnerObj = navOwnersToNavXCADRootObjMapEC.get(navXCADObj);

                        // Adds the roots collected for the EC pid to any list already stored for
                        // this owner.
                        navOwnersToNavXCADRootObjectsMap.computeIfAbsent(navOwnerObj, k -> new ArrayList()).addAll(mapECToRootObjects.get(((IOxIdentifiable)navXCADObj).getOxid().getPhysicalid()));

                    }

                    traceln("->  ->  ->  -> Get mapping owner for Root Context Ref of ECs done.");
                }
            }




            traceln("->  ->  ->  -> Map mapping owner size (taking into account ECs): " + navOwnersToNavXCADRootObjectsMap.size());

            traceln("->  ->  -> Get mapping owner for input XCAD references done. ");


            traceln("->  ->  -> Get sync info ... ");

            // Returns, for each owner, the operations the service computes to bring its XCAD data
            // up to date.
            Map<INavBusObject, List<IPrdXCADOperation>> navOwnersToXCADOps = xcadOpenServ.getOperationsToUpdateXCADObjects(ctx, navOwnersToNavXCADRootObjectsMap, true, false);

            traceln("->  ->  ->  -> Map operations size: " + navOwnersToXCADOps.size());

            Iterator<Entry<INavBusObject, List<IPrdXCADOperation>>> entryNavOwnerIt = navOwnersToXCADOps.entrySet().iterator();
            Set<String> outOfSyncPid = new HashSet();
            while (entryNavOwnerIt.hasNext()) {
                Entry<INavBusObject, List<IPrdXCADOperation>> nextRep = entryNavOwnerIt.next();

                INavBusObject navOwner = nextRep.getKey();
                String navOwnerPid = ((IOxIdentifiable)navOwner).getOxid().getPhysicalid();
                List<IPrdXCADOperation> ops = nextRep.getValue();

                for (IPrdXCADOperation op : ops) {
                    // Any operation other than NOOPERATION marks the owner out of sync; as
                    // outOfSyncPid is a Set, several operations still give one pid.
                    if (op.getOperationKind().compareTo(IPrdXCADOperation.Kind.NOOPERATION) != 0) {

                        // When the owner pid is a recorded composition end, the EC pid stored for
                        // it is reported instead of the owner pid.
                        if(!ecPid.isEmpty() && mapRootObj2EC.containsKey(navOwnerPid)){
                            traceln(2,"->  ->  ->  ->  -> EC out of sync found: " + navOwnerPid + ". Get its root context reference.");
                            outOfSyncPid.add(mapRootObj2EC.get(navOwnerPid));
                        } else {
                            outOfSyncPid.add(navOwnerPid);
                        }
                    }

                }
            }

            traceln("->  ->  ->  -> Out of  sync size: " + outOfSyncPid.size());

            if (mVerboseMode) {
                for (String pid : outOfSyncPid) {
                    traceln(2,"Out of sinc reference: pid : " + pid );
                }
            }

            // Replaces rather than intersects: every out-of-sync pid enters the set, even one that
            // no query step added.
            referencesPID.clear();
            referencesPID.addAll(outOfSyncPid);

            traceln("->  ->  -> Get sync info done. ");
            traceln("->  -> Find Out Of Sync XCAD references done.");
        } catch (Exception ex) {
            if (ctx != null) {
                try {
                    ctx.abort();
                } catch (Exception e1) {
                    e1.getMessage();
                }
            }
            ex.printStackTrace();
            throw new Exception(": Execution failed." + ex);
        } finally {
            if (ctx != null) {
                try {
                    ctx.abort();
                    ctx.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void createJobsOnIdentifiedData() throws Exception {
        // Two parallel lists in the set's iteration order; a pid with no recorded title gets null
        // in the title list.
        List<String> jobDataIdList = new ArrayList();
        List<String> jobDataIdTitleList = new ArrayList();
        for(String pid: referencesPID) {
            jobDataIdList.add(pid);
            jobDataIdTitleList.add(referencesPIDToTitle.get(pid));
        }
        // Uses the main context. The lists are index-aligned: pid, title and priority "1".
        ENOXCADJobs.createSynchroJobs(mainCtx, jobDataIdList, jobDataIdTitleList, java.util.Collections.nCopies(jobDataIdList.size(), "1"));
        traceln("->  Jobs created.");

    }
    
    private void cleanJobs() throws Exception {
        // Delegates to the job library with the main context and no options.
        ENOXCADJobs.cleanJobs(mainCtx);
        traceln("->  Jobs cleaned.");
    }
    /**
     * Takes the part of the runtime name before the first '@', which the standard JVM fills with
     * the process id.
     */
    private String getCurrentProcessID() {
        return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }
    
    /**
     * Integer division truncates, so a 59 999 ms difference gives 59 seconds.
     */
    public static long diffDate(Date iStart, Date iEnd){
        long diff = (iEnd.getTime() - iStart.getTime())/1000;
        return diff;
    }

}
