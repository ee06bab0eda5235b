package com.calnera.mxcatia.migration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import matrix.util.StringList;

/**
 * This is a facility class to provide all the persistent file handling APIs
 * during the migration of MxCATIA V5 associated UUIDs.
 */
public class MxCATIAPersistentFileHandler
{
    /**
     * Reference variable of the Migration settings & configuration object.
     */
    private MxCATIAContext migrationContext = null;

    /**
     * Path of the directory where the application specific files are created.
     */
    private String applicationDirectory = null;

    /**
     * The list file lives in the application directory, so the writer and the reader see the same
     * path.
     */
    public MxCATIAPersistentFileHandler(MxCATIAContext inMigrationContext)
    {
        migrationContext = inMigrationContext;

        applicationDirectory = migrationContext.getApplicationDirectory();
    }

    /**
     * This method will write the objects to migrated with their associated data
     * into the persistent file.
     * 
     * @param inBusObjIDList
     *            The hashtable containing the objects data.
     * @return Status of the writing of objects list.
     */
    public boolean writeMigrationObjectsListToFile(Hashtable inBusObjIDList)
    {
        // Each line has the form id|minorId|format|file|oldUUID|rev1,rev2. Field values must not
        // contain "|", and revision ids must not contain ",".
        boolean writingSuccessful = false;

        // The file is overwritten, not appended, and line order follows the table's
        // enumeration order. The writer is closed on failure as well.
        try (FileWriter reportWriter = new FileWriter(applicationDirectory
                + File.separator + MxCATIAContext.PERSISTENT_FILE_NAME);
                BufferedWriter buffWriter = new BufferedWriter(reportWriter))
        {
            Enumeration objectIDList = inBusObjIDList.keys();

            while (objectIDList.hasMoreElements())
            {
                String objID = (String) objectIDList.nextElement();
                Hashtable objDetails = (Hashtable) inBusObjIDList.get(objID);

                // This value is absent when the major has its own file. String concatenation then
                // writes the text "null", which the reader takes as absent again.
                String minorObjID = (String) objDetails.get(MxCATIAContext.OBJECT_MINOR_BUS_ID);
                String formatName = (String) objDetails.get(MxCATIAContext.OBJECT_FORMAT_NAME);
                String fileName = (String) objDetails.get(MxCATIAContext.OBJECT_FILE_NAME);
                String fileOldUUID = (String) objDetails.get(MxCATIAContext.OBJECT_FILE_OLD_UUID);

                Vector rdIDList = (Vector) objDetails.get(MxCATIAContext.OBJECT_REVISIONS_LIST);

                StringBuffer rdIDListStr_sb = new StringBuffer();

                for (int index = 0; index < rdIDList.size(); index++)
                {
                    String rdIDValue = (String) rdIDList.elementAt(index);

                    if (index == 0)
                    {
                        rdIDListStr_sb.append(rdIDValue);
                    }
                    else
                    {
                        rdIDListStr_sb.append("," + rdIDValue);
                    }
                }

                StringBuffer writeString_sb = new StringBuffer();

                writeString_sb.append(objID + "|");
                writeString_sb.append(minorObjID + "|");
                writeString_sb.append(formatName + "|");
                writeString_sb.append(fileName + "|");
                writeString_sb.append(fileOldUUID + "|");
                writeString_sb.append(rdIDListStr_sb.toString() + "\n");

                buffWriter.write(writeString_sb.toString());
            }

            buffWriter.flush();
            buffWriter.close();

            writingSuccessful = true;
        }
        catch (Throwable exception)
        {
            migrationContext
                    .logErrorMessage("Error while writing the migration object list to file. Error: "
                            + exception.getMessage());
            migrationContext.logStackTrace(exception);
        }

        return writingSuccessful;
    }

