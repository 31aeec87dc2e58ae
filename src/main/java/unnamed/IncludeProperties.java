package unnamed;

import java.io.Serializable;
import java.util.Set;

/**
 * Serializable value holding an optional set of included property names, where a null set is the
 * default.
 */
public final class IncludeProperties implements Serializable {
   /**
    * Shared default instance with no set.
    */
   public static final IncludeProperties DEFAULT = new IncludeProperties((Set)null);
   public final Set included;

   public IncludeProperties(Set included) {
      this.included = included;
   }

   @Override
   public final boolean equals(Object other) {
      boolean result;
      if (other == this) {
         result = true;
      } else if (other == null) {
         result = false;
      } else if (other.getClass() == IncludeProperties.class) {
         Set otherIncluded = ((IncludeProperties)other).included;
         Set ownIncluded = this.included;
         if (ownIncluded != null) {
            if (ownIncluded.equals(otherIncluded)) {
               return true;
            }
         } else if (otherIncluded == null) {
            return true;
         }

         result = false;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final int hashCode() {
      Set set = this.included;
      int hash;
      if (set == null) {
         hash = 0;
      } else {
         hash = set.size();
      }

      return hash;
   }

   @Override
   public final String toString() {
      return String.format("JsonIncludeProperties.Value(included=%s)", this.included);
   }
}
