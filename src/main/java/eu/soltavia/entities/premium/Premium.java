/*
 * Answers feature and date questions over an array of licenses. A feature counts as available when
 * any license has a nonzero flag for it; isActive gives the latest till date, premiumSince the
 * earliest from date, and longestLicense the code of the license whose till is latest.
 */
package eu.soltavia.entities.premium;

import java.util.Date;

public class Premium {
   public License[] licenses;

   public boolean areReportsAvailable() {
      for (License l : licenses) {
         if (l.reports != 0) return true;
      }

      return false;
   }

   /**
    * Returns a Date rather than a boolean: the latest till, or null when licenses is null or no
    * license has a till.
    */
   public Date isActive() {
      Date result = null;

      if (licenses != null) {
         for (License l : licenses) {
            // longValue drops any fractional milliseconds; strict after means the first of several
            // equal dates wins.
            if (l.till != null && (result == null || new Date(l.till.longValue()).after(result))) {
               result = new Date(l.till.longValue());
            }
         }
      }

      return result;
   }

   public boolean isBluetoothAvailable() {
      if (licenses == null) return false;

      for (License l : licenses) {
         if (l.bluetooth != 0) return true;
      }

      return false;
   }

   /**
    * Ties on till keep the first license found, since after is strict.
    */
   public String longestLicense() {
      License result = null;
      Date longestDate = null;

      for (License l : licenses) {
         if (l.till != null && (longestDate == null || new Date(l.till.longValue()).after(longestDate))) {
            longestDate = new Date(l.till.longValue());
            result = l;
         }
      }

      return result.code;
   }

    /**
     * Earliest from date across licenses, or null when there is none; equal dates keep the first.
     */
    public Date premiumSince() {
       Date result = null;

        if (licenses != null) {
            for (License l : licenses) {
                if (l.from != null && (result == null || new Date(l.from.longValue()).before(result))) {
                    result = new Date(l.from.longValue());
                }
            }
        }

        return result;
    }
}
