package org.teldano.ocmg.wrappers;

import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.ReplyFragment;

/**
 * The {@code ReplyIterator} interface provides
 * method for creating a map from the monitor's reply.
 *
 * @see org.teldano.ocmg.wrappers.Helpers#mapReply
 */
interface ReplyIterator<E>
{
    /**
     * Returns a map value object constructed from the given fragment.
     *
     * @param fragment The fragment the object is to be constructed from.
     * @return The constructed value object or {@code null}, if it cannot be constructed.
     * @throws MonitorException If the fragment can't be parsed.
     */
    public E iterateFragment( ReplyFragment fragment )
        throws MonitorException;
}
