package com.evdador.iot.server.core;

import java.util.Arrays;

/**
 * Used to key hash maps on access tokens. This wrapper class takes a local copy
 * of the original byte array and uses that as the hash map key. This avoids any
 * problems associated with synchronisation, aliasing, and external changes that
 * may occur when using a raw byte array coming from an external source. When
 * created with a null token, this will always return null to maintain
 * consistency with the way the standard Java map implementations.
 */
final class AccessTokenKey
{

   private final byte[] tokenArray;
   private Integer lazyHashCode = null;


   static AccessTokenKey create ( byte[] tokenArray )
   {
      if ( tokenArray == null ) {
         return (null);
      }
      else {
         return (new AccessTokenKey ( tokenArray ));
      }
   }


   private AccessTokenKey ( byte[] tokenArray )
   {
      // Copied so later changes to the caller's array cannot alter equality or the cached hash.
      this.tokenArray = tokenArray.clone ();
   }


   @Override
   public boolean equals ( Object testObj )
   {
      if ( !(testObj instanceof AccessTokenKey) ) {
         return (false);
      }
      return (Arrays.equals ( ((AccessTokenKey) testObj).tokenArray,
         tokenArray ));
   }


   /**
    * Returns the lazily evaluated hash code computed using eXclusive or
    * operations on the key data array.
    */
   @Override
   public int hashCode ()
   {
      if ( lazyHashCode == null ) {
         int hashCode = 0;
         for ( byte b : tokenArray ) {
            // Each byte is XORed with the hash's top byte before being shifted in, so bytes older
            // than four positions still count; e.g. {1, 2} gives 0x102, and an empty token gives
            // 0.
            hashCode = (hashCode << 8) | ((b ^ (hashCode >> 24)) & 0xFF);
         }
         lazyHashCode = hashCode;
      }
      return (lazyHashCode);
   }


   byte[] getTokenArray ()
   {
      return (tokenArray.clone ());
   }
}
