package org.teldano.ocmg.wrappers;

import org.teldano.ocmg.base.Token;

/**
 * The {@code ProcessDynamicInfo} class holds
 * dynamic information about a process.
 */
public class ProcessDynamicInfo
{
    private Token node;
    private int localId;
    private int schedulingState;
    private double totalTime;

    /**
     * Package-private; ProcessWrapper.getDynamicInfo builds it from the reply tokens in the order
     * node, local id, state, total time.
     */
    ProcessDynamicInfo( Token node, int localId, int schedulingState, double totalTime )
    {
        this.node = node;
        this.localId = localId;
        this.schedulingState = schedulingState;
        this.totalTime = totalTime;
    }

    /**
     * Gets the process' local identifier.
     *
     * @return The local identifier of the process.
     */
    public int getLocalId()
    {
        return this.localId;
    }

    /**
     * Gets the process node.
     *
     * @return The node {@code Token} the process belongs to.
     */
    public Token getNode()
    {
        return this.node;
    }

    /**
     * Gets the process' scheduling state.
     *
     * @return The scheduling state of the process.
     */
    public int getSchedulingState()
    {
        return this.schedulingState;
    }

    /**
     * Gets the process' total time spent running.
     *
     * @return The total time spent running by the process.
     */
    public double getTotalTime()
    {
        return this.totalTime;
    }

    /**
     * Converts the object into a simple informative string.
     *
     * @return The string containing the process' dynamic information.
     */
    public String toString()
    {
        // The node token is dereferenced here, so a null node makes this method throw
        // NullPointerException.
        return    "node=" + node.getValue() + ", localId=" + this.localId
                + ", state=" + this.schedulingState + ", time=" + this.totalTime;
    }
}
