/*
 * End-to-end tests that start the migration program in a separate JVM, inside a fresh temporary
 * folder holding a properties file, logs/ and cadfiles/ folders and a text store read by the stub
 * server API. writeStore() builds the same store before each test. run() rewrites the settings and
 * waits for the program to exit. The assertions then read back the UUID attribute records through
 * uuids(), along with the list file and the logs. Expected UUIDs come from uuid() applied to the
 * content each store file was given, and tests that run the program twice rely on the list file
 * the first run leaves behind.
 */
package com.calnera.mxcatia.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as the README starts it, in a folder of its own with its settings, logs/,
 * cadfiles/ and a small store of the stand-in server.
 */
public class MxCATIAUUIDMigrationMainTest
{
    /**
     * The four file contents differ, so uuid() of each gives a distinct expected value that shows
     * which file's UUID landed on an object or relationship.
     */
    private static final String BRACKET_A = "bracket A";
    private static final String BRACKET_B = "bracket B";
    private static final String SHEET_1 = "sheet version 1";
    private static final String SHEET_2 = "sheet version 2";

    /**
     * JUnit gives each test a new folder, so every test starts from the store that writeStore()
     * builds and from no list file or logs.
     */
    @TempDir
    Path dir;

    /**
     * Design 1 (Model) holds its file in revisions 1 and 2, revision 2 with another old UUID.
     * Design 5 (Drawing) has no file: its versions 6 and 8 hold them, 8 is active and has another
     * old UUID. 7 is of a type that is not configured.
     */
    @BeforeEach
    void writeStore() throws Exception
    {
        Files.createDirectories(dir.resolve("logs"));
        Files.createDirectories(dir.resolve("cadfiles"));
        Files.createDirectories(dir.resolve("store"));
        // Relationship 24 runs from assembly 7 to model 1, and relationship 25 from model 1 to
        // drawing 5, so model 1 sits on the to side of one and the from side of the other.
        // Attribute records are written under the actual name "UUID", which is what uuids()
        // filters on.
        Files.write(dir.resolve("store").resolve("data"), List.of(
                "schema|relationship_VersionOf|Version Of", "schema|relationship_ActiveVersion|Active Version",
                "schema|relationship_CADSubComponent|CAD SubComponent",
                "schema|relationship_AssociatedDrawing|Associated Drawing", "schema|attribute_IEF-UUID|UUID",
                "bus|1|Model|Bracket|A", "bus|2|Model|Bracket|B", "bus|3|Model Version|Bracket|A.1",
                "bus|5|Drawing|Sheet|A", "bus|6|Drawing Version|Sheet|1", "bus|8|Drawing Version|Sheet|2",
                "bus|7|Assembly|Frame|A", "rel|20|Version Of|3|1", "rel|21|Version Of|6|5", "rel|22|Version Of|8|5",
                "rel|23|Active Version|5|8", "rel|24|CAD SubComponent|7|1", "rel|25|Associated Drawing|1|5",
                "attr|2|UUID|old-B", "attr|8|UUID|old-8", "file|1|model|a.model", "file|2|model|b.model",
                "file|6|drawing|s1.drawing", "file|8|drawing|s2.drawing"));
        // Contents go to store/files/<id>/<name>, the path the stub copies from on checkout.
        writeFile("1/a.model", BRACKET_A);
        writeFile("2/b.model", BRACKET_B);
        writeFile("6/s1.drawing", SHEET_1);
        writeFile("8/s2.drawing", SHEET_2);
    }

    @Test
    void queryOnlyListsEachConfiguredDesignAndLeavesTheStore() throws Exception
    {
        // Snapshot of the store, compared line for line after the run to show that queryonly
        // writes nothing.
        List<String> store = Files.readAllLines(dir.resolve("store/data"));

        run("queryonly");

        // Two lines, one per configured design: revision 2 appears only inside design 1's line as
        // "1,2", and assembly 7 has no line because its type is not in mxtypes.
        assertEquals(Set.of("1|null|model|a.model||1,2", "5|6|drawing|s1.drawing||5"),
                new HashSet<>(Files.readAllLines(dir.resolve(MxCATIAContext.PERSISTENT_FILE_NAME))));
        String status = read("logs/" + MxCATIAContext.MIGRATION_LOG_FILE);
        assertTrue(status.contains("ObjectDetails: 1\n") && status.contains("ObjectDetails: 5\n"), status);
        assertEquals(store, Files.readAllLines(dir.resolve("store/data")));
    }

