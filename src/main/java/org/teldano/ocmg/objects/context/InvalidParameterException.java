package org.teldano.ocmg.objects.context;

/**
 * Exception to be thrown if a parameter cannot be used in given context.
 */
public class InvalidParameterException extends Exception
{
    /**
     * A fixed serial version keeps serialized instances compatible across recompiles.
     */
    private static final long serialVersionUID = 3034312903183358699L;

    public InvalidParameterException(String msg)
    {
        super(msg);
    }
}