    /**
     * This method reads the persistent file and collects the list of objects to
     * migrate. It also updates the collected data onto an Hashtable instance.
     * 
     * @return Hashtable instance containing the objects to be migrated.
     */
    public Hashtable retrieveMigrationObjectsListFromFile() throws Throwable
    {
        // A missing file yields an empty table, not an error.
        Hashtable objectsList = new Hashtable(5000);

        String fileName = applicationDirectory + File.separator
                + MxCATIAContext.PERSISTENT_FILE_NAME;

        File migrationObjectsFile = new File(fileName);

        if (migrationObjectsFile.exists())
        {
            FileReader reportFileReader = new FileReader(applicationDirectory
                    + File.separator + MxCATIAContext.PERSISTENT_FILE_NAME);

            BufferedReader buffReader = new BufferedReader(reportFileReader);

            String migrationObjectsLine = buffReader.readLine();

            while (migrationObjectsLine != null)
            {
                // A custom splitter keeps empty fields: "a||c" gives "a", "", "c". An empty old
                // UUID or file name therefore stays in its position.
                Enumeration objDetailTokens = getTokensFromString(
                        migrationObjectsLine, "|");

                // Each line must have at least six fields, or nextElement throws
                // NoSuchElementException.
                String objID = (String) objDetailTokens.nextElement();
                String minorBusID = (String) objDetailTokens.nextElement();
                String formatName = (String) objDetailTokens.nextElement();
                String fileName_attr = (String) objDetailTokens.nextElement();
                String fileOldUUID = (String) objDetailTokens.nextElement();

                String rdIDListStr = (String) objDetailTokens.nextElement();

                StringList rdIDList = new StringList();

                // An empty revision field gives an empty list, because StringTokenizer skips empty
                // tokens.
                StringTokenizer objRDIDTokens = new StringTokenizer(
                        rdIDListStr, ",");

                while (objRDIDTokens.hasMoreTokens())
                {
                    rdIDList.addElement(objRDIDTokens.nextToken());
                }

                Hashtable objectDetails = new Hashtable(10);

                if (!minorBusID.equals("null"))
                {
                    objectDetails.put(MxCATIAContext.OBJECT_MINOR_BUS_ID, minorBusID);
                }
                objectDetails.put(MxCATIAContext.OBJECT_FORMAT_NAME, formatName);
                objectDetails.put(MxCATIAContext.OBJECT_FILE_NAME, fileName_attr);
                objectDetails.put(MxCATIAContext.OBJECT_FILE_OLD_UUID, fileOldUUID);
                objectDetails.put(MxCATIAContext.OBJECT_REVISIONS_LIST, rdIDList);

                objectsList.put(objID, objectDetails);

                migrationObjectsLine = buffReader.readLine();
            }

            buffReader.close();
        }

        return objectsList;
    }

    /**
     * This method will return the enumeration of the tokens present in the
     * specified string based on the delimiter.
     * 
     * @param inMainString
     *            String which has to be tokenized.
     * @param inDelimiter
     *            delimiter on which the string has to be broken.
     * @return Enumeration instance containing the list of tokens.
     */
    private Enumeration getTokensFromString(String inMainString,
            String inDelimiter)
    {
        Vector tokens = new Vector();
        String mainString = inMainString;

        // The delimiter must not be empty; indexOf("") returns 0, so the loop would never shorten
        // the string.
        int fromIndex = mainString.indexOf(inDelimiter);

        while (fromIndex >= 0)
        {
            String extractedToken = "";

            if (fromIndex > 0)
            {
                extractedToken = mainString.substring(0, fromIndex);
            }

            tokens.addElement(extractedToken);
            mainString = mainString.substring((fromIndex + inDelimiter.length()),
                    mainString.length());

            fromIndex = mainString.indexOf(inDelimiter);
        }

        // The text after the last delimiter is always added, so "a|" gives "a" and "", and a
        // string with no delimiter gives one token.
        tokens.addElement(mainString);

        return tokens.elements();
    }
}
