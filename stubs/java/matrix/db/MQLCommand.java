/*
 * Stand-in for the PLM server's client API (see README): knows the one command this program
 * sends, the lookup of a schema element's actual name.
 */
package matrix.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MQLCommand
{
    private static final Pattern LOOKUP = Pattern
            .compile("execute program eServicecommonLookupSchemaName\\.tcl \"(.*)\"");

    private String result = "";

    public boolean executeCommand(Context context, String command)
    {
        Matcher lookup = LOOKUP.matcher(command);
        if (!lookup.matches())
        {
            return false;
        }
        String[] schema = context.record("schema", lookup.group(1));
        result = (schema == null ? "1|No schema element " + lookup.group(1) : "0|" + schema[2]) + "\n";
        return true;
    }

    public String getResult()
    {
        return result;
    }
}
