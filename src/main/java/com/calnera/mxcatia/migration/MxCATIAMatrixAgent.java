package com.calnera.mxcatia.migration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.Relationship;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * This is a facility class to provide all the database interaction related APIs
 * during the migration of MxCATIA V5 associated UUIDs.
 */
public class MxCATIAMatrixAgent
{
    /**
     * Reference variable of the Migration settings & configuration object.
     */
    private MxCATIAContext migrationContext = null;

    /**
     * Path of the working directory where the files will be checked out.
     */
    private String workingDirectory = null;

    /**
     * Direction in which the CAD Drawing relationship is formed.
     */
    private String drawingDirection = null;

    /**
     * Hashtable to store the Types and their associated format names.
     */
    private Hashtable typeFormatTable = null;

    /**
     * Comma separated list of the Types to be migrated.
     */
    private String typePatternForMigration = null;

    /**
     * String to store the actual name for the relationship 'VersionOf'.
     */
    private String relVersionOfActualName = null;

    /**
     * String to store the actual name for the relationship 'ActiveVersion'.
     */
    private String relActiveVersionActualName = null;

    /**
     * String to store the actual name for the relationship 'CADSubComponent'.
     */
    private String relCADSubComponentActualName = null;

    /**
     * String to store the actual name for the relationship 'AssociatedDrawing'.
     */
    private String relAssociatedDrawingActualName = null;

    /**
     * String to store the actual name for the attribute 'IEF-UUID'.
     */
    private String attrUUIDActualName = null;

    /**
     * The Constructor method of this object, which will make a reference to the
     * Migration configuration object and initialize the basic and necessary
     * attributes of this class.
     * 
     * @param inMigrationContext
     *            The reference variable of the migration configuration object.
     */
    public MxCATIAMatrixAgent(MxCATIAContext inMigrationContext)
    {
        // The schema names used in the selects below stay null until createContext has run, so
        // that call must come before any query or update on this agent.
        migrationContext = inMigrationContext;

        workingDirectory = migrationContext.getWorkingDirectory();

        // This may be null; only a case-insensitive "to" changes how drawing relationships are
        // selected.
        drawingDirection = migrationContext
                .getProperty(MxCATIAContext.PROPERTY_DRAWING_DIRECTION);

        typeFormatTable = new Hashtable(10);

        // The property must be set and must hold comma-separated "Type|Format" pairs, each with
        // both parts, or the tokenizer calls below throw.
        String typesFormatBulkValues = migrationContext
                .getProperty(MxCATIAContext.PROPERTY_MX_TYPES);

        StringTokenizer bulkTokenizer = new StringTokenizer(
                typesFormatBulkValues, ",");

        // For "A|fa,B|fb" the table maps A to fa and B to fb, and the type pattern becomes "A,B".
        // With no pairs the pattern stays null.
        int index = 0;
        while (bulkTokenizer.hasMoreTokens())
        {
            String pairToken = bulkTokenizer.nextToken();
            StringTokenizer pairTokenizer = new StringTokenizer(pairToken, "|");
            String typeToken = pairTokenizer.nextToken();
            String formatToken = pairTokenizer.nextToken();

            // A type listed twice keeps its last format, but it still appears twice in the
            // pattern.
            typeFormatTable.put(typeToken, formatToken);

            if (index == 0)
            {
                typePatternForMigration = typeToken;
            }
            else
            {
                typePatternForMigration += "," + typeToken;
            }

            index++;
        }
    }

