/*
 * Holds the logger that JAXPDocumentLoader uses for dependency messages.
 */
package com.raldanor.xml

import mu.KotlinLogging

internal val loaderLog = KotlinLogging.logger {  }
