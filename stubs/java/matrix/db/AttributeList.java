/*
 * Stand-in for the PLM server's client API (see README): the attribute values of one write.
 */
package matrix.db;

import java.util.Vector;

public class AttributeList extends Vector<Attribute>
{
}
