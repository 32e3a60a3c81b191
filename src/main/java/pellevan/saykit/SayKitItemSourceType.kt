package pellevan.saykit

/**
 * Where a tracked item came from, as the number that the game and the item events agree on.
 */
class SayKitItemSourceType private constructor(val code: Int) {
    companion object {
        @JvmStatic
        fun create(code: Int) = SayKitItemSourceType(code)
    }
}
