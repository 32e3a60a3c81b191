/*
 * ErrorCode holding a raw int code, with value equality: two instances are equal exactly when
 * their codes match.
 */
package pellevan.saykit.core;

public final class UnknownErrorCode implements ErrorCode {
   public final int code;

   public UnknownErrorCode(int code) {
      this.code = code;
   }

   @Override
   public final String toString() {
      // For example, code 7 prints as Unknown(code=7).
      return "Unknown(code=" + this.code + ')';
   }

   @Override
   public final int hashCode() {
      // Hashes the code alone, which keeps it consistent with equals.
      return Integer.hashCode(this.code);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof UnknownErrorCode)) {
         return false;
      } else {
         UnknownErrorCode otherCode = (UnknownErrorCode) other;
         return this.code == otherCode.code;
      }
   }
}