    @Test
    void invalidModeWritesNoListFile() throws Exception
    {
        // run() still asserts exit code 0, so an invalid mode must end the program normally, with
        // only a message.
        assertTrue(run("querysome").contains("Migration mode is invalid. Please enter valid mode"));
        assertFalse(Files.exists(dir.resolve(MxCATIAContext.PERSISTENT_FILE_NAME)));
    }

    @Test
    void queryUpdateWritesEachFileUuidOntoItsDesign() throws Exception
    {
        run("queryupdate");

        Map<String, String> uuids = uuids();
        // The version 3 of design 1 and the relationship 24 into it both take design 1's UUID, the
        // one made from a.model.
        for (String id : new String[] { "1", "3", "24" })
        {
            assertEquals(uuid(BRACKET_A), uuids.get(id), id);
        }
        // Revision 2 and version 8 keep an old UUID of their own, so they get their own file's.
        assertEquals(uuid(BRACKET_B), uuids.get("2"));
        assertEquals(uuid(SHEET_1), uuids.get("6"));
        // With the default direction "from", relationship 25 gets the UUID of the drawing side,
        // whose file lies on version 6.
        assertEquals(uuid(SHEET_1), uuids.get("25"));
        assertEquals(uuid(SHEET_2), uuids.get("8"));
        // The major without a file gets its active version's UUID.
        assertEquals(uuid(SHEET_2), uuids.get("5"));

        // Counts the markers: a log "x SUCCEDED y SUCCEDED z" splits into 3 parts, giving 2, one
        // per design.
        assertEquals(2, read("logs/" + MxCATIAContext.MIGRATION_LOG_FILE).split("SUCCEDED").length - 1);
        // Once every design succeeds, the list file is left empty.
        assertEquals("", read(MxCATIAContext.PERSISTENT_FILE_NAME));
        // The batch program logs the Quit that it was told at the end.
        for (int wait = 0; wait < 50 && !read("logs/" + MxCATIAContext.BINARY_DEBUG_LOG_FILE).endsWith("Quit\n"); wait++)
        {
            // Polls at most 50 times 100 ms, about 5 s, because the debug log of the batch program
            // can still grow after run() returns.
            Thread.sleep(100);
        }
        assertTrue(read("logs/" + MxCATIAContext.BINARY_DEBUG_LOG_FILE).endsWith("Quit\n"));
    }

    @Test
    void drawingDirectionToReadsAssociatedDrawingOnTheFromSide() throws Exception
    {
        // The setting is appended after the default "from" and is given in upper case; the
        // relationship then takes model 1's UUID.
        run("queryupdate", "mxcatia.migration.drawingdirection=TO");

        assertEquals(uuid(BRACKET_A), uuids().get("25"));
    }

    @Test
    void failedCheckoutAbortsTheDesignAndLogsOnlyTheError() throws Exception
    {
        // Checkout of revision 2 now throws in the stub, because Files.copy finds no source file.
        Files.delete(dir.resolve("store/files/2/b.model"));

        run("queryupdate", "mxcatia.migration.debug=false");

        Map<String, String> uuids = uuids();
        // Revision 2 keeps its old value and objects 1, 3 and 24 get none, so every write for
        // design 1 is undone, while design 5 is still updated.
        assertEquals("old-B", uuids.get("2"));
        assertFalse(uuids.containsKey("1") || uuids.containsKey("3") || uuids.containsKey("24"));
        assertEquals(uuid(SHEET_2), uuids.get("5"));
        // Only the failed design stays listed, so a later updateonly run can retry it.
        assertEquals("1|null|model|a.model||1,2", read(MxCATIAContext.PERSISTENT_FILE_NAME).trim());
        String status = read("logs/" + MxCATIAContext.MIGRATION_LOG_FILE);
        assertTrue(status.contains("ObjectDetails: 1\nStatus       : FAILED"), status);

        String debug = read("logs/" + MxCATIAContext.DEBUG_LOG_FILE);
        assertTrue(debug.contains("Failed to checkout file"), debug);
        // With debug off, the error still reaches the debug log, but no "[MxCATIA" trace lines
        // appear and no batch debug log is created.
        assertFalse(debug.contains("[MxCATIA"), debug);
        assertFalse(Files.exists(dir.resolve("logs/" + MxCATIAContext.BINARY_DEBUG_LOG_FILE)));
    }