    /**
     * This method will retrieve the information regarding the objects which
     * will be affected by the migration.
     * 
     * @param inContext
     *            The Matrix context object.
     * @return A hastable which will contain the details associated with the
     *         objects to be migrated.
     * @throws Throwable
     *             If the objects could not be retrieved.
     */
    public Hashtable getObjectIDObjectDetailsTable(Context inContext)
            throws Throwable
    {
        Hashtable objectIDObjectDetailsTable = new Hashtable(5000);

        try
        {
            // This is a read-only transaction; nothing is written while the candidates are
            // collected.
            inContext.start(false);

            Query objectSearchQuery = new Query();

            objectSearchQuery.create(inContext);

            objectSearchQuery.setBusinessObjectType(typePatternForMigration);
            objectSearchQuery.setBusinessObjectName("*");
            objectSearchQuery.setBusinessObjectRevision("*");
            // Only the first revision of each revision sequence matches, so each design is found
            // once and its other revisions are reached through "revisions.id".
            objectSearchQuery.setWhereExpression("id==revisions.first.id");

            StringList selectStmts = new StringList();

            selectStmts.addElement("id");
            selectStmts.addElement("type");

            // IDs are grouped by type because each type has its own format, and the detail select
            // needs that format name.
            Hashtable objectIDsTable = new Hashtable(10);

            BusinessObjectWithSelectList searchResultList = objectSearchQuery
                    .selectTmp(inContext, selectStmts);

            for (int index = 0; index < searchResultList.size(); index++)
            {
                BusinessObjectWithSelect objectData = searchResultList
                        .getElement(index);

                String searchedObjectId = objectData.getSelectData("id");
                // The type is trimmed so it matches the keys taken from the configuration.
                String searchedObjectType = objectData.getSelectData("type")
                        .trim();

                Vector objectIDsVector = (Vector) objectIDsTable
                        .get(searchedObjectType);

                if (objectIDsVector == null)
                {
                    objectIDsVector = new Vector();

                    objectIDsTable.put(searchedObjectType, objectIDsVector);
                }

                objectIDsVector.addElement(searchedObjectId);
            }

            Enumeration objectTypesList = objectIDsTable.keys();

            while (objectTypesList.hasMoreElements())
            {
                String objectType = (String) objectTypesList.nextElement();

                Vector objectIDsList = (Vector) objectIDsTable.get(objectType);

                // If a returned type is not a key in the table, the format name is null and the
                // select becomes "format[null]".
                String objectFormatName = (String) typeFormatTable
                        .get(objectType);

                migrationContext
                        .logDebugMessage("[MxCATIAMatrixAgent.getObjectIDObjectDetailsTable] ObjectType: "
                                + objectType);
                migrationContext
                        .logDebugMessage("[MxCATIAMatrixAgent.getObjectIDObjectDetailsTable] FormatName: "
                                + objectFormatName);

                getObjectDetailsForObjectIDsList(objectIDsList,
                        objectFormatName, inContext, objectIDObjectDetailsTable);
            }

            // The result table is filled only after the commit is reached; any failure rethrows
            // and discards it.
            inContext.commit();
        }
        catch (Throwable exception)
        {
            // The failure may come before start() or after commit(), so abort is only called while
            // a transaction is open.
            if (inContext.isTransactionActive())
            {
                inContext.abort();
            }

            migrationContext
                    .logErrorMessage("Failed to get list of objects to migrate. Error: "
                            + exception.getMessage());
            migrationContext.logStackTrace(exception);

            throw exception;
        }

        return objectIDObjectDetailsTable;
    }

    /**
     * This method will do the check out of the file specified in the parameters
     * into the migration working directory.
     * 
     * @param inObjectId
     *            The object Id.
     * @param inFormatName
     *            The format name.
     * @param inFileName
     *            The file name.
     * @param inContext
     *            The Matrix context object.
     * @return The status of the checkout.
     */
    public boolean checkoutFileToDirectory(String inObjectId,
            String inFormatName, String inFileName, Context inContext)
            throws Throwable
    {
        // This reports failure by returning false instead of throwing;
        // updateUUIDAttributeForDesign turns false into an exception.
        boolean checkoutSuccessful = false;

        try
        {
            BusinessObject businessObject = new BusinessObject(inObjectId);

            businessObject.checkoutFile(inContext, false, inFormatName,
                    inFileName, workingDirectory);

            checkoutSuccessful = true;
        }
        catch (Exception exception)
        {
            migrationContext
                    .logErrorMessage("Failed to checkout file. Error: "
                            + exception.getMessage());
            migrationContext.logStackTrace(exception);
        }

        return checkoutSuccessful;
    }

