package org.teldano.ocmg.objects;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.objects.context.ContextDescription;
import org.teldano.ocmg.objects.features.Attachable;
import org.teldano.ocmg.objects.features.Enablable;
import org.teldano.ocmg.objects.features.MonitorObjectFeatures;

/**
 * The base class for all monitor objects. It keeps
 * a reference to the monitor ({@link Monitor}), actual connection information,
 * and policies that describe how objects present at the monitor should behave.
 * It also has a token value that identifies this object at the monitor, and
 * provides several methods to facilitate object locking.
 * <p>
 * Constructors of this class are package-private, so applications can not
 * instantiate it directly. In order to use monitor objects, applications
 * should instead use interface classes, like {@link NodeFeatures}.
 * 
 * @see Monitor
 * @see Policy
 */
public class MonitorObject implements Cacheable, MonitorObjectFeatures, Attachable {

    // Core components
    private Monitor monitor;
    private Connection con;

    private Policy policy;
    private String collectionName;

    // Attached objects have a token value assigned
    private Token token;

    // Locks for the objects
    private ReentrantLock lock;
    private Lock collectionReadLock;

    // Indicates if the object was removed
    private boolean removed;

    // Indicates if an object is in use
    private boolean attached;

    // Default context description shared by monitor objects
    protected static ContextDescription contextDescriptionBase = ContextDescription.createDefault();

    /**
     * Creates a monitor object with a token value initialized to
     * <code>null</code>.
     */
    MonitorObject(Policy policy, Monitor monitor) {
        this(policy, monitor, null);
    }

    /**
     * Creates a monitor object and sets the token value.
     */
    MonitorObject(Policy policy, Monitor monitor, Token token) {
        this.monitor = monitor;
        con = monitor.getConnection();

        // Set the token of the object if it is known.
        this.token = token;

        this.policy = monitor.setupPolicy(policy);
        this.collectionName = getCollectionName(getClass());

        // Initialize internal object status and locks
        attached = false;
        lock = new ReentrantLock();
        collectionReadLock = monitor.getCollectionLock(getClass()).readLock();
    }

    static String getCollectionName(Class clazz) {
        return clazz.getSimpleName();
    }

    /**
     * Returns the connection associated with the object.
     */
    public Connection getConnection() {
        return con;
    }

    /**
     * Returns the monitor which is associated with the object.
     */
    public Monitor getMonitor() {
        return monitor;
    }

    /**
     * Returns the policy of the object.
     */
    public Policy getPolicy() {
        return policy;
    }

    /**
     * Returns the token value. If the object is not attached, it can be
     * <code>null</code>.
     */
    public Token getToken() {
        return token;
    }

    void setToken(Token token) {
        this.token = token;
    }

    /**
     * Indicates if the object is attached to the monitor.
     */
    public boolean isAttached() {
        return attached;
    }

    void setAttached(boolean value) {
        attached = value;

        // If detached and policy is to automatically remove detached objects,
        // delete this object.
        if (!value && policy.getAutomaticRemove()) {
            remove(collectionName);
        }
    }

    /**
     * Indicates if the object is removed from the monitor. This returns true
     * only if the object was removed with {@link #remove(String)}.
     */
    public boolean isRemoved() {
        return removed;
    }

    /**
     * Returns {@link #getToken()}.getValue() if {@link #getToken()} is not
     * <code>null</code>, or <code>"null"</code> string otherwise.
     */
    @Override
    public String toString() {
        return token != null ? token.getValue() : "null";
    }

    /**
     * Locks this object together with a shared read lock on the collection of
     * objects of the same type.
     * <p>
     * Should be released with {@link #unlock()}. If only this object needs to
     * be locked, {@link #singleLock()} can be used instead.
     */
    public void lock() {
        collectionReadLock.lock();
        lock.lock();
    }

    /**
     * Tries to lock this object together with a shared read lock on the
     * collection of objects of the same type.
     * <p>
     * Should be released with {@link #unlock()}. If only this object needs to
     * be locked, {@link #singleTryLock()} can be used instead.
     */
    public boolean tryLock() {
        if (collectionReadLock.tryLock()) {
            if (lock.tryLock()) {
                return true;
            }
            collectionReadLock.unlock();
        }
        return false;
    }

    /**
     * Unlocks the objects after
     * {@link #lock()} or
     * {@link #tryLock()}.
     */
    public void unlock() {
        lock.unlock();
        collectionReadLock.unlock();
    }

    /**
     * Locks only this object, without locking its collection.
     * <p>
     * When the collection must stay consistent, {@link #lock()} and
     * {@link #unlock()} should be used instead.
     */
    public void singleLock() {
        lock.lock();
    }

