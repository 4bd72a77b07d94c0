/*
 * Carries the outcome of deleting one file as a code, message and uri.
 */
package uts.sdk.modules.jsyFileDeduplicator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DeleteFileResult(
    @JsonNotNull
    var code: Number, 
    @JsonNotNull
    var msg: String,
    @JsonNotNull
    var uri: String
) : UTSObject()
