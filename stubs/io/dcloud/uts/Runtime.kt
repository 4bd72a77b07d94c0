// Stand-in for the app host's runtime, io.dcloud.uts (no registry serves it): the types and helpers that
// these modules call, with the String helpers and Number compareTo following the JS rules.
package io.dcloud.uts

import kotlin.text.indexOf as ktIndexOf
import kotlin.text.lowercase as ktLowercase
import kotlin.text.replaceFirst as ktReplaceFirst
import kotlin.text.substring as ktSubstring

open class UTSObject

/** A JS object: its keys and values, in order. */
open class UTSJSONObject : LinkedHashMap<String, Any?>()

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().apply { putAll(pairs) }

class UTSArray<T> : ArrayList<T>() {
    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }
}

/** A script function handed to Kotlin; fnJS is free for the caller to cache its wrapper in. */
open class UTSCallback(private val function: (Array<out Any?>) -> Unit) {
    var fnJS: Any? = null

    operator fun invoke(vararg args: Any?) = function(args)
}

open class UTSError(message: String) : Exception(message)

@Target(AnnotationTarget.FIELD)
annotation class JsonNotNull

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun warn(vararg args: Any?) = System.err.println(args.joinToString(" "))
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

/** -1 when absent. */
fun String.indexOf(searchString: String): Number = ktIndexOf(searchString)

/** Replaces the first match only. */
fun String.replace(searchValue: String, replaceValue: String): String = ktReplaceFirst(searchValue, replaceValue)

/** Both ends are kept within 0..length, and swapped when start is past end. */
fun String.substring(start: Number, end: Number? = null): String {
    val from = start.toInt().coerceIn(0, length)
    val to = (end ?: length).toInt().coerceIn(0, length)
    return ktSubstring(minOf(from, to), maxOf(from, to))
}

fun String.toLowerCase(): String = ktLowercase()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
