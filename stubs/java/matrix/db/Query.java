/*
 * Stand-in for the PLM server's client API (see README): a query over the store's business
 * objects by type list, name, revision and a where expression "<select>==<select>".
 */
package matrix.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query
{
    private String type;
    private String name;
    private String revision;
    private String where;

    /** The stand-in keeps the query in memory only. */
    public void create(Context context)
    {
    }

    public void setBusinessObjectType(String type)
    {
        this.type = type;
    }

    public void setBusinessObjectName(String name)
    {
        this.name = name;
    }

    public void setBusinessObjectRevision(String revision)
    {
        this.revision = revision;
    }

    public void setWhereExpression(String where)
    {
        this.where = where;
    }

    public BusinessObjectWithSelectList selectTmp(Context context, StringList selects) throws MatrixException
    {
        List<String> types = Arrays.asList(type.split(","));
        String[] sides = where.split("==");
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (String[] bus : context.records("bus"))
        {
            if (types.contains(bus[2]) && matches(name, bus[3]) && matches(revision, bus[4])
                    && !Collections.disjoint(context.select(bus[1], sides[0]), context.select(bus[1], sides[1])))
            {
                list.add(context.select(bus[1], selects));
            }
        }
        return list;
    }

    private static boolean matches(String pattern, String value)
    {
        return pattern.equals("*") || pattern.equals(value);
    }
}
