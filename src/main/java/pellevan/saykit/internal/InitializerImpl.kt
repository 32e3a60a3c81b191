package pellevan.saykit.internal

import pellevan.saykit.ads.SayKitInitializer

/** The SDK's init is the one SayKitInitializer runs. */
typealias InitializerImpl = SayKitInitializer
