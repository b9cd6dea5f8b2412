/*
 * Holds the logger that JAXPParser uses for builder configuration errors.
 */
package com.raldanor.xml

import mu.KotlinLogging

internal val parserLog = KotlinLogging.logger {  }
