package com.calnera.mxcatia.migration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import matrix.db.Context;

/**
 * The <b>MxCATIAUUIDMigrationMain</b> class executes the utility to
 * update the UUID attribute of design objects in ENOVIA from the UUID of their checked out files.
 */

public class MxCATIAUUIDMigrationMain {

	public static void main(String[] args) {

		MxCATIAContext ctx = null;
		MxCATIAPersistentFileHandler fileHandler = null;
		Hashtable objectIDObjectDetailsTable = null;
		Vector successList = null;

		try {
			/*
			 * Create MxCATIAContext object which is used for logging.
			 */

			ctx = new MxCATIAContext();
			fileHandler = new MxCATIAPersistentFileHandler(ctx);

			successList = new Vector();

			MxCATIAMatrixAgent matrixAgent = new MxCATIAMatrixAgent(ctx);

			MxCATIABatchProgramProxy batchProgramProxy = new MxCATIABatchProgramProxy(ctx);

			Context matrixContext = matrixAgent.createContext();

			String migrationMode = ctx.getProperty(MxCATIAContext.PROPERTY_MODE).trim();
			ctx.logDebugMessage("[MxCATIAUUIDMigrationMain.main] MigrationMode: " + migrationMode);

			// Mode names are matched ignoring case.
			if (!migrationMode.equalsIgnoreCase(MxCATIAContext.MIGRATION_QUERY_ONLY)
					&& !migrationMode.equalsIgnoreCase(MxCATIAContext.MIGRATION_UPDATE_ONLY)
					&& !migrationMode.equalsIgnoreCase(MxCATIAContext.MIGRATION_QUERY_UPDATE)) {

				System.out.println("Migration mode is invalid. Please enter valid mode");

				return;
			}

			if (migrationMode.equalsIgnoreCase(MxCATIAContext.MIGRATION_UPDATE_ONLY)) {
				// Update-only mode takes its object list from file instead of querying the
				// database.
				objectIDObjectDetailsTable = fileHandler.retrieveMigrationObjectsListFromFile();
			} else {

				/*
				 * Get the object details for the design objects from Matrix DB
				 */
				objectIDObjectDetailsTable = matrixAgent.getObjectIDObjectDetailsTable(matrixContext);
			}

			/*
			 * Proceed with next steps only if mode is not Query Only
			 */
			if (!migrationMode.equalsIgnoreCase(MxCATIAContext.MIGRATION_QUERY_ONLY)) {
				/*
				 * Initialize the batch program
				 */
				batchProgramProxy.create();

				// Successes are only collected during this loop; the table itself is pruned after
				// the loop, in saveMigrationObjectsList.
				Enumeration enumObjectIDs = objectIDObjectDetailsTable.keys();
				while (enumObjectIDs.hasMoreElements()) {
					boolean fileCheckoutResult = false;

					String currentObjectID = (String) enumObjectIDs.nextElement();

					/*
					 * Get the table of Object Details for the DesignObject ID
					 */
					Hashtable designObjectDetailsTable = (Hashtable) objectIDObjectDetailsTable.get(currentObjectID);

					String minorRevBusID = (String) designObjectDetailsTable
							.get(MxCATIAContext.OBJECT_MINOR_BUS_ID);

					String formatName = (String) designObjectDetailsTable.get(MxCATIAContext.OBJECT_FORMAT_NAME);

					String currentObjectFileName = (String) designObjectDetailsTable
							.get(MxCATIAContext.OBJECT_FILE_NAME);

					String currentObjectOldUUID = (String) designObjectDetailsTable
							.get(MxCATIAContext.OBJECT_FILE_OLD_UUID);

					Vector alreadyPresentRevisionsList = (Vector) designObjectDetailsTable
							.get(MxCATIAContext.OBJECT_REVISIONS_LIST);

					/*
					 * Check out the file to directory, from the minor revision object if one is
					 * given, otherwise from the object itself
					 */

					// Without a minor revision ID, the file is checked out from the object itself.
					if (minorRevBusID == null) {

						fileCheckoutResult = matrixAgent.checkoutFileToDirectory(currentObjectID, formatName,
								currentObjectFileName, matrixContext);

					} else {

						fileCheckoutResult = matrixAgent.checkoutFileToDirectory(minorRevBusID, formatName,
								currentObjectFileName, matrixContext);
					}

					/*
					 * Set the UUID for the file object
					 */
					if (fileCheckoutResult) {
						// A failure for one object is logged and the loop moves on; the object
						// stays out of the success list and so is kept in the saved table.
						try {
							String currentObjectUUID = batchProgramProxy.getFileUUID(currentObjectFileName);

							/*
							 * Store the UUID in the object details and update the design object with it
							 */
							designObjectDetailsTable.put(MxCATIAContext.OBJECT_FILE_UUID, currentObjectUUID);

							// The flag is reused here to hold the update result, so only objects
							// whose update also returned true count as succeeded.
							fileCheckoutResult = matrixAgent.updateUUIDAttributeForDesign(currentObjectID,
									designObjectDetailsTable, matrixContext, batchProgramProxy);

							if (fileCheckoutResult) {
								/*
								 * Record into Vector the objects whose UUID's were successfully set.
								 */
								successList.addElement(currentObjectID);
							}
						} catch (Throwable t) {

							ctx.logErrorMessage("Failed to get UUID for model. Error: " + t.getMessage());

							ctx.logStackTrace(t);
						}

					}

				}

				batchProgramProxy.terminate();
			}
		} catch (Throwable t) {

			System.out.println("Failed to start the migration program. Error: " + t.getMessage());

			t.printStackTrace();

			return;

		} finally {

			// Runs on every exit, including errors and an invalid mode; the table is still null
			// after an invalid mode, so nothing is written then.
			saveMigrationObjectsList(objectIDObjectDetailsTable, successList, fileHandler, ctx);

		}
	}

	/**
	 * Drops successfully migrated IDs from the table, writes what is left to file and logs each
	 * remaining ID as FAILED. Does nothing if the file handler or table was never created. In
	 * query-only mode the success list is empty, so the whole queried table is saved.
	 */
	private static void saveMigrationObjectsList(Hashtable objectIDObjectDetailsTable, Vector successList,
			MxCATIAPersistentFileHandler fileHandler, MxCATIAContext ctx) {

		if ((fileHandler != null) && (objectIDObjectDetailsTable != null)) {

			/*
			 * Remove objects which have been successfully migrated from the table.
			 */

			if ((successList != null) && (successList.size() > 0)) {
				for (int index = 0; index < successList.size(); index++) {
					String successObjectID = (String) successList.elementAt(index);
					objectIDObjectDetailsTable.remove(successObjectID);
					ctx.logStatusMessage(successObjectID, "SUCCEDED");
				}
			}

			/*
			 * Write the remaining objects list to file for subsequent processing.
			 */
			fileHandler.writeMigrationObjectsListToFile(objectIDObjectDetailsTable);

			Enumeration enumKeys = objectIDObjectDetailsTable.keys();

			while (enumKeys.hasMoreElements()) {
				String currentObjectID = (String) enumKeys.nextElement();
				ctx.logStatusMessage(currentObjectID, "FAILED");
			}

		}

	}
}