    /**
     * Tries to lock only this object, without locking its collection.
     * <p>
     * When the collection must stay consistent, {@link #tryLock()} and
     * {@link #unlock()} should be used instead.
     */
    public boolean singleTryLock() {
        return lock.tryLock();
    }

    /**
     * Unlocks the object after {@link #singleLock()} or
     * {@link #singleTryLock()}.
     */
    public void singleUnlock() {
        lock.unlock();
    }

    // Removes the object from the object cache
    protected void remove(String collection) {
        if (collection != null) {
            getMonitor().getObjectCache().removeAndRemoveFromCollection(collection, this);
        } else {
            getMonitor().getObjectCache().remove(this);
        }
        removed = true;
    }

    protected void checkPresence()
            throws ObjectRemovedException {
        if (isRemoved()) {
            throw new ObjectRemovedException();
        }
    }

    protected static <T extends MonitorObjectFeatures> void checkPresence(List<T> objects)
            throws ObjectRemovedException {
        for (MonitorObjectFeatures object : objects) {
            if (object.isRemoved()) {
                throw new ObjectRemovedException();
            }
        }
    }

    /**
     * Returns a unique name by which the object can be identified in a
     * database. In this case, token value. If
     * {@link #getToken()} is
     * <code>null</code>, <code>"null"</code> string is returned.
     */
    public String getSelectValue() {
        return token != null ? token.getValue() : "null";
    }

    /**
     * Returns a unique name by which the object can be identified in a object
     * cache. In this case, token value. If
     * {@link #getToken()} is
     * <code>null</code>, <code>"null"</code> string is returned.
     */
    public String getCacheName() {
        return token != null ? token.getValue() : "null";
    }

    static <T extends MonitorObjectFeatures> LockInfo<T> lock(Monitor monitor,
            List<T> objects, boolean all, Class clazz) {
        return new LockInfo<>(monitor.getCollectionLock(clazz), objects, all, clazz);
    }

    /**
     * Applies an {@link ObjectSelector} on a list of selectable objects and
     * returns a list of token values of selected objects. If {@code objects} is
     * <code>null</code>, an empty list is returned.
     */
    public static <T extends MonitorObjectFeatures> List<Token> select(List<T> objects,
            ObjectSelector<T> selector) {
        List<Token> tokens = new LinkedList<>();
        if (objects != null) {
            for (MonitorObjectFeatures object : objects) {
                if (selector.selectObject((T) object)) {
                    tokens.add(object.getToken());
                }
            }
        }
        return tokens;
    }

    /**
     * Filters a list of monitor objects and returns all of them as a list of
     * token values.
     */
    public static <T extends MonitorObjectFeatures> List<Token> selectAll(List<T> objects) {
        return select(objects,
                new ObjectSelector<T>() {
                    @Override
                    public boolean selectObject(T object) {
                        return true;
                    }
                });
    }

    /**
     * Filters a list of attachable monitor objects and returns attached objects
     * as a list of token values.
     */
    public static <T extends MonitorObjectFeatures & Attachable> List<Token> selectAttached(List<T> objects) {
        return select(objects,
                new ObjectSelector<T>() {
                    @Override
                    public boolean selectObject(T object) {
                        return object.isAttached();
                    }
                });
    }

    /**
     * Filters a list of attachable monitor objects and returns detached objects
     * as a list of token values.
     */
    public static <T extends MonitorObjectFeatures & Attachable> List<Token> selectDetached(List<T> objects) {
        return select(objects,
                new ObjectSelector<T>() {
                    @Override
                    public boolean selectObject(T object) {
                        return !object.isAttached();
                    }
                });
    }

    /**
     * Filters a list of enablable monitor objects and returns enabled objects
     * as a list of token values.
     */
    public static <T extends MonitorObjectFeatures & Enablable> List<Token> selectEnabled(List<T> objects) {
        return select(objects,
                new ObjectSelector<T>() {
                    @Override
                    public boolean selectObject(T object) {
                        return object.isEnabled();
                    }
                });
    }

    /**
     * Filters a list of enablable monitor objects and returns disabled objects
     * as a list of token values.
     */
    public static <T extends MonitorObjectFeatures & Enablable> List<Token> selectDisabled(List<T> objects) {
        return select(objects,
                new ObjectSelector<T>() {
                    @Override
                    public boolean selectObject(T object) {
                        return !object.isEnabled();
                    }
                });
    }

    protected <T extends MonitorObject> List<T> createChunk(String collectionName, boolean allObjects) {
        List<T> objects = new LinkedList<>();
        if (allObjects) {
            ObjectCache cache = getMonitor().getObjectCache();
            synchronized (cache) {
                for (Object o : cache.getCollection(collectionName)) {
                    objects.add((T) o);
                }
            }
        } else {
            objects.add((T) this);
        }
        return objects;
    }
}
