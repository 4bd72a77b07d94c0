/*
 * Returns a perceptual hash for one uri with width, height and duration, plus a result code and
 * message.
 */
package uts.sdk.modules.jsyFileDeduplicator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PerceptualHashResult(
    @JsonNotNull
    var code: Number, 
    @JsonNotNull
    var msg: String,
    @JsonNotNull
    var uri: String,
    @JsonNotNull
    var hash: String,
    @JsonNotNull
    var width: Number,
    @JsonNotNull
    var height: Number,
    @JsonNotNull
    var duration: Number,
) : UTSObject()