    /**
     * This method will do the actual setting of the UUID attributes on the
     * various objects belonging to a design.
     * 
     * @param inDesignID
     *            The design object ID.
     * @param inDesignDetails
     *            The specified design details.
     * @param inContext
     *            The Matrix context object.
     * @param inProxy
     *            The batch program proxy object for interacting with the
     *            native layer methods.
     * @return The status of the update.
     */
    public boolean updateUUIDAttributeForDesign(String inDesignID,
            Hashtable inDesignDetails, Context inContext,
            MxCATIABatchProgramProxy inProxy) throws Exception
    {
        // The details must hold FormatName, FileUUID, FileOldUUID and RevisionsList. Errors are
        // logged and reported as false, not thrown.
        boolean updationSuccessful = false;

        try
        {
            Vector objectsToUpdate = new Vector();
            Hashtable filesToCheckout = new Hashtable(100);

            String designFileFormatName = (String) inDesignDetails
                    .get(MxCATIAContext.OBJECT_FORMAT_NAME);
            String designFileUUID = (String) inDesignDetails.get(MxCATIAContext.OBJECT_FILE_UUID);
            String designFileOldUUID = (String) inDesignDetails
                    .get(MxCATIAContext.OBJECT_FILE_OLD_UUID);
            Vector revisionIDsList = (Vector) inDesignDetails
                    .get(MxCATIAContext.OBJECT_REVISIONS_LIST);

            // The first transaction only reads. It collects the targets before the write
            // transaction opens at the later start(true).
            inContext.start(false);

            String relVerID = "id";
            // This selects the objects on the from side of VersionOf relationships into each
            // revision, which are the versions of that major.
            String relVerFrom = "to[" + relVersionOfActualName + "].from.id";

            StringList relVerObjSelect = new StringList();

            relVerObjSelect.addElement(relVerID);
            relVerObjSelect.addElement(relVerFrom);

            String[] relVerObjOIDs = new String[revisionIDsList.size()];

            revisionIDsList.toArray(relVerObjOIDs);

            BusinessObjectWithSelectList relVerObjList = BusinessObject
                    .getSelectBusinessObjectData(inContext, relVerObjOIDs,
                            relVerObjSelect);

            // After this loop the list holds every revision followed by all of its versions. These
            // are the update candidates.
            for (int index = 0; index < relVerObjList.size(); index++)
            {
                BusinessObjectWithSelect relVerObjData = relVerObjList
                        .getElement(index);

                String relVerID_attr = relVerObjData.getSelectData(relVerID)
                        .trim();
                StringList relVerFrom_attrList = relVerObjData
                        .getSelectDataList(relVerFrom);

                objectsToUpdate.addElement(relVerID_attr);
                if (relVerFrom_attrList != null)
                {
                    objectsToUpdate.addAll(relVerFrom_attrList);
                }
            }

            String objID = "id";
            String objFrm = "format[" + designFileFormatName + "].file.name";
            String objAttr = "attribute[" + attrUUIDActualName + "]";

            StringList selectObjList = new StringList();

            selectObjList.addElement(objID);
            selectObjList.addElement(objFrm);
            selectObjList.addElement(objAttr);

            String[] objectOIDs = new String[objectsToUpdate.size()];

            objectsToUpdate.toArray(objectOIDs);

            BusinessObjectWithSelectList objectList = BusinessObject
                    .getSelectBusinessObjectData(inContext, objectOIDs,
                            selectObjList);

            for (int index = 0; index < objectList.size(); index++)
            {
                BusinessObjectWithSelect objectData = objectList
                        .getElement(index);

                String objectID_attr = objectData.getSelectData(objID).trim();
                String objectFormat_attr = objectData.getSelectData(objFrm)
                        .trim();
                String objectAttr_attr = objectData.getSelectData(objAttr)
                        .trim();

                // An object keeps its own file UUID when it has a file in the design format and
                // its stored UUID differs from the design's old UUID. It is queued for checkout
                // and taken out of the batch that gets the design UUID. An object with no file, or
                // with the old design UUID, gets the new design UUID.
                if (!"".equals(objectFormat_attr)
                        && !designFileOldUUID.equalsIgnoreCase(objectAttr_attr))
                {
                    Hashtable fileDetails = new Hashtable(6);

                    fileDetails.put(MxCATIAContext.OBJECT_FORMAT_NAME, designFileFormatName);
                    fileDetails.put(MxCATIAContext.OBJECT_FILE_NAME, objectFormat_attr);
                    fileDetails.put(MxCATIAContext.OBJECT_FILE_OLD_UUID, objectAttr_attr);

                    filesToCheckout.put(objectID_attr, fileDetails);

                    objectsToUpdate.removeElement(objectID_attr);
                }
            }

            // Relationships are fetched after the removals, so only objects that get the design
            // UUID have their relationships set here. The removed objects have theirs set in
            // updateUUIDAttributeForDesignVersion.
            Vector busRelsToUpdate = getRelationshipListForObjectIDsList(
                    objectsToUpdate, inContext);

            inContext.commit();

            // All writes from here to the commit share one transaction, so a failed checkout or
            // update below undoes the batch update as well.
            inContext.start(true);

            updateUUIDOnBusRelationshipObjects(designFileUUID, objectsToUpdate,
                    busRelsToUpdate, inContext);

            Enumeration objectsList = filesToCheckout.keys();

            while (objectsList.hasMoreElements())
            {
                String objectID = (String) objectsList.nextElement();
                Hashtable fileDetails = (Hashtable) filesToCheckout
                        .get(objectID);

                String objectFormatName = (String) fileDetails.get(MxCATIAContext.OBJECT_FORMAT_NAME);
                String objectFileName = (String) fileDetails.get(MxCATIAContext.OBJECT_FILE_NAME);

                boolean checkoutSuccessful = checkoutFileToDirectory(objectID,
                        objectFormatName, objectFileName, inContext);

                // Throwing here sends control to the catch block, which aborts every write made
                // since the later start(true).
                if (!checkoutSuccessful)
                {
                    throw new Exception("Failed to checkout the file");
                }

                // The UUID is read from the file that was just checked out into the working
                // directory.
                String minorFileUUIDValue = inProxy
                        .getFileUUID(objectFileName);

                updateUUIDAttributeForDesignVersion(objectID,
                        minorFileUUIDValue, inContext);
            }

            // This runs after the version objects are updated because it copies the active
            // version's UUID attribute onto majors that have no file.
            updateDesignMajorsWithActiveVersionUUID(revisionIDsList,
                    designFileFormatName, inContext);

            inContext.commit();

            updationSuccessful = true;
        }
        catch (Throwable exception)
        {
            // The failure can happen before the first start() or at a commit, so abort is only
            // called while a transaction is open.
            if (inContext.isTransactionActive())
            {
                inContext.abort();
            }

            migrationContext.logErrorMessage("Failed to update object UUID. Error: "
                    + exception.getMessage());
            migrationContext.logStackTrace(exception);
        }

        return updationSuccessful;
    }

