/*
 * Stand-in for the PLM server's client API (see README): a business object of the store.
 */
package matrix.db;

import java.io.File;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject
{
    private final String id;

    public BusinessObject(String id)
    {
        this.id = id;
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids,
            StringList selects) throws MatrixException
    {
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (String id : ids)
        {
            if (context.record("bus", id) == null)
            {
                throw new MatrixException("No business object " + id);
            }
            list.add(context.select(id, selects));
        }
        return list;
    }

    /**
     * The lock argument is ignored in this stub, unlike the server's API, which locks the object
     * when lock is true.
     */
    public void checkoutFile(Context context, boolean lock, String format, String fileName, String directory)
            throws MatrixException
    {
        context.checkout(id, format, fileName, new File(directory));
    }

    public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException
    {
        context.setAttributes("bus", id, attributes);
    }
}
