package com.raldanor.plugin.hpc.common.model

import kotlin.ranges.ClosedRange

/** Closed range between two strings, compared lexicographically.
 */
data class StringRange(
        override val start: String,
        override val endInclusive: String) : ClosedRange<String>