    /**
     * This method will do the actual setting of the UUID attribute on the the
     * design minor revisions.
     * 
     * @param inDesignMinorRev
     *            The design minor revision.
     * @param inMinorRevUUID
     *            The UUID value to be set on the minor revision.
     * @param inContext
     *            The Matrix context object.
     */
    private void updateUUIDAttributeForDesignVersion(String inDesignMinorRev,
            String inMinorRevUUID, Context inContext) throws Exception
    {
        // Wrapping the single ID lets the list-based relationship lookup and update be reused for
        // one object.
        Vector objectsList = new Vector(10);

        objectsList.addElement(inDesignMinorRev);

        Vector selectedRelList = getRelationshipListForObjectIDsList(
                objectsList, inContext);

        updateUUIDOnBusRelationshipObjects(inMinorRevUUID, objectsList,
                selectedRelList, inContext);
    }

    /**
     * This method will take the vector list of objects and its sub-objects and
     * will set the specified UUID related attribute on them.
     * 
     * @param inUUIDValue
     *            The UUID value which should be set on the objects.
     * @param inObjList
     *            The list of objects which should be updated.
     * @param inRelList
     *            The list of sub-objects related to the main object and which
     *            should also be updated.
     * @param inContext
     *            The Matrix context object.
     */
    private void updateUUIDOnBusRelationshipObjects(String inUUIDValue,
            Vector inObjList, Vector inRelList, Context inContext)
            throws MatrixException
    {
        // One attribute list holding only the UUID is applied to every object and relationship. If
        // both lists are empty, nothing is written.
        AttributeType objUUIDAttrType = new AttributeType(attrUUIDActualName);

        Attribute objAttr = new Attribute(objUUIDAttrType, inUUIDValue);

        AttributeList modifyAttrLst = new AttributeList();

        modifyAttrLst.addElement(objAttr);

        for (int index = 0; index < inObjList.size(); index++)
        {
            String busObjID = (String) inObjList.elementAt(index);

            BusinessObject busObj = new BusinessObject(busObjID);

            // Each call sets only the UUID attribute and leaves the object's other attribute
            // values alone.
            busObj.setAttributeValues(inContext, modifyAttrLst);
        }

        for (int index = 0; index < inRelList.size(); index++)
        {
            String busRelID = (String) inRelList.elementAt(index);

            Relationship busRel = new Relationship(busRelID);

            busRel.setAttributeValues(inContext, modifyAttrLst);
        }
    }

