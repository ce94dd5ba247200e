/*
 * Keeps the server's access scopes, each an AccessManagerCore keyed by scope name, together with a
 * map from resource handler keys to the access managers whose scopes cover each handler, and
 * mirrors both into the stash service. initialise either registers a new persisted map or reads
 * the stored one back, then reads each per-scope stash entry with a few reads in flight and
 * rebuilds the resource map once every scope is loaded. Mutating methods change the maps under
 * this object's monitor and then write a fresh PersistedAccessManagerMap snapshot. Reactor
 * callbacks take the same monitor through synchronized blocks on AccessManagerMap.this.
 */
package com.evdador.iot.server.core;

import com.evdador.iot.server.AccessManager;
import com.evdador.iot.server.AccessManager.AccessFlags;
import com.evdador.iot.server.InvalidAuthorityException;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.reaction.Deferrable;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.stash.StashObjectEntry;
import com.evdador.stash.StashService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AccessManagerMap
{

   /**
    * Stash id holding the persisted form of the whole map, which is the scope names and the
    * resource handler paths with their scope names.
    */
   private static final String ACCESS_MANAGER_MAP_STASH_ID =
      "com.evdador.iot.server.core.AccessManagerMap";
   /**
    * Prefix for per-scope stash ids, so a scope named "lamp" is stored under this prefix followed
    * by "lamp".
    */
   private static final String ACCESS_MANAGER_ROOT_STASH_ID =
      "com.evdador.iot.server.core.AccessManager.";

   private final Reactor reactor;
   private final StashService stashService;

   /**
    * createAccessManager adds a manager here before its stash registration finishes, and the
    * registration errback removes it again.
    */
   private final Map<String, AccessManagerCore> accessScopeMap;
   /**
    * removeFromAccessScope drops a key once its set becomes empty, so getAccessScopes and
    * getAccessPermissions then find no entry for that handler.
    */
   private final Map<ResourceHandlerKey, Set<AccessManagerCore>> resourceAccessMap;

   /**
    * Stays null until initialise registers or reads the map entry, and commitToStash writes
    * nothing while it is null.
    */
   private StashObjectEntry<PersistedAccessManagerMap> accessManagerMapStashEntry;


   AccessManagerMap ( Reactor reactor, StashService stashService )
   {
      this.reactor = reactor;
      this.stashService = stashService;

      accessScopeMap = new HashMap<String, AccessManagerCore> ();
      resourceAccessMap =
         new HashMap<ResourceHandlerKey, Set<AccessManagerCore>> ();
      accessManagerMapStashEntry = null;

   }


   /**
    * Returns a deferred that completes with this map once the stored state has been loaded or the
    * new entry registered. Exceptions thrown while the read is being started come back as a failed
    * deferred rather than being thrown.
    */
   synchronized Deferred<AccessManagerMap> initialise ()
   {
      String description;
      PersistedAccessManagerMap accessManagerMap;

      if ( stashService.hasStashId ( ACCESS_MANAGER_MAP_STASH_ID ) ) {
         try {

            // Re-read the stashed access manager map.
            accessManagerMapStashEntry =
               stashService.getStashObjectEntry ( ACCESS_MANAGER_MAP_STASH_ID,
                  PersistedAccessManagerMap.class );
            Deferred<AccessManagerMap> deferredSetup = reactor.newDeferred ();
            // The returned deferredSetup is completed by the read handlers, not by the deferred
            // that this read produces.
            accessManagerMapStashEntry.getCurrentValue ().addDeferrable (
               new AccessManagerMapReadCallbackHandler ( deferredSetup ), true );
            return (deferredSetup);
         }
         catch ( Exception ex ) {
            return reactor.failDeferred ( ex );
         }
      }
      else {

         // Register the new access manager map.
         description = "Evdador IoT server access manager map.";
         // Snapshot of both maps as they stand now, which is what the new stash entry first
         // stores.
         accessManagerMap =
            new PersistedAccessManagerMap ( accessScopeMap, resourceAccessMap );
         return stashService
            .registerStashObjectId ( ACCESS_MANAGER_MAP_STASH_ID, description,
               accessManagerMap )
            .addDeferrable ( new AccessManagerMapRegisteredCallbackHandler () );
      }
   }


   /**
    * On success it stores the registered entry so that later commits are written, and it makes
    * this map the result of initialise. On failure it rethrows the exception so the failure passes
    * down the chain.
    */
   private final class AccessManagerMapRegisteredCallbackHandler
      implements
      Deferrable<StashObjectEntry<PersistedAccessManagerMap>, AccessManagerMap>
   {

      @Override
      public AccessManagerMap onCallback (
         Deferred<StashObjectEntry<PersistedAccessManagerMap>> deferredResult,
         StashObjectEntry<PersistedAccessManagerMap> stashObjectEntry )
      {
         // The callback can run outside the synchronized initialise call, so the field write takes
         // the map's monitor like every other access to it.
         synchronized ( AccessManagerMap.this ) {
            accessManagerMapStashEntry = stashObjectEntry;
            return (AccessManagerMap.this);
         }
      }


      @Override
      public AccessManagerMap onErrback (
         Deferred<StashObjectEntry<PersistedAccessManagerMap>> deferredResult,
         Exception exception ) throws Exception
      {
         throw (exception);
      }
   }


   /**
    * Reports the outcome only through deferredSetup, and its own Boolean result is always null.
    */
   private final class AccessManagerMapReadCallbackHandler
      implements
      Deferrable<PersistedAccessManagerMap, Boolean>
   {

      private final Deferred<AccessManagerMap> deferredSetup;


      AccessManagerMapReadCallbackHandler (
         Deferred<AccessManagerMap> deferredSetup )
      {
         this.deferredSetup = deferredSetup;
      }


      @Override
      public Boolean onCallback (
         Deferred<PersistedAccessManagerMap> deferredResult,
         PersistedAccessManagerMap persistedMap ) throws Exception
      {
         // With no scope names, the resource handler paths are not read. Each path only keeps
         // scopes found in accessScopeMap, so none would survive anyway.
         if ( persistedMap.getAccessScopeNames ().isEmpty () ) {
            deferredSetup.callback ( AccessManagerMap.this );
         }
         else {
            new AccessManagerEntryReadHandler ().initiateReads (
               deferredSetup, persistedMap );
         }
         return (null);
      }


      @Override
      public Boolean onErrback (
         Deferred<PersistedAccessManagerMap> deferredResult, Exception ex )
      {
         deferredSetup.errback ( ex );
         return (null);
      }
   }

   // Number of concurrent read operations for pending access managers.
   private static final int CONCURRENT_ACCESS_MANAGER_READS = 4;


   /**
    * One instance is the callback for every per-scope read, and the reads share the scope-name
    * iterator. initiateReads starts up to CONCURRENT_ACCESS_MANAGER_READS reads, and each finished
    * read starts the next, so for ten names reads one to four start at once and each completion
    * starts one of five to ten. deferredSetup is set to null after it fires, so only the first
    * success or failure reaches it.
    */
   private final class AccessManagerEntryReadHandler
      implements
      Deferrable<PersistedAccessManager, Boolean>
   {

      private Deferred<AccessManagerMap> deferredSetup;
      private PersistedAccessManagerMap persistedMap;
      private Iterator<String> accessScopeNameIter;


      private void initiateReads (
         Deferred<AccessManagerMap> deferredSetup,
         PersistedAccessManagerMap persistedMap )
      {
         // If starting a read throws, setup fails here. Reads that were already started still run
         // their callbacks, but those find deferredSetup null and leave it alone.
         try {
            this.deferredSetup = deferredSetup;
            this.persistedMap = persistedMap;
            this.accessScopeNameIter =
               persistedMap.getAccessScopeNames ().iterator ();
            // With fewer names than the limit, for example two, only two reads start and the
            // remaining iterations do nothing.
            for ( int i = 0; i < CONCURRENT_ACCESS_MANAGER_READS; i++ ) {
               if ( accessScopeNameIter.hasNext () ) {
                  String accessScopeName = accessScopeNameIter.next ();
                  String stashId =
                     ACCESS_MANAGER_ROOT_STASH_ID + accessScopeName;
                  stashService
                     .getStashObjectEntry ( stashId,
                        PersistedAccessManager.class )
                     .getCurrentValue ().addDeferrable ( this, true );
               }
            }
         }
         catch ( Exception ex ) {
            deferredSetup.errback ( ex );
            this.deferredSetup = null;
         }
      }


      @Override
      public Boolean onCallback (
         Deferred<PersistedAccessManager> deferredResult,
         PersistedAccessManager persistedAccessManager )
      {
         synchronized ( AccessManagerMap.this ) {
            try {

               // Create access scope entries for each of the initialised access
               // managers.
               String accessScopeName =
                  persistedAccessManager.getAccessScopeName ();
               String stashId =
                  ACCESS_MANAGER_ROOT_STASH_ID + accessScopeName;
               // The entry is looked up again by its per-scope id so that the new
               // AccessManagerCore is given the stash entry for its own scope.
               StashObjectEntry<PersistedAccessManager> stashObjectEntry =
                  stashService.getStashObjectEntry ( stashId,
                     PersistedAccessManager.class );
               AccessManagerCore accessManager =
                  new AccessManagerCore ( reactor, persistedAccessManager,
                     AccessManagerMap.this, stashObjectEntry );
               // This puts the map's size one step toward the completion test below.
               accessScopeMap.put ( accessScopeName, accessManager );

               // Fetch the next access manager entry.
               if ( accessScopeNameIter.hasNext () ) {
                  accessScopeName = accessScopeNameIter.next ();
                  stashId = ACCESS_MANAGER_ROOT_STASH_ID + accessScopeName;
                  stashService
                     .getStashObjectEntry ( stashId,
                        PersistedAccessManager.class )
                     .getCurrentValue ().addDeferrable ( this, true );
               }

               // If all access manager entries have been read and built,
               // construct the access manager map using the contents of the
               // persisted access map.
               else if ( accessScopeMap.size () == persistedMap
                  .getAccessScopeNames ().size () ) {
                  if ( !persistedMap.getResourceHandlerPaths ().isEmpty () ) {
                     Iterator<String[]> resourcePathsIter =
                        persistedMap.getResourceHandlerPaths ().iterator ();
                     Iterator<String[]> accessScopesIter =
                        persistedMap.getResourceAccessScopes ().iterator ();
                     // The two lists are parallel, so the i-th handler path pairs with the i-th
                     // array of scope names. The loop stops at the end of the shorter list.
                     while ( resourcePathsIter.hasNext ()
                        && accessScopesIter.hasNext () ) {
                        String[] resourceHandlerPath = resourcePathsIter.next ();
                        String[] resourceAccessScopes =
                           accessScopesIter.next ();
                        Set<AccessManagerCore> scopeSet =
                           new HashSet<AccessManagerCore> ();
                        for ( String resourceScopeName : resourceAccessScopes ) {
                           AccessManagerCore scopeManager =
                              accessScopeMap.get ( resourceScopeName );
                           // Scope names with no loaded manager are skipped, and a path whose
                           // scopes are all missing gets no entry at all.
                           if ( scopeManager != null ) {
                              scopeSet.add ( scopeManager );
                           }
                        }
                        if ( !scopeSet.isEmpty () ) {
                           resourceAccessMap.put (
                              ResourceHandlerKey.create (
                                 resourceHandlerPath ), scopeSet );
                        }
                     }
                  }
                  // deferredSetup may already have failed through an errback, in which case it is
                  // null and is not fired twice.
                  if ( deferredSetup != null ) {
                     deferredSetup.callback ( AccessManagerMap.this );
                     deferredSetup = null;
                  }
               }
            }
            catch ( Exception ex ) {
               if ( deferredSetup != null ) {
                  deferredSetup.errback ( ex );
                  deferredSetup = null;
               }
            }
            return (null);
         }
      }


      @Override
      public Boolean onErrback (
         Deferred<PersistedAccessManager> deferredResult, Exception exception )
      {
         // Only the first failure is reported. The failed scope is never added to accessScopeMap,
         // so the completion test in onCallback cannot succeed afterwards.
         if ( deferredSetup != null ) {
            deferredSetup.errback ( exception );
            deferredSetup = null;
         }
         return (null);
      }
   }


   /**
    * An existing scope is returned only when the token matches; otherwise a new manager is created
    * and registered in the stash. A token mismatch is thrown directly rather than returned as a
    * failed deferred.
    */
   synchronized Deferred<AccessManager> createAccessManager (
      String accessScopeName, byte[] authorityToken )
      throws InvalidAuthorityException
   {
      AccessManagerCore accessManager = accessScopeMap.get ( accessScopeName );

      if ( accessManager != null ) {
         if ( accessManager.isAuthorityToken ( authorityToken ) == false ) {
            throw (new InvalidAuthorityException (
               "Access scope + '" + accessScopeName +
                  "' already assigned with a different authority token." ));
         }
         else {
            // The existing manager is wrapped by reactor.callDeferred so that both branches hand
            // back the same deferred type.
            return (reactor.callDeferred ( accessManager ));
         }
      }
      else {
         final String description;

         accessManager =
            new AccessManagerCore ( reactor, accessScopeName, authorityToken,
               AccessManagerMap.this );
         // The manager is added before registration completes, so a second call for the same name
         // in the meantime finds it and checks the token instead of registering the scope again.
         accessScopeMap.put ( accessScopeName, accessManager );
         String stashId = ACCESS_MANAGER_ROOT_STASH_ID + accessScopeName;
         description =
            "Evdador IoT server access manager for '" + accessScopeName
               + "' access scope.";
         return stashService
            .registerStashObjectId ( stashId, description,
               accessManager.getPersistedAccessManager () )
            .addDeferrable (
               new AccessManagerRegisteredCallbackHandler ( accessManager ) );
      }
   }


   /**
    * On success it attaches the new stash entry to the manager and commits the updated map. On
    * failure it withdraws the scope added by createAccessManager and rethrows.
    */
   private final class AccessManagerRegisteredCallbackHandler
      implements
      Deferrable<StashObjectEntry<PersistedAccessManager>, AccessManager>
   {

      private final AccessManagerCore accessManager;


      AccessManagerRegisteredCallbackHandler (
         AccessManagerCore accessManager )
      {
         this.accessManager = accessManager;
      }


      @Override
      public AccessManager onCallback (
         Deferred<StashObjectEntry<PersistedAccessManager>> deferredResult,
         StashObjectEntry<PersistedAccessManager> stashObjectEntry )
      {
         synchronized ( AccessManagerMap.this ) {
            accessManager.setStashObjectEntry ( stashObjectEntry );
            // The commit's deferred is discarded, so createAccessManager resolves without waiting
            // for the map write.
            commitToStash ().discard ();
            return (accessManager);
         }
      }


      @Override
      public AccessManager onErrback (
         Deferred<StashObjectEntry<PersistedAccessManager>> deferredResult,
         Exception exception ) throws Exception
      {
         synchronized ( AccessManagerMap.this ) {
            accessScopeMap.remove ( accessManager.getAccessScopeName () );
            throw (exception);
         }
      }
   }


   /**
    * The token must carry the AUTHORITY flag for this scope. The manager is removed from the scope
    * map and from every resource set, and its per-scope stash id is invalidated. The returned
    * deferred tracks the map commit.
    */
   synchronized Deferred<Boolean> removeAccessManager (
      String accessScopeName, byte[] authorityToken )
      throws InvalidAuthorityException
   {
      AccessManagerCore accessManager = accessScopeMap.get ( accessScopeName );

      if ( accessManager == null ) {
         // An unknown scope yields false without any authority check and without writing the map.
         return (reactor.callDeferred ( false ));
      }
      else {
         if ( !accessManager.getAccessPermissions ( authorityToken )
            .contains ( AccessFlags.AUTHORITY ) ) {
            throw (new InvalidAuthorityException (
               "Specified authority token does not have authority permissions" ));
         }
         accessScopeMap.remove ( accessScopeName );
         for ( Set<AccessManagerCore> accessScopes : resourceAccessMap
            .values () ) {
            accessScopes.remove ( accessManager );
         }
         final String stashId = ACCESS_MANAGER_ROOT_STASH_ID
            + accessScopeName;
         stashService.invalidateStashId ( stashId ).discard ();
      }
      return (commitToStash ());
   }


   synchronized AccessManager getAccessManager ( String accessScopeName )
   {
      return (accessScopeMap.get ( accessScopeName ));
   }


   /**
    * Creates a handler's set on first use and commits only when the manager was not already in it,
    * so adding the same manager twice returns false the second time and writes nothing.
    */
   synchronized boolean addToAccessScope (
      ResourceHandler resourceHandler, AccessManagerCore accessManager )
   {
      ResourceHandlerKey resourceHandlerKey =
         ResourceHandlerKey.create ( resourceHandler );
      Set<AccessManagerCore> accessScopes =
         resourceAccessMap.get ( resourceHandlerKey );
      if ( accessScopes == null ) {
         accessScopes = new HashSet<AccessManagerCore> ();
         resourceAccessMap.put ( resourceHandlerKey, accessScopes );
      }
      if ( accessScopes.contains ( accessManager ) == false ) {
         accessScopes.add ( accessManager );
         commitToStash ().discard ();
         return (true);
      }
      else {
         return (false);
      }
   }


   synchronized boolean removeFromAccessScope (
      ResourceHandler resourceHandler, AccessManagerCore accessManager )
   {
      ResourceHandlerKey resourceHandlerKey =
         ResourceHandlerKey.create ( resourceHandler );
      Set<AccessManagerCore> accessScopes =
         resourceAccessMap.get ( resourceHandlerKey );
      if ( (accessScopes != null) && (accessScopes.contains ( accessManager )) ) {
         accessScopes.remove ( accessManager );
         if ( accessScopes.isEmpty () ) {
            resourceAccessMap.remove ( resourceHandlerKey );
         }
         commitToStash ().discard ();
         return (true);
      }
      else {
         return (false);
      }
   }


   /**
    * Returns a new list of names in HashMap iteration order, so changing the list does not affect
    * the map.
    */
   synchronized List<String> getAccessScopes ()
   {
      List<String> scopeList =
         new ArrayList<String> ( accessScopeMap.size () );
      for ( String accessScopeName : accessScopeMap.keySet () ) {
         scopeList.add ( accessScopeName );
      }
      return (scopeList);
   }


   synchronized List<String> getAccessScopes ( ResourceHandler resourceHandler )
   {
      Set<AccessManagerCore> scopeSet =
         resourceAccessMap.get ( ResourceHandlerKey.create ( resourceHandler ) );
      if ( scopeSet == null ) {
         // A handler with no scopes yields an empty list rather than null.
         return (new ArrayList<String> ( 0 ));
      }
      else {
         List<String> scopeList = new ArrayList<String> ( scopeSet.size () );
         for ( AccessManagerCore accessManager : scopeSet ) {
            scopeList.add ( accessManager.getAccessScopeName () );
         }
         return (scopeList);
      }
   }


   /**
    * Returns the union of the flags that each covering manager grants the token, with AUTHORITY
    * always removed. If one scope grants {X, AUTHORITY} and another grants {Y}, the result is {X,
    * Y}. A handler with no scopes yields an empty set.
    */
   synchronized EnumSet<AccessFlags> getAccessPermissions (
      ResourceHandler resourceHandler, byte[] authorityToken )
   {
      EnumSet<AccessFlags> accessFlags =
         EnumSet.noneOf ( AccessFlags.class );
      Set<AccessManagerCore> scopeSet =
         resourceAccessMap.get ( ResourceHandlerKey.create ( resourceHandler ) );
      if ( scopeSet != null ) {
         for ( AccessManager accessManager : scopeSet ) {
            accessFlags.addAll ( accessManager
               .getAccessPermissions ( authorityToken ) );
         }
      }
      accessFlags.remove ( AccessFlags.AUTHORITY );
      return (accessFlags);
   }


   /**
    * Builds a new snapshot on each call. Before the map entry exists it reports true without
    * writing, so changes made then are only stored by a later commit.
    */
   private Deferred<Boolean> commitToStash ()
   {
      if ( accessManagerMapStashEntry == null ) {
         return (reactor.callDeferred ( true ));
      }
      else {
         PersistedAccessManagerMap persistedMap =
            new PersistedAccessManagerMap ( accessScopeMap, resourceAccessMap );
         return (accessManagerMapStashEntry.setCurrentValue ( persistedMap ));
      }
   }
}
