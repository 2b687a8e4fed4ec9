package org.teldano.ocmg.wrappers;

/**
 * The {@code NodeInfo} class holds static information about nodes.
 */
public class NodeInfo
{
    private String name;
    private String osName;
    private String osVersion;
    private String osRelease;

    NodeInfo( String name, String osName, 
               String osVersion, String osRelease )
    {
        this.name = name;
        this.osName = osName;
        this.osVersion = osVersion;
        this.osRelease = osRelease;
    }

    /**
     * Returns the node's name.
     *
     * @return The name of the node.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the node's OS name.
     *
     * @return The OS name of the node.
     */
    public String getOsName()
    {
        return osName;
    }

    /**
     * Returns the node's OS version.
     *
     * @return The OS version of the node.
     */
    public String getOsVersion()
    {
        return osVersion;
    }

    /**
     * Returns the node's OS release.
     *
     * @return The OS release of the node.
     */
    public String getOsRelease()
    {
        return osRelease;
    }

    /**
     * Converts the object into a simple informative string.
     *
     * @return The string containing the node's full information.
     */
    public String toString()
    {
        return this.name + " (" + this.osName + " " + this.osVersion 
                + " " + this.osRelease + ")";
    }
}
