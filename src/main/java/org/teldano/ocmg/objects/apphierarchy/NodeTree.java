/*
 * Leaf level of the application hierarchy: pairs a node with the processes added through
 * addProcess and prints them as token values.
 */
package org.teldano.ocmg.objects.apphierarchy;

import java.util.LinkedList;
import java.util.List;

import org.teldano.ocmg.objects.Node;
import org.teldano.ocmg.objects.Process;

/**
 * A class to represent part of a tree of an application.
 * It is part of SiteTree class.
 */
public class NodeTree
{
    private Node node;
    private List<Process> processes;
    
    public NodeTree(Node node)
    {
        this.node = node;
        this.processes = new LinkedList<Process>(); 
    }
    
    public void addProcess(Process process)
    {
        this.processes.add(process);
    }
    
    public Node getNode()
    {
        return this.node;
    }
    
    public List<Process> getProcessList()
    {
        return this.processes;
    }
    
    public String toString()
    {
        String s = "";
        for (Process process : this.processes)
        {
            if (s.length() > 0)
                s += ", ";
            s += process.getToken().getValue();
        }
        // For node token n1 with processes p1 and p2 this gives "n1( p1, p2 )"; with no processes
        // it gives "n1(  )", with two spaces.
        return this.node.getToken().getValue() + "( " + s + " )"; 
    }
}
