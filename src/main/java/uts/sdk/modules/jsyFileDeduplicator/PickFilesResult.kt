/*
 * Wraps a list of DedupeFile entries with a result code and message; every field is marked
 * non-null.
 */
package uts.sdk.modules.jsyFileDeduplicator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class PickFilesResult(
    @JsonNotNull
    var code: Number, 
    @JsonNotNull
    var msg: String,
    @JsonNotNull
    var files: UTSArray<DedupeFile>
) : UTSObject()
