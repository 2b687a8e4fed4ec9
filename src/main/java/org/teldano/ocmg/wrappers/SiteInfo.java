package org.teldano.ocmg.wrappers;

/**
 * The {@code SiteInfo} class holds static information about sites.
 */
public class SiteInfo
{
    private String name;

    SiteInfo( String name )
    {
        this.name = name;
    }

    /**
     * Returns the site's name.
     *
     * @return The name of the site.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Converts the object into a simple informative string.
     *
     * @return The site's name.
     */
    public String toString()
    {
        return this.name;
    }
}
