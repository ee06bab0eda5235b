/*
 * Stand-in for the PLM server's client API (see README): a list of strings, used for selects and
 * their values.
 */
package matrix.util;

import java.util.Vector;

public class StringList extends Vector<String>
{
}
