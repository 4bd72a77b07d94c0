/*
 * Reports a batch delete as a code and message plus two uri lists, one for deleted files and one
 * for failures.
 */
package uts.sdk.modules.jsyFileDeduplicator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DeleteFilesResult(
    @JsonNotNull
    var code: Number, 
    @JsonNotNull
    var msg: String,
    @JsonNotNull
    var deletedUris: UTSArray<String>,
    @JsonNotNull
    var failedUris: UTSArray<String>
) : UTSObject()
