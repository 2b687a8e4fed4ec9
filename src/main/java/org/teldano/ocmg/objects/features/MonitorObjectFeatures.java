/*
 * Common contract for monitor objects: a token, removal status, and two separate groups of lock,
 * try-lock and unlock calls.
 */
package org.teldano.ocmg.objects.features;

import org.teldano.ocmg.base.Token;

public interface MonitorObjectFeatures
{
    public Token getToken();
    
    public boolean isRemoved();
    
    public void lock();
    
    public boolean tryLock();
    
    public void unlock();
    
    public void singleLock();
    
    public boolean singleTryLock();
    
    public void singleUnlock();
}
