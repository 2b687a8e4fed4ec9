/*
 * Groups an application with the site subtrees beneath it and renders the whole hierarchy as
 * nested token text, each level written as its token value followed by its children in
 * parentheses.
 */
package org.teldano.ocmg.objects.apphierarchy;

import java.util.LinkedList;
import java.util.List;

import org.teldano.ocmg.objects.Application;

/**
 * A class to represent a tree of a single application.
 */
public class ApplicationTree
{
    private Application app;
    private List<SiteTree> sites;
    
    public ApplicationTree(Application app)
    {
        this.app = app;
        this.sites = new LinkedList<SiteTree>();
    }
    
    public void addSiteTree(SiteTree tree)
    {
        this.sites.add(tree);
    }
    
    public Application getApplication()
    {
        return this.app;
    }
    
    /**
     * Hands out the internal list itself, so a caller's additions or removals change this tree.
     */
    public List<SiteTree> getSiteTree()
    {
        return this.sites;
    }
    
    public String toString()
    {
        String s = "";
        for (SiteTree tree : this.sites)
        {
            if (s.length() > 0)
                s += ", ";
            s += tree.toString();
        }
        return this.app.getToken().getValue() + "( " + s + " )"; 
    }
}