    /**
     * This method will take the list of objects to migrate as input and returns
     * all their sub-objects related through specific relationships. This method
     * will give only those sub-objects which are related to the main object
     * through specific relationships.
     * 
     * @param inBusObjIDList
     *            The list of objects whose sub-objects should be retrieved.
     * @param inContext
     *            The Matrix context object.
     * @return The list of sub-objects associated to the specific objects.
     */
    private Vector getRelationshipListForObjectIDsList(Vector inBusObjIDList,
            Context inContext) throws MatrixException
    {
        // The result holds relationship IDs, not object IDs, because the select returns the ids of
        // the relationships themselves.
        Vector busRelsList = new Vector();

        // CADSubComponent relationships are taken only where the object is on the to side.
        String selectCADSubCompID = "to[" + relCADSubComponentActualName
                + "].id";

        // The default reads AssociatedDrawing from the to side. Only a drawing direction of "to",
        // in any case, switches it to the from side; null or any other value keeps "to".
        String selectRelDirection = "to";
        String selectAssociatedDrawingID = selectRelDirection + "["
                + relAssociatedDrawingActualName + "].id";

        if ((drawingDirection != null)
                && drawingDirection.equalsIgnoreCase("to"))
        {
            selectRelDirection = "from";
            selectAssociatedDrawingID = selectRelDirection + "["
                    + relAssociatedDrawingActualName + "].id";
        }

        StringList selectObjAttributes = new StringList();

        selectObjAttributes.addElement(selectCADSubCompID);
        selectObjAttributes.addElement(selectAssociatedDrawingID);

        String[] objOIDs = new String[inBusObjIDList.size()];

        inBusObjIDList.toArray(objOIDs);

        BusinessObjectWithSelectList majorList = BusinessObject
                .getSelectBusinessObjectData(inContext, objOIDs,
                        selectObjAttributes);

        for (int index = 0; index < majorList.size(); index++)
        {
            BusinessObjectWithSelect objData = majorList.getElement(index);

            // A missing select yields null rather than an empty list, so both lists are checked
            // before they are appended.
            StringList cadSubCompIDList = objData
                    .getSelectDataList(selectCADSubCompID);
            StringList drawingDraftIDList = objData
                    .getSelectDataList(selectAssociatedDrawingID);

            if (cadSubCompIDList != null)
            {
                busRelsList.addAll(cadSubCompIDList);
            }

            if (drawingDraftIDList != null)
            {
                busRelsList.addAll(drawingDraftIDList);
            }
        }

        return busRelsList;
    }

