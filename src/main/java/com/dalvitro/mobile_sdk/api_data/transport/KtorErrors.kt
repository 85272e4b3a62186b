package com.dalvitro.mobile_sdk.api_data.transport

import java.io.IOException
import java.util.ServiceConfigurationError
import java.util.concurrent.CancellationException

/**
 * Detects errors caused by Ktor or kotlinx.io classes in the host app's
 * dependency graph (linkage, classpath, and service-loading errors).
 */
internal object KtorErrors {

    /**
     * Returns `true` if [error] or any of its causes is a Ktor-related
     * linkage, classpath, or service-loading error, or a runtime error
     * thrown from Ktor code that is not caused by an I/O failure.
     * Walks the full cause chain so that wrapped errors are detected.
     */
    fun hasKtorCause(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            val matches = when {
                // This is checked first because CancellationException is a RuntimeException and
                // would otherwise reach the branch below.
                current is CancellationException -> false
                current is LinkageError -> mentionsKtor(current.message) || isKtorError(current)
                // Only the message is checked, because the name of the missing class appears
                // there.
                current is ClassNotFoundException -> mentionsKtor(current.message)
                current is ServiceConfigurationError -> mentionsKtor(current.message) || isKtorError(current)
                current is RuntimeException && isKtorError(current) -> {
                    // Only counts when no I/O failure is found in its cause chain.
                    var cause: Throwable? = current
                    // The walk starts at current itself. A Ktor-thrown RuntimeException wrapping a
                    // SocketException reaches an IOException, so it counts as a network failure
                    // rather than a conflict.
                    while (cause != null && cause !is IOException) {
                        cause = cause.cause
                    }
                    cause == null
                }
                else -> false
            }
            if (matches) return true
            current = current.cause
        }
        return false
    }

    /**
     * Returns `true` if [error]'s own stack trace contains frames from
     * Ktor or kotlinx.io.
     */
    fun isKtorError(error: Throwable): Boolean {
        return error.stackTrace.any { element ->
            element.className.startsWith("io.ktor.") ||
                    element.className.startsWith("kotlinx.io.")
        }
    }

    fun mentionsKtor(message: String?): Boolean {
        if (message.isNullOrEmpty()) return false
        val lowercase = message.lowercase()
        // The slash form matches JVM internal class names, as they appear in NoClassDefFoundError
        // messages.
        return lowercase.contains("ktor") ||
                lowercase.contains("kotlinx.io") ||
                lowercase.contains("kotlinx/io")
    }
}
