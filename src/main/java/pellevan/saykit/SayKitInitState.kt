package pellevan.saykit

/**
 * The steps of the SDK's init, in order; number is the step's place and progress the share of the
 * steps done, from 0 at None to 1 at Done.
 */
enum class SayKitInitState {
    None,
    Platform,
    RemoteConfig,
    Consent,
    Idfa,
    Gdpr,
    Done;

    val number: Int get() = ordinal
    val progress: Float get() = ordinal.toFloat() / Done.ordinal
}
