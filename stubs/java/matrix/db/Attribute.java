/*
 * Stand-in for the PLM server's client API (see README): one attribute value to write.
 */
package matrix.db;

public class Attribute
{
    final AttributeType type;
    final String value;

    public Attribute(AttributeType type, String value)
    {
        this.type = type;
        this.value = value;
    }
}
