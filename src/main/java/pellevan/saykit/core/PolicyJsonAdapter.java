/*
 * Gson adapter that maps AdsPlaceStatus objects to and from the JSON strings "always", "off" and
 * "skip". Deserializing any other string yields null instead of an error, while serializing a
 * status outside these three types throws.
 */
package pellevan.saykit.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kotlin.NoWhenBranchMatchedException;

import pellevan.saykit.internal.AdsPlaceDisabled;
import pellevan.saykit.internal.AdsPlaceEnabled;
import pellevan.saykit.internal.AdsPlaceGrouped;
import pellevan.saykit.internal.AdsPlaceStatus;

public final class PolicyJsonAdapter implements JsonDeserializer, JsonSerializer {
   @Override
   public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      String value = json.getAsString();
      if (value != null) {
         int hash = value.hashCode();
         // The hash only selects a branch; the equals check confirms the text, so another string
         // with the same hash still falls through to null.
         switch(hash) {
         case 109935:
            if (value.equals("off")) {
               return new AdsPlaceDisabled();
            }
            break;
         case 3532159:
            if (value.equals("skip")) {
               return new AdsPlaceGrouped();
            }
            break;
         case -1414557169:
            if (value.equals("always")) {
               return new AdsPlaceEnabled();
            }
         }
      }

      return null;
   }

   @Override
   public final JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
      AdsPlaceStatus policy = (AdsPlaceStatus) src;
      if (policy instanceof AdsPlaceEnabled) {
         return new JsonPrimitive("always");
      } else if (policy instanceof AdsPlaceDisabled) {
         return new JsonPrimitive("off");
      } else if (policy instanceof AdsPlaceGrouped) {
         return new JsonPrimitive("skip");
      } else {
         // Reached for any other AdsPlaceStatus subtype, so a new subtype needs a branch here and in
         // deserialize.
         throw new NoWhenBranchMatchedException();
      }
   }
}
