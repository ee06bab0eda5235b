/*
 * Stand-in for the PLM server's client API (see README): the select results of one object, by
 * select key.
 */
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect
{
    private final Map<String, StringList> values;

    BusinessObjectWithSelect(Map<String, StringList> values)
    {
        this.values = values;
    }

    public String getSelectData(String select)
    {
        StringList list = getSelectDataList(select);
        return list == null ? "" : list.get(0);
    }

    public StringList getSelectDataList(String select)
    {
        StringList list = values.get(select);
        return list == null || list.isEmpty() ? null : list;
    }

    public StringList getSelectKeys()
    {
        StringList keys = new StringList();
        keys.addAll(values.keySet());
        return keys;
    }
}