    /**
     * This method will take the list of objects to migrate and collect data
     * associated to the most recent versions of objects.
     * 
     * @param inBusObjIDList
     *            The list of objects whose details has to be retrieved.
     * @param inFormatName
     *            The format name of the file under consideration.
     * @param inContext
     *            The Matrix context object.
     * @param objectIDObjectDetailsTable
     *            The Hashtable where all the collected data has to be put into.
     */
    private void getObjectDetailsForObjectIDsList(Vector inBusObjIDList,
            String inFormatName, Context inContext,
            Hashtable objectIDObjectDetailsTable) throws Throwable
    {
        // Each major gets one entry keyed by its id. When the major has no file of its own, the
        // file data comes from its version.
        String selectMajorID = "id";   
        String selectMajorFile = "format[" + inFormatName + "].file.name";
        String selectMajorAttribute = "attribute[" + attrUUIDActualName + "]";

        // These select along VersionOf relationships into the major; only the first value of each
        // list is used below.
        String selectVersionID = "to[" + relVersionOfActualName
                + "].from.first.id";
        String selectVersionFile = "to[" + relVersionOfActualName
                + "].from.first.format[" + inFormatName + "].file.name";
        String selectVersionAttribute = "to[" + relVersionOfActualName
                + "].from.first.attribute[" + attrUUIDActualName + "]";
        
        String selectRevisions="revisions.id";
        
        StringList selectObjAttributes = new StringList();

        selectObjAttributes.addElement(selectMajorID);     
        selectObjAttributes.addElement(selectMajorFile);
        selectObjAttributes.addElement(selectMajorAttribute);    
        selectObjAttributes.addElement(selectRevisions);      
        selectObjAttributes.addElement(selectVersionID);
        selectObjAttributes.addElement(selectVersionFile);
        selectObjAttributes.addElement(selectVersionAttribute); 

        String[] objOIDs = new String[inBusObjIDList.size()];

        inBusObjIDList.toArray(objOIDs);

        BusinessObjectWithSelectList majorList = BusinessObject
                .getSelectBusinessObjectData(inContext, objOIDs,
                        selectObjAttributes);

        for (int index = 0; index < majorList.size(); index++)
        {
            BusinessObjectWithSelect objData = majorList.getElement(index);

            String majorID_attr = objData.getSelectData(selectMajorID).trim();
         
            String majorFile_attr = objData.getSelectData(selectMajorFile)
                    .trim();
            String majorAttribute_attr = objData
                    .getSelectData(selectMajorAttribute).trim();     
            
            StringList versionIDList_attr = objData.getSelectDataList(selectVersionID);
            StringList versionFileList_attr = objData.getSelectDataList(selectVersionFile);
            StringList versionAttributeList_attr = objData.getSelectDataList(selectVersionAttribute);    
            
            // The list is built even when the major is the only revision, so RevisionsList is
            // never missing from the details.
            StringList revisionIDsList_attr = new StringList();

            String versionID_attr = "";
            String versionFile_attr = "";
            String versionAttribute_attr = "";

            // the revision ids come back as select keys outside the requested selects
            Vector selectKeys = objData.getSelectKeys();

            // Any returned key that was not among the requested selects is taken as a revision id,
            // in the order the keys come back.
            for (int keyIndex = 0; keyIndex < selectKeys.size(); keyIndex++)
            {
                String selectKey = (String) selectKeys.elementAt(keyIndex);

                if (!selectObjAttributes.contains(selectKey))
                {
                    revisionIDsList_attr.addElement(objData
                            .getSelectData(selectKey));
                }
            }
            
            // With no version, the id, file name and old UUID stay empty strings rather than null.
            if (versionIDList_attr != null && versionIDList_attr.size()>0){
            	versionID_attr=(String) versionIDList_attr.elementAt(0);
                
            }
            if (versionFileList_attr != null && versionFileList_attr.size()>0){
            	versionFile_attr=(String) versionFileList_attr.elementAt(0);
            	
            }
            if (versionAttributeList_attr != null && versionAttributeList_attr.size()>0){
            	versionAttribute_attr=(String) versionAttributeList_attr.elementAt(0);            	
            }
          
            Hashtable fileDetails = new Hashtable(6);
          
            
            fileDetails.put(MxCATIAContext.OBJECT_FORMAT_NAME, inFormatName);
            
            fileDetails.put(MxCATIAContext.OBJECT_REVISIONS_LIST,revisionIDsList_attr);

            // MinorBusID is stored only when the major has no file in this format. Otherwise the
            // key is absent.
            if (majorFile_attr.equalsIgnoreCase(""))
            {
                fileDetails.put(MxCATIAContext.OBJECT_MINOR_BUS_ID, versionID_attr);
                fileDetails.put(MxCATIAContext.OBJECT_FILE_NAME, versionFile_attr);
                fileDetails.put(MxCATIAContext.OBJECT_FILE_OLD_UUID, versionAttribute_attr);
                
            }
            else
            {
                fileDetails.put(MxCATIAContext.OBJECT_FILE_NAME, majorFile_attr);
                fileDetails.put(MxCATIAContext.OBJECT_FILE_OLD_UUID, majorAttribute_attr);
                
            }

            // A repeated major id would overwrite the earlier entry, so the caller passes each
            // major once.
            objectIDObjectDetailsTable.put(majorID_attr, fileDetails);
        }
    }

