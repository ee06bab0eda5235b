/*
 * Stand-in for the PLM server's client API (see README). It keeps the store in the folder that the
 * host names, in its text file "data", one record a line, fields split by "|":
 *   schema|<symbolic name>|<actual name>     bus|<id>|<type>|<name>|<revision>
 *   rel|<id>|<type>|<from id>|<to id>         attr|<object or relationship id>|<attribute>|<value>
 *   file|<object id>|<format>|<file name>, its content at files/<object id>/<file name>
 * Objects of one type and name form one revision sequence, in the order listed.
 */
package matrix.db;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Context
{
    private final File store;
    private List<String[]> records;
    /** The records as they were at start(), null while no transaction is active. */
    private List<String[]> started;

    public Context(String server, String host)
    {
        store = new File(host);
    }

    /** The stand-in store has no users: it takes any name and password. */
    public void setUser(String user)
    {
    }

    public void setPassword(String password)
    {
    }

    public void connect() throws MatrixException
    {
        try
        {
            records = new ArrayList<>();
            for (String line : Files.readAllLines(new File(store, "data").toPath(), StandardCharsets.UTF_8))
            {
                if (!line.isEmpty())
                {
                    records.add(line.split("\\|", -1));
                }
            }
        }
        catch (IOException exception)
        {
            throw new MatrixException("Cannot connect to the store " + store + ": " + exception);
        }
    }

    /**
     * The update flag is ignored, so this stub accepts writes in any transaction, unlike the
     * server, which rejects changes in a read-only transaction.
     */
    public void start(boolean update)
    {
        started = new ArrayList<>(records);
    }

    public boolean isTransactionActive()
    {
        return started != null;
    }

    public void commit() throws MatrixException
    {
        // A write replaces its record, so an unchanged list holds the same records as at start().
        if (!records.equals(started))
        {
            List<String> lines = new ArrayList<>();
            for (String[] record : records)
            {
                lines.add(String.join("|", record));
            }
            try
            {
                Files.write(new File(store, "data").toPath(), lines, StandardCharsets.UTF_8);
            }
            catch (IOException exception)
            {
                throw new MatrixException("Cannot write the store: " + exception);
            }
        }
        started = null;
    }

    public void abort()
    {
        if (started != null)
        {
            records = started;
            started = null;
        }
    }

    List<String[]> records(String kind)
    {
        List<String[]> found = new ArrayList<>();
        for (String[] record : records)
        {
            if (record[0].equals(kind))
            {
                found.add(record);
            }
        }
        return found;
    }

    String[] record(String kind, String id)
    {
        for (String[] record : records(kind))
        {
            if (record[1].equals(id))
            {
                return record;
            }
        }
        return null;
    }

    private String[] attribute(String id, String name)
    {
        for (String[] record : records("attr"))
        {
            if (record[1].equals(id) && record[2].equals(name))
            {
                return record;
            }
        }
        return null;
    }

    private List<String> revisions(String id)
    {
        String[] bus = record("bus", id);
        List<String> revisions = new ArrayList<>();
        for (String[] record : records("bus"))
        {
            if (record[2].equals(bus[2]) && record[3].equals(bus[3]))
            {
                revisions.add(record[1]);
            }
        }
        return revisions;
    }

    /**
     * Evaluates the selects on one object. Each "revisions.X" also comes back as one key per
     * revision, "revisions[<revision>].X".
     */
    BusinessObjectWithSelect select(String id, StringList selects) throws MatrixException
    {
        Map<String, StringList> values = new LinkedHashMap<>();
        for (String select : selects)
        {
            values.put(select, select(id, select));
            if (select.startsWith("revisions."))
            {
                for (String revision : revisions(id))
                {
                    values.put("revisions[" + record("bus", revision)[4] + "]" + select.substring(9),
                            select(revision, select.substring(10)));
                }
            }
        }
        return new BusinessObjectWithSelect(values);
    }

    /** Evaluates one select, such as "to[R].from.first.attribute[A]", on an object or relationship. */
    StringList select(String id, String select) throws MatrixException
    {
        int end = 0;
        while (end < select.length() && select.charAt(end) != '.')
        {
            end = select.charAt(end) == '[' ? select.indexOf(']', end) + 1 : end + 1;
        }
        String head = select.substring(0, end);
        String rest = end < select.length() ? select.substring(end + 1) : "";
        int bracket = head.indexOf('[');
        String word = bracket < 0 ? head : head.substring(0, bracket);
        String argument = bracket < 0 ? null : head.substring(bracket + 1, head.length() - 1);
        int side = word.equals("from") ? 3 : 4;

        StringList values = new StringList();
        // Only these select words are understood, and any other select throws, whereas the server
        // evaluates a far larger select language.
        switch (word)
        {
            case "id":
                values.add(id);
                break;
            case "type":
                String[] bus = record("bus", id);
                values.add((bus != null ? bus : record("rel", id))[2]);
                break;
            case "attribute":
                String[] attribute = attribute(id, argument);
                values.add(attribute == null ? "" : attribute[3]);
                break;
            case "format":
                if (!rest.equals("file.name"))
                {
                    throw new MatrixException("Unknown select " + select);
                }
                for (String[] file : records("file"))
                {
                    if (file[1].equals(id) && file[2].equals(argument))
                    {
                        values.add(file[3]);
                    }
                }
                break;
            case "first":
                values.addAll(select(revisions(id).get(0), rest));
                break;
            case "revisions":
                for (String revision : revisions(id))
                {
                    values.addAll(select(revision, rest));
                }
                break;
            case "from":
            case "to":
                if (argument == null)
                {
                    values.addAll(select(record("rel", id)[side], rest));
                    break;
                }
                for (String[] rel : records("rel"))
                {
                    if (rel[2].equals(argument) && rel[side].equals(id))
                    {
                        values.addAll(select(rel[1], rest));
                    }
                }
                break;
            default:
                throw new MatrixException("Unknown select " + select);
        }
        return values;
    }

    void setAttributes(String kind, String id, AttributeList attributes) throws MatrixException
    {
        if (record(kind, id) == null)
        {
            throw new MatrixException("No " + kind + " " + id);
        }
        for (Attribute attribute : attributes)
        {
            String[] value = { "attr", id, attribute.type.name, attribute.value };
            String[] old = attribute(id, attribute.type.name);
            if (old == null)
            {
                records.add(value);
            }
            else
            {
                records.set(records.indexOf(old), value);
            }
        }
    }

    void checkout(String id, String format, String fileName, File directory) throws MatrixException
    {
        for (String[] file : records("file"))
        {
            if (file[1].equals(id) && file[2].equals(format) && file[3].equals(fileName))
            {
                try
                {
                    Files.copy(new File(store, "files/" + id + "/" + fileName).toPath(),
                            new File(directory, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
                catch (IOException exception)
                {
                    throw new MatrixException("Cannot check out " + fileName + ": " + exception);
                }
            }
        }
        throw new MatrixException("Object " + id + " has no file " + fileName + " of format " + format);
    }
}
