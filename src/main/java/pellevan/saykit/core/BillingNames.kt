/*
 * The other names under which the billing code knows the billing classes.
 */
package pellevan.saykit.core

import pellevan.saykit.internal.BillingManagerImpl
import pellevan.saykit.internal.BillingRequestHandlerImpl

typealias BillingError = NamedState

typealias BillingProductType = ProductType

internal typealias BillingContext = BillingRequestHandlerImpl

typealias BillingManager = BillingManagerImpl

typealias IapTracker = BillingManagerImpl

typealias ErrorReporter = BillingManagerImpl
