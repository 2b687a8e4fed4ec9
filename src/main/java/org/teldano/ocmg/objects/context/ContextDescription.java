/*
 * Lists the parameter names a context accepts and whether positional parameters are allowed;
 * Context consults both when building references.
 */
package org.teldano.ocmg.objects.context;

import java.util.HashSet;
import java.util.Set;

/**
 * A class to store a context description.
 */
public class ContextDescription
{
    private Set<String> validParameters;
    private boolean flagPositionalParameter;
    
    public ContextDescription()
    {
        this.validParameters = new HashSet<String>();
        this.flagPositionalParameter = false;
    }
    
    public static ContextDescription createDefault()
    {
        // The default accepts site, node, thread, process and time, with positional parameters
        // left off.
        ContextDescription desc = new ContextDescription();
        
        desc.addParameter("site");
        desc.addParameter("node");
        desc.addParameter("thread");
        desc.addParameter("process");
        desc.addParameter("time");
        
        return desc;
    }
    
    public void addParameter(String name)
    {
        this.validParameters.add(name);
    }
    
    public void enablePositionalParameter(boolean flag)
    {
        this.flagPositionalParameter = flag;
    }
    
    public boolean validateParameter(String name)
    {
        // Exact, case-sensitive set lookup; adding a name twice has no further effect.
        return this.validParameters.contains(name);
    }
    
    public boolean supportsPositionalParameter()
    {
        return this.flagPositionalParameter;
    }
}
