/*
 * Turns numbers and named or positional references into parameter objects whose getValue yields
 * their text form, checking references against the stored description. Each factory captures its
 * argument in an anonymous object, fixing the value at creation.
 */
package org.teldano.ocmg.objects.context;

/**
 * A class to represent a context.
 * A context is read-only - no context parameter can be added or modified.  
 */
public class Context
{
    /**
     * Held by reference, so names added to the description later are accepted by later calls.
     */
    private ContextDescription description;
    
    public Context(ContextDescription description)
    {
        this.description = description;
    }
    
    public IntegerParameter createIntegerParameter(final int value) throws InvalidParameterException
    {
        return new IntegerParameter()
        {
            public String getValue()
            {
                return Integer.toString(value);
            }
        };
    }
    
    public DoubleParameter createDoubleParameter(final double value) throws InvalidParameterException
    {
        return new DoubleParameter()
        {
            public String getValue()
            {
                return Double.toString(value);
            }
        };
    }
    
    public ContextParameter createContextParameter(final String name) throws InvalidParameterException
    {
        // With the default description "node" passes and renders as "$node"; unregistered names
        // throw.
        if (!this.description.validateParameter(name))
            throw new InvalidParameterException("Unknown context parameter.");
        
        return new ContextParameter()
        {
            public String getValue()
            {
                return "$" + name;
            }
        };
    }
    
    public PositionalParameter createPositionalParameter(final int index) throws InvalidParameterException
    {
        // Refused unless the description's flag is on; index 2 then renders as "$par2", with no
        // range check on the index.
        if (!this.description.supportsPositionalParameter())
            throw new InvalidParameterException("Context does not support positional parameters.");
        
        return new PositionalParameter()
        {
            public String getValue()
            {
                return "$par" + Integer.toString(index);
            }
        };
    }
}
