/*
 * Middle level of the application hierarchy: holds a site and the node subtrees added to it, kept
 * in insertion order by the linked list.
 */
package org.teldano.ocmg.objects.apphierarchy;

import java.util.LinkedList;
import java.util.List;

import org.teldano.ocmg.objects.Site;

/**
 * A class to represent part of a tree of an application.
 * It is part of ApplicationTree class.
 */
public class SiteTree
{
    private Site site;
    private List<NodeTree> nodes;
    
    public SiteTree(Site site)
    {
        this.site = site;
        this.nodes = new LinkedList<NodeTree>(); 
    }
    
    public void addNodeTree(NodeTree tree)
    {
        this.nodes.add(tree);
    }
    
    public Site getSite()
    {
        return this.site;
    }
    
    public List<NodeTree> getNodeTree()
    {
        return this.nodes;
    }
    
    public String toString()
    {
        // Each node subtree's text gets a comma separator before all but the first, so nodes n1
        // with p1 and an empty n2 give "s1( n1( p1 ), n2(  ) )".
        String s = "";
        for (NodeTree tree : this.nodes)
        {
            if (s.length() > 0)
                s += ", ";
            s += tree.toString();
        }
        return this.site.getToken().getValue() + "( " + s + " )"; 
    }
}