    /**
     * This method will set the active version UUID on the specified major
     * objects from the list.
     * 
     * @param inBusObjIDList
     *            The list of major revisions of a specific design.
     * @param inFormatName
     *            The format to be considered while collecting the data.
     * @param inContext
     *            The MatrixOne context object.
     */
    private void updateDesignMajorsWithActiveVersionUUID(Vector inBusObjIDList,
            String inFormatName, Context inContext) throws Throwable
    {
        // The UUID is read from the object on the to side of the major's ActiveVersion
        // relationship.
        String selectMajorID = "id";
        String selectMajorFile = "format[" + inFormatName + "].file.name";
        String selectMajorAttribute = "from[" + relActiveVersionActualName
                + "].to.attribute[" + attrUUIDActualName + "]";

        StringList selectObjAttributes = new StringList();

        selectObjAttributes.addElement(selectMajorID);
        selectObjAttributes.addElement(selectMajorFile);
        selectObjAttributes.addElement(selectMajorAttribute);

        String[] objOIDs = new String[inBusObjIDList.size()];

        inBusObjIDList.toArray(objOIDs);

        BusinessObjectWithSelectList majorList = BusinessObject
                .getSelectBusinessObjectData(inContext, objOIDs,
                        selectObjAttributes);

        for (int index = 0; index < majorList.size(); index++)
        {
            BusinessObjectWithSelect objData = majorList.getElement(index);

            String majorID_attr = objData.getSelectData(selectMajorID).trim();
            String majorFile_attr = objData.getSelectData(selectMajorFile)
                    .trim();
            StringList majorAttribute_attrList = objData
                    .getSelectDataList(selectMajorAttribute);

            String majorAttribute_attr = "";

            // If there are several active versions the first value is used. If there is none, an
            // empty string is written.
            if (majorAttribute_attrList != null
                    && majorAttribute_attrList.size() > 0)
            {
                majorAttribute_attr = (String) majorAttribute_attrList
                        .elementAt(0);
            }

            // Majors with their own file in the format are left as they are; their UUID was set
            // from the design file earlier.
            if (majorFile_attr.equals(""))
            {
                AttributeType majorAttributeType = new AttributeType(
                        attrUUIDActualName);

                Attribute majorAttribute = new Attribute(majorAttributeType,
                        majorAttribute_attr);

                AttributeList majorAttributeList = new AttributeList();

                majorAttributeList.addElement(majorAttribute);

                BusinessObject majorBusObject = new BusinessObject(
                        majorID_attr);

                majorBusObject.setAttributeValues(inContext,
                        majorAttributeList);
            }
        }
    }