    @Test
    void updateOnlyUpdatesTheDesignsThatQueryOnlyListed() throws Exception
    {
        // queryonly leaves the list file that updateonly then reads; both runs share one temporary
        // folder.
        run("queryonly");
        run("updateonly");

        Map<String, String> uuids = uuids();
        assertEquals(uuid(BRACKET_A), uuids.get("1"));
        assertEquals(uuid(SHEET_2), uuids.get("5"));
        assertEquals(2, read("logs/" + MxCATIAContext.MIGRATION_LOG_FILE).split("SUCCEDED").length - 1);
        assertEquals("", read(MxCATIAContext.PERSISTENT_FILE_NAME));
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void errorsFailTheDesignOrTheStart() throws Exception
    {
        Path batch = dir.resolve("failing");
        // The script reads two lines per request and answers on stderr: "Exception|..." for a
        // .model path and "FatalError|..." for any other, so both designs fail and both lines stay
        // in the list file.
        Files.writeString(batch, "#!/bin/sh\nwhile read c; do read p; case $p in *.model) echo 'Exception|no model' >&2;;"
                + " *) echo 'FatalError|no drawing' >&2;; esac; done\n");
        // Without the executable bit the process could not be started as a program.
        batch.toFile().setExecutable(true);

        run("queryupdate", "mxcatia.migration.batchprogram=" + batch);

        String debug = read("logs/" + MxCATIAContext.DEBUG_LOG_FILE);
        assertTrue(debug.contains("Error: no model") && debug.contains("Error: no drawing"), debug);
        assertEquals(2, Files.readAllLines(dir.resolve(MxCATIAContext.PERSISTENT_FILE_NAME)).size());

        // A batch program that ends without answering fails its design instead of being polled on.
        Files.writeString(batch, "#!/bin/sh\nread c; read p; exit 1\n");
        // This script reads one request, then exits with status 1 without writing a response.
        run("queryupdate", "mxcatia.migration.batchprogram=" + batch);
        debug = read("logs/" + MxCATIAContext.DEBUG_LOG_FILE);
        assertTrue(debug.contains("Error: The batch program ended without a response"), debug);

        // No folder "missing" exists, so connecting to the store fails before any design is
        // handled.
        assertTrue(run("queryonly", "mxcatia.migration.rmiuri=missing")
                .contains("Failed to start the migration program. Error: "));
        Files.delete(dir.resolve(MxCATIAContext.PROPERTIES_FILE));
        // A null mode skips writing settings, so the deleted properties file stays absent.
        assertTrue(run(null).contains("Failed to start the migration program. Error: "));
    }

    private String run(String mode, String... settings) throws Exception
    {
        // Extra settings are joined after the defaults, so a repeated key appears twice and the
        // tests expect the later value to win.
        if (mode != null)
        {
            Files.writeString(dir.resolve(MxCATIAContext.PROPERTIES_FILE), String.join("\n",
                    "mxcatia.migration.mode=" + mode, "mxcatia.migration.rmiuri=store",
                    "mxcatia.migration.username=creator", "mxcatia.migration.password=",
                    "mxcatia.migration.mxtypes=Model|model,Drawing|drawing",
                    "mxcatia.migration.drawingdirection=from",
                    "mxcatia.migration.batchprogram=" + new File("stubs/batchprogram").getAbsolutePath(),
                    "mxcatia.migration.debug=true", String.join("\n", settings)));
        }
        // The process runs in dir, so relative paths such as store, logs/ and the properties file
        // resolve inside the temporary folder.
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/classes").getAbsolutePath(), MxCATIAUUIDMigrationMain.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // stderr is merged into stdout and read until the program closes it, so the returned text
        // holds every message.
        String output = new String(program.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, program.waitFor(), output);
        return output;
    }

    private Map<String, String> uuids() throws Exception
    {
        Map<String, String> uuids = new HashMap<>();
        for (String line : Files.readAllLines(dir.resolve("store/data")))
        {
            String[] record = line.split("\\|");
            if (record[0].equals("attr") && record[2].equals("UUID"))
            {
                // Keys are object or relationship ids, whose records share the "attr" form.
                uuids.put(record[1], record[3]);
            }
        }
        return uuids;
    }

    private static String uuid(String content) throws Exception
    {
        // %032x pads with zeros, since BigInteger drops leading zero digits; the 32 hex digits are
        // then grouped 8-4-4-4-12.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))));
        return md5.substring(0, 8) + "-" + md5.substring(8, 12) + "-" + md5.substring(12, 16) + "-"
                + md5.substring(16, 20) + "-" + md5.substring(20);
    }

    private void writeFile(String name, String content) throws Exception
    {
        Files.createDirectories(dir.resolve("store/files").resolve(name).getParent());
        Files.writeString(dir.resolve("store/files").resolve(name), content);
    }

    private String read(String name) throws Exception
    {
        return Files.readString(dir.resolve(name));
    }
}
