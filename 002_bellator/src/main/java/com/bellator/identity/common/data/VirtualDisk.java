/*
 * Holds an index, a capacity, a file name on a datastore, a version and a set of datastores, which
 * the single-datastore accessors treat as holding one entry. ObjectUtil builds equality and hash
 * codes from the getters marked AffectsEquals and AffectsHashCode: index, capacity, file name and
 * first datastore. setValues copies these from another VirtualDisk. Every datastore accessor locks
 * the same monitor, one per instance.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import java.util.HashSet;
import java.util.Set;

public class VirtualDisk extends AbstractDataObject implements VersionedObject {

   private int index;
   private long capacity;
   private String filenameOnDatastore;
   private Integer version;

   /**
    * This zero-length array serves only as the instance's monitor. getDatastore re-enters it
    * through getDatastores, which Java's reentrant monitors allow.
    */
   private byte[] dataStoreLock = new byte[0];
   private Set<Datastore> datastores;

   public VirtualDisk() {
      super();
   }

   public VirtualDisk(VirtualDisk vd) {
      super();
      setValues(vd);
   }

   @Override
   public void setValues(DataObject obj, boolean resetOwnedObjects) {
      super.setValues(obj, resetOwnedObjects);
      // The cast throws ClassCastException for anything but a VirtualDisk. Only the source's first
      // datastore is copied, so a source holding several ends with one here.
      setIndex(((VirtualDisk) obj).getIndex());
      setCapacity(((VirtualDisk) obj).getCapacity());
      setFilenameOnDatastore(((VirtualDisk) obj).getFilenameOnDatastore());
      setVersion(((VirtualDisk) obj).getVersion());
      setDatastore(((VirtualDisk) obj).getDatastore());
   }

   @Override
   public Integer getVersion() {
      return version;
   }

   @Override
   public void setVersion(Integer version) {
      this.version = version;
   }

   @Override
   public boolean equals(final Object obj) {
      return ObjectUtil.equalsViaAnnotations(this, obj);
   }

   @Override
   public int hashCode() {
      return ObjectUtil.hashCodeViaAnnotations(this);
   }

   @AffectsEquals
   @AffectsHashCode
   public int getIndex() {
      return index;
   }

   public void setIndex(final int index) {
      this.index = index;
   }

   @AffectsEquals
   @AffectsHashCode
   public long getCapacity() {
      return capacity;
   }

   public void setCapacity(final long capacity) {
      this.capacity = capacity;
   }

   @AffectsEquals
   @AffectsHashCode
   public String getFilenameOnDatastore() {
      return filenameOnDatastore;
   }

   public void setFilenameOnDatastore(final String filenameOnDatastore) {
      this.filenameOnDatastore = filenameOnDatastore;
   }

   @AffectsEquals
   @AffectsHashCode
   public Datastore getDatastore() {
      synchronized (dataStoreLock) {
         // When the set holds several entries, the one returned follows the set's iteration order;
         // for a HashSet that depends on hashing, not insertion.
         return getDatastores() != null
               && getDatastores().size() > 0 ? getDatastores().iterator().next() : null;
      }
   }

   public void setDatastore(final Datastore vmHost) {
      synchronized (dataStoreLock) {
         if (getDatastores() == null) {
            // A new set is sized for the single entry about to be added, or zero when the argument
            // is null.
            setDatastores(new HashSet<Datastore>(vmHost != null ? 1 : 0));
         } else {
            // Clearing keeps the same set object, so a set earlier passed to setDatastores is
            // emptied too.
            getDatastores().clear();
         }

         if (vmHost != null) {
            boolean doAdd = true;
            for (Datastore host : getDatastores()) {
               if (host.getId() == vmHost.getId()) {
                  doAdd = false;
                  break;
               }
            }

            if (doAdd) {
               getDatastores().add(vmHost);
            }
         }
      }
   }

   public Set<Datastore> getDatastores() {
      synchronized (dataStoreLock) {
         return this.datastores;
      }
   }

   public void setDatastores(final Set<Datastore> vmHosts) {
      synchronized (dataStoreLock) {
         this.datastores = vmHosts;
      }
   }

}
