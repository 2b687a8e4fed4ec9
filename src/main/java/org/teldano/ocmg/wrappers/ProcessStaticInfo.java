package org.teldano.ocmg.wrappers;

import java.util.List;

/**
 * The {@code ProcessStaticInfo} class holds static
 * information about a process.
 */
public class ProcessStaticInfo
{
    private int globalId;
    private List<String> arguments;
    private int userId;
    private int groupId;

    /**
     * Package-private; getStaticInfo passes a list that it has just copied from the reply.
     */
    ProcessStaticInfo( int globalId, List<String> arguments, int userId, int groupId )
    {
        this.globalId = globalId;
        this.arguments = arguments;
        this.userId = userId;
        this.groupId = groupId;
    }

    /**
     * Returns the process command's arguments.
     *
     * @return The list of arguments.
     */
    public List<String> getArguments()
    {
        // This returns the stored list itself, so changes made by a caller show in this object.
        return arguments;
    }

    /**
     * Returns the process' global identifier.
     *
     * @return The global identifier of this process.
     */
    public int getGlobalId()
    {
        return globalId;
    }

    /**
     * Returns the process' group identifier.
     *
     * @return The group identifier of this process.
     */
    public int getGroupId()
    {
        return groupId;
    }

    /**
     * Returns the process' user identifier.
     *
     * @return The user identifier of this process.
     */
    public int getUserId()
    {
        return userId;
    }

    /**
     * Converts the object into a simple informative string.
     *
     * @return The string containing the process' static information.
     */
    public String toString()
    {
        // The global id is labelled rank, and the list's own brackets sit inside these ones. For
        // example, arguments a and b give "argv=[[a, b]]".
        return    "rank=" + globalId + ", argv=[" + this.arguments + "]"
                + ", uid=" + this.userId + ", gid=" + this.groupId;
    }
}
