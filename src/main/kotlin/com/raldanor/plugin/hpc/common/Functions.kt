/*
 * Small helpers that wrap a block with timing or error logging, and that map a collection in
 * concurrent coroutines. Each helper has a plain form and a Logger or Iterable extension form.
 */
package com.raldanor.plugin.hpc.common

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.apache.avalon.framework.logger.Logger

/**
 * Runs block and logs at debug level how long it took and whether it failed; an exception is
 * rethrown. Inline, so block may call suspend functions.
 */
inline fun <T> measureTime(log: Logger, description: String, block: () -> T): T {
    val start = System.currentTimeMillis()
    // Only Exception is caught, so an Error passes through without a log line.
    try {
        return block().also {
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome SUCCESS")
        }
    } catch (ex: Exception) {
        log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome FAILURE" +
            ", exception ${ex::class} and error message ${ex.message}")
        throw ex
    }
}

/**
 * The extension form has the same JVM signature as measureTime above, so it needs its own JVM
 * name.
 */
@JvmName("measureTimeOn")
inline fun <T> Logger.measureTime(description: String, block: () -> T): T = measureTime(this, description, block)

/**
 * Runs block and returns its result; an exception is logged as an error with message, then
 * onError runs and null is returned. Inline, so block may return from the caller or call suspend
 * functions.
 */
inline fun <T> Logger.tryAndLog(message: String, onError: (Exception) -> Unit = {}, block: () -> T): T? =
    try {
        block()
    } catch (ex: Exception) {
        error(message, ex)
        onError(ex)
        null
    }

inline fun <T> tryAndLog(log: Logger, message: String, block: () -> T): T? = log.tryAndLog(message, block = block)

/**
 * Maps every element concurrently, each in its own coroutine of the caller's context, and keeps
 * the order of the elements.
 */
suspend fun <A, B> Iterable<A>.pmap(f: suspend (A) -> B): List<B> = coroutineScope {
    // coroutineScope waits for every child; if one fails, the others are cancelled and the failure
    // is rethrown.
    map { async { f(it) } }.awaitAll()
}

/**
 * The JVM name keeps this from clashing with the extension form above.
 */
@JvmName("pmapOf")
suspend fun <A, B> pmap(list: Iterable<A>, f: suspend (A) -> B): List<B> = list.pmap(f)
