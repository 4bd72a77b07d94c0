/*
 * Plain data record describing one candidate file: its uri, name, size, mime type, display path
 * and modification time, each field non-null.
 */
package uts.sdk.modules.jsyFileDeduplicator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DedupeFile(
    @JsonNotNull
    var uri: String,
    @JsonNotNull
    var name: String,
    @JsonNotNull
    var size: Number,
    @JsonNotNull
    var mimeType: String,
    @JsonNotNull
    var displayPath: String,
    @JsonNotNull
    var modifiedAt: Number,
) : UTSObject()
