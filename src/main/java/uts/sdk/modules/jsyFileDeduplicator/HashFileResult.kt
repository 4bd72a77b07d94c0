/*
 * Pairs a file's uri with its hash string, alongside a result code and message.
 */
package uts.sdk.modules.jsyFileDeduplicator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class HashFileResult(
    @JsonNotNull
    var code: Number, 
    @JsonNotNull
    var msg: String,
    @JsonNotNull
    var uri: String,
    @JsonNotNull
    var hash: String) : UTSObject()
