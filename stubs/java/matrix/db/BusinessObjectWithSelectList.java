/*
 * Stand-in for the PLM server's client API (see README): the select results of several objects.
 */
package matrix.db;

import java.util.Vector;

public class BusinessObjectWithSelectList extends Vector<BusinessObjectWithSelect>
{
    public BusinessObjectWithSelect getElement(int index)
    {
        return get(index);
    }
}
