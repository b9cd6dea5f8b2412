/*
 * Holds the logger that ResolverAdapter uses for failed Source conversions.
 */
package com.raldanor.xml

import mu.KotlinLogging

internal val resolverLog = KotlinLogging.logger {  }
