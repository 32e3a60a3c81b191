/*
 * Stands in for the maker's promo SDK, of which SayKit reads only the version name, so
 * crash reports name the stand-in.
 */
package pellevan.saypromo

object SayPromo {
    object Version {
        const val name = "stand-in"
    }
}
