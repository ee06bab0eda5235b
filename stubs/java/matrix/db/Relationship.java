/*
 * Stand-in for the PLM server's client API (see README): a relationship of the store.
 */
package matrix.db;

import matrix.util.MatrixException;

public class Relationship
{
    private final String id;

    public Relationship(String id)
    {
        this.id = id;
    }

    public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException
    {
        context.setAttributes("rel", id, attributes);
    }
}
