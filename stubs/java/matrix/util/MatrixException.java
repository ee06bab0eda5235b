/*
 * Stand-in for the PLM server's client API (see README): the checked exception of every failed
 * call to the store.
 */
package matrix.util;

public class MatrixException extends Exception
{
    public MatrixException(String message)
    {
        super(message);
    }
}
