package org.teldano.ocmg.objects;

import java.util.LinkedList;
import java.util.List;

import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.objects.features.NodeFeatures;
import org.teldano.ocmg.objects.features.TimerFeatures;
import org.teldano.ocmg.wrappers.TimerWrapper;

/**
 * A class to represent a timer.
 */
public class Timer extends MonitorObject implements TimerFeatures
{
    /**
     * Null until setPolicy is called; each constructor call reads whatever value is current at
     * that moment.
     */
    private static Policy sharedPolicy;
    
    private boolean enabled = false;
    
    public static void setPolicy(Policy policy)
    {
        // Stores a copy, so later changes to the caller's object do not reach timers created
        // afterwards.
        sharedPolicy = new Policy(policy);
    }
    
    /**
     * Creates a timer attached to selected objects.
     * @param monitor an OCM-G instance to work with.
     * @param millisecs timer interval.
     * @param objects objects to attach the timer to.
     * @throws ConnectionException if cannot connect to OCM-G.
     * @throws MonitorException if OCM-G returns an error response
     */
    public <T extends NodeFeatures> Timer(Monitor monitor, int millisecs, List<T> objects) throws ConnectionException, MonitorException
    {
        // Uses the shared policy, so setPolicy must run before construction for a timer to get a
        // non-null policy.
        super(sharedPolicy, monitor);
        
        // Select objects
        List<Token> nodes = MonitorObject.selectAll(objects);
        
        // Create timer
        Token token = TimerWrapper.create(monitor.getConnection(), millisecs, nodes);
        
        // Set fields
        setToken(token);
        // Marked attached only after the wrapper call returns; if creation throws, nothing is
        // flagged or cached.
        setAttached(true);
        
        // Update cache
        getMonitor().getObjectCache().put(this);
    }
    
    @Override
    public boolean isEnabled()
    {
        return enabled;
    }
    
    private void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public void delete() throws ConnectionException, MonitorException
    {
        // A timer that is already detached returns at once, without locking or contacting the
        // monitor.
        if (!isAttached())
            return;
        
        lock();
        
        try
        {
            // Check if removed
            checkPresence();
            
            // Create list of timers
            List<Timer> timers = new LinkedList<Timer>();
            timers.add(this);
            
            // Delete timer
            Timer.delete(getMonitor(), timers, false);
        }
        finally
        {
            unlock();
        }
    }
    
    public void enable() throws ConnectionException, MonitorException
    {
        // Returns early without locking when the local flag already says enabled.
        if (isEnabled())
            return;
        
        lock();
        
        try
        {
            // Check if removed
            checkPresence();
            
            // Create list of timers
            List<Timer> timers = new LinkedList<Timer>();
            timers.add(this);
            
            // Enable timer
            Timer.enable(getMonitor(), timers, false);
        }
        finally
        {
            unlock();
        }
    }
    
    public void disable() throws ConnectionException, MonitorException
    {
        // Returns early without locking when the local flag already says disabled.
        if (!isEnabled())
            return;
        
        lock();
        
        try
        {
            // Check if removed
            checkPresence();
            
            // Create list of timers
            List<Timer> timers = new LinkedList<Timer>();
            timers.add(this);
            
            // Disable timer
            Timer.disable(getMonitor(), timers, false);
        }
        finally
        {
            unlock();
        }
       
    }
    
    /**
     * Creates conditional service "serviceTimerHasExpired".
     * A parameter is automatically set to self.
     * @return conditional service.
     */
    public ConditionalServiceDesc serviceHasExpired()
    {
        // The service's single parameter is this timer's token, and its context is checked against
        // the shared base description.
        return new ConditionalServiceDesc(TimerWrapper.serviceTimerHasExpired(this.getToken()), MonitorObject.contextDescriptionBase);
    }
    
    /**
     * Deletes (detaches) specified timers from objects.
     * @param timers timers to delete.
     * @param required if true, all specified objects must lock.
     * @throws ConnectionException if cannot connect to OCM-G.
     */
    public static void delete(Monitor monitor, List<Timer> timers, boolean required) throws ConnectionException, MonitorException
    {
        // Lock
        LockInfo info = lock(monitor, timers, required, Timer.class);
        // With required false, this may be only a subset of the given timers; only these are
        // processed.
        List<Timer> locked = info.getObjects(); 
        
        try
        {
            // Check if removed
            checkPresence(locked);
            
            // Delete
            List<Token> tokens = MonitorObject.selectAll(locked);
            // If there is nothing to send, the monitor is not contacted and no flags change.
            if (!tokens.isEmpty())
            {
                TimerWrapper.delete(monitor.getConnection(), tokens);
                // Only timers that locked are marked detached; the others keep their state.
                for (Timer timer : locked)
                    timer.setAttached(false);
            }
        }
        finally
        {
            // Unlock
            info.unlock();
        }
    }
    
    /**
     * Enables specified timers.
     * @param timers timers to enable.
     * @param required if true, all specified objects must lock.
     * @throws ConnectionException if cannot connect to OCM-G.
     */
    public static void enable(Monitor monitor, List<Timer> timers, boolean required) throws ConnectionException, MonitorException
    {
        // Lock
        LockInfo info = lock(monitor, timers, required, Timer.class);
        List<Timer> locked = info.getObjects(); 
        
        try
        {
            // Check if removed
            checkPresence(locked);
            
            // Enable
            List<Token> tokens = MonitorObject.selectDisabled(locked);
            if (!tokens.isEmpty())
            {
                TimerWrapper.enable(monitor.getConnection(), tokens);
                // Every locked timer is flagged enabled, including any that were already enabled.
                for (Timer timer : locked)
                    timer.setEnabled(true);
            }
        }
        finally
        {
            // Unlock
            info.unlock();
        }
    }
    
    /**
     * Disables specified timers.
     * @param timers timers to disable.
     * @param required if true, all specified objects must lock.
     * @throws ConnectionException if cannot connect to OCM-G.
     */
    public static void disable(Monitor monitor, List<Timer> timers, boolean required) throws ConnectionException, MonitorException
    {
        // Lock
        LockInfo info = lock(monitor, timers, required, Timer.class);
        List<Timer> locked = info.getObjects(); 
        
        try
        {
            // Check if removed
            checkPresence(locked);
            
            // Disable
            List<Token> tokens = MonitorObject.selectEnabled(locked);
            if (!tokens.isEmpty())
            {
                TimerWrapper.disable(monitor.getConnection(), tokens);
                // Every locked timer is flagged disabled, including any that were already
                // disabled.
                for (Timer timer : locked)
                    timer.setEnabled(false);
            }
        }
        finally
        {
            // Unlock
            info.unlock();
        }
    }
}
