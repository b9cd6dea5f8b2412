package com.raldanor.xml

import mu.KotlinLogging

/**
 * Public and top-level, so it is visible package-wide unless a private log shadows it.
 */
val log = KotlinLogging.logger {}