    /**
     * This method will return the actual name associated to the schema
     * relationships/attributes.
     * 
     * @param inSchemaMember
     *            The symbolic name of the schema member.
     * @param inContext
     *            The MatrixOne context object.
     */
    private String getActualNameForSchemaElement(String inSchemaMember,
            Context inContext)
    {
        // The symbolic name is returned unchanged if the command fails, throws, or reports a
        // status other than "0|".
        String actualName = inSchemaMember;

        MQLCommand mqlCmd = new MQLCommand();

        String command = "execute program eServicecommonLookupSchemaName.tcl \""
                + inSchemaMember + "\"";

        try
        {
            if (mqlCmd.executeCommand(inContext, command))
            {
                String cmdResult = mqlCmd.getResult();

                if (cmdResult.startsWith("0|"))
                {
                    // This drops the two-character "0|" prefix and the last character. For
                    // "0|NameX" the result is "Name".
                    actualName = cmdResult.substring(2,
                            (cmdResult.length() - 1));
                }
            }
        }
        catch (Exception exception)
        {
            migrationContext
                    .logErrorMessage("Failed to get actual name for schema element. Error: "
                            + exception.getMessage());
            migrationContext.logStackTrace(exception);
        }

        return actualName;
    }

    /**
     * This method will create a Matrix context object, connect the context to
     * the Matrix database and return the same.
     * 
     * @return The Matrix context object.
     */
    public Context createContext() throws Throwable
    {
        String cmsUri = migrationContext
                .getProperty(MxCATIAContext.PROPERTY_RMI_SERVER);

        String cmsUserName = migrationContext
                .getProperty(MxCATIAContext.PROPERTY_USER_NAME);

        String cmsPassword = migrationContext
                .getProperty(MxCATIAContext.PROPERTY_PASSWORD);

        // All schema-name lookups below need this connection, so they run right after connect().
        Context cmsContext = new Context(":bos", cmsUri);

        cmsContext.setUser(cmsUserName);
        cmsContext.setPassword(cmsPassword);

        cmsContext.connect();

        // These fields belong to the agent, not the context. Each call to createContext overwrites
        // them with names looked up through the new connection.
        relVersionOfActualName = getActualNameForSchemaElement(
                "relationship_VersionOf", cmsContext);

        relActiveVersionActualName = getActualNameForSchemaElement(
                "relationship_ActiveVersion", cmsContext);

        relCADSubComponentActualName = getActualNameForSchemaElement(
                "relationship_CADSubComponent", cmsContext);

        relAssociatedDrawingActualName = getActualNameForSchemaElement(
                "relationship_AssociatedDrawing", cmsContext);

        attrUUIDActualName = getActualNameForSchemaElement("attribute_IEF-UUID",
                cmsContext);

        return cmsContext;
    }
}
