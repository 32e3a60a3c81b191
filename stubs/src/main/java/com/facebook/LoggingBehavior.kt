/*
 * Stands in for the Facebook SDK's logging behaviors: the one the SDK switches in debug mode.
 */
package com.facebook

enum class LoggingBehavior {
    APP_EVENTS,
}
