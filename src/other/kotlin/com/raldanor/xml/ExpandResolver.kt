/*
 * Resolves XSLT href values to stream sources. The href is first expanded with the string expander
 * and then classified against its base into one of the Location variants. That variant checks the
 * target and supplies the system id. LocationContext carries the shared helpers along with the
 * base and href, and turns the base into a URL up front. Every variant ends in PathValidator, so a
 * target is accepted only when its real path lies under the data root or the WEBAPP, lib or
 * plugins folders of the root, and URL targets must also use the file, sdftree or jndi protocol.
 */
package com.raldanor.xml

import com.raldanor.util.StringExpander
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.util.regex.Pattern
import javax.xml.transform.Source
import javax.xml.transform.TransformerException
import javax.xml.transform.URIResolver
import javax.xml.transform.stream.StreamSource
import mu.KotlinLogging

private val log = KotlinLogging.logger {}

/**
 * [URIResolver] that expands href values and only resolves resources in allowed locations.
 */
class ExpandResolver(
    efRoot: String,
    efDataRoot: String,
    val stringExpander: StringExpander
)
    : URIResolver {

    /**
     * These four helpers are created once and handed to every LocationContext through the
     * accessors below.
     */
    private val pathValidator: PathValidator = PathValidator(efRoot, efDataRoot)

    private val externalUrlGreylist: ExternalUrlGreylist = ExternalUrlGreylist()

    private val pathComposer = PathComposer()

    private val urlHelper = UrlHelper()

    @Throws(TransformerException::class)
    override fun resolve(href: String?, base: String?): Source? {
        if (href == null) return null

        val base2 = if (base.isNullOrEmpty()) "/" else base
        val href2 = stringExpander.expandNotNull(href)
        if (href != href2)
            log.debug { "href expanded to ($href2)" }

        val systemID = systemId(base2, href2)

        return StreamSource(systemID)
    }

    data class LocationContext(
        val pathValidator: PathValidator,
        val pathComposer: PathComposer,
        val externalUrlGreylist: ExternalUrlGreylist,
        val urlHelper: UrlHelper,
        val base: String,
        val href: String
    ) {
        val baseURL = urlHelper.wrapper(base)

        /**
         * Checks run in this order: empty href, href with its own protocol, absolute path, then a
         * relative href split by the base's protocol. A greylisted href returns null, which the
         * caller treats as not allowed.
         */
        fun location(): Location? {
            val result = if (href.isEmpty()) {
                Location.UrlLocation.NoHref(this)
            } else if (hasProtocol(href)) {
                if (externalUrlGreylist.contains(href))
                    return null
                else
                    Location.UrlLocation.HrefWithProtocol(this)
            } else if (isAbsolutePath(href)) {
                Location.UrlLocation.HrefWithAbsolutePath(this)
            } else {
                if (baseURL.hasProtocol(FILE_PROTOCOL))
                    Location.BaseUrlWithFileProtocol(this) else
                    Location.UrlLocation.BaseUrlWithNoFileProtocol(this)
            }

            return result
        }

        /**
         * The scheme needs at least two characters before ':' and a letter, digit or '/' after it.
         * So 'file:/a' and 'jndi:x' count, but a drive such as 'C:/a' does not.
         */
        private fun hasProtocol(href: String): Boolean =
            Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:[A-Za-z0-9/]").matcher(href).find()

        private fun isAbsolutePath(href: String): Boolean =
            href.startsWith("/" /* delimiter */)
    }

    sealed class Location(val context: LocationContext) {
        /**
         * Returns the system id of the resource.
         */
        abstract fun systemID(): String?

        /**
         * Returns whether the resource may be accessed.
         */
        abstract fun validate(): Boolean

        /** The base path is a file system path and href is a relative path. */
        class BaseUrlWithFileProtocol(context: LocationContext) : Location(context) {
            /**
             * Composed from the raw base string rather than from baseURL; PathComposer reduces a
             * file base to its directory.
             */
            val path: String = context.pathComposer.getPath(context.href, context.base)

            override fun validate(): Boolean {
                val valid = context.pathValidator.validate(path)
                if (!valid) {
                    log.warn {
                        "File-system resource, base (${context.base}) href (${context.href}), is not allowed"
                    }
                }

                return valid
            }

            override fun systemID(): String {
                val systemID = "$FILE_PROTOCOL:$path"
                log.debug { "href is relative file ($path), systemID ($systemID)" }

                return systemID
            }
        }

        /**
         * Each subclass picks url through its constructor call. That URL is what validate checks,
         * while the system id a subclass returns may differ from it.
         */
        sealed class UrlLocation (val url: UrlWrapper, context: LocationContext) : Location(context) {
            /** The href is relative to a base URL without the file protocol. */
            class BaseUrlWithNoFileProtocol(context: LocationContext) : UrlLocation(context.baseURL.append(context.href), context) {

                override fun systemID(): String? {
                    val systemID = url.toExternalForm()
                    log.debug { "href is relative URL ($url), systemID ($systemID)" }

                    return systemID
                }
            }

            /**
             * Base URL is all we have.
             */
            class NoHref(context: LocationContext) : UrlLocation(context.baseURL, context) {
                /**
                 * The base URL is both checked and returned, so an empty href resolves to the base
                 * resource itself.
                 */
                override fun systemID(): String? = url.toExternalForm()
            }

            /**
             * The href carries its own protocol.
             */
            class HrefWithProtocol(context: LocationContext) : UrlLocation(context.baseURL.append(context.href), context) {

                /**
                 * Validation uses url, which is the href's own URL because an absolute spec
                 * overrides the base. Its protocol must be file, sdftree or jndi, and that same
                 * URL is returned.
                 */
                override fun systemID(): String = url.toString()
            }

            /** The href path is absolute on UNIX. */
            class HrefWithAbsolutePath(context: LocationContext) : UrlLocation(context.baseURL.append(context.href), context) {

                /**
                 * The check uses the href appended to the base URL, but the returned id is built
                 * from the raw href. Example: base '/' with href '/opt/ef/lib/a.xsl' checks the
                 * path /opt/ef/lib/a.xsl and returns file:/opt/ef/lib/a.xsl.
                 */
                override fun systemID(): String {
                    val systemID = "$FILE_PROTOCOL:" + context.href
                    log.debug { "href is absolute on UNIX, systemID ($systemID)" }

                    return systemID
                }
            }

            /**
             * The protocol is checked first, then the path taken from the URL's URI. A URL that
             * cannot become a URI is logged and rejected.
             */
            override fun validate(): Boolean {
                val valid = url.validateLocation(context.pathValidator)
                if (!valid) {
                    log.warn {
                        "Resource, base (${context.base}) href (${context.href}) url ($url), is not allowed"
                    }
                }

                return valid
            }
        }

    }

    @Throws(TransformerException::class)
    private fun systemId(base: String, href: String): String? {
        val locationContext = locationContext(base, href)

        val locationWrapper = locationContext.location()

        // validate runs before systemID, so no id is built for a rejected target, and a null
        // location skips both.
        val systemID = locationWrapper?.let { if (it.validate()) it.systemID() else null }
        log.debug { "returning systemID ($systemID)" }

        return systemID
    }

    private fun locationContext(base: String, href: String): LocationContext =
        LocationContext(
            pathValidator = pathValidator(),
            pathComposer = pathComposer(),
            externalUrlGreylist = externalUrlGreylist(),
            urlHelper = urlHelper(),
            base = base,
            href = href
        )

    private fun externalUrlGreylist(): ExternalUrlGreylist = externalUrlGreylist

    private fun pathComposer(): PathComposer = pathComposer

    private fun pathValidator(): PathValidator = pathValidator

    private fun urlHelper(): UrlHelper = urlHelper

    /** URL prefixes of external resources to discard. */
    class ExternalUrlGreylist(private val greylist: List<String> = listOf("http://java.sun.com/")) {
        /**
         * Matching is by case-sensitive string prefix. Each matching prefix logs one info line,
         * and any match drops the href.
         */
        fun contains(url: String): Boolean {
            val destination = greylist.filter { url.startsWith(it) }
            destination.forEach {
                log.info {
                    "HTTP external resource with url $url discarded"
                }
            }
            return destination.isNotEmpty()
        }
    }

    /** Checks whether a path lies in one of the allowed RaldaNor areas. */
    class PathValidator(
        private val efRootPath: Path,
        private val efRootWebPath: Path,
        private val efRootLibPath: Path,
        private val efRootPluginsPath: Path,
        private val efRootDataPath: Path
    ) {

        /**
         * The WEBAPP, lib and plugins roots are fixed folders under efRoot, while the data root is
         * given separately.
         */
        constructor(
            efRoot: String,
            efDataRoot: String
        ) : this(
            efRootPath = Paths.get(efRoot),
            efRootWebPath = Paths.get("$efRoot/WEBAPP/"),
            efRootLibPath = Paths.get("$efRoot/lib/"),
            efRootPluginsPath = Paths.get("$efRoot/plugins/"),
            efRootDataPath = Paths.get(efDataRoot)
        )

        /**
         * The path must exist: toRealPath makes it absolute without following symbolic links, and
         * a missing file throws IOException, which counts as rejected. Path.startsWith compares
         * whole name elements, so /opt/ef/libx does not match the lib root /opt/ef/lib.
         */
        fun validate(stringPath: String?): Boolean {
            if (stringPath.isNullOrBlank()) {
                return false
            }

            return try {
                val path = getPath(stringPath)
                val realPath = path.toRealPath(LinkOption.NOFOLLOW_LINKS)

                when {
                    // The data root is checked first, so a target under it is accepted even if
                    // that root lies inside the plugins folder.
                    realPath.startsWith(efRootDataPath) -> true
                    realPath.startsWith(efRootWebPath) -> true
                    realPath.startsWith(efRootLibPath) -> true
                    realPath.startsWith(efRootPluginsPath) -> {
                        // allowed unless the path is below a plugin's "conf" folder
                        val confIndex = efRootPath.nameCount + 2
                        confIndex < realPath.nameCount
                                && "conf" != realPath.getName(confIndex).toString()
                    }
                    else -> false
                }
            } catch (e: IOException) {
                log.warn { "Cannot locate path ($stringPath)" }

                return false
            }
        }

        private fun getPath(stringPath: String) = Paths.get(stringPath)
    }

    class UrlHelper {

        fun normalize(base: String): String = if (hasProtocol(base)) base else prependProtocol(base)

        private fun prependProtocol(base: String): String {
            val protocol = if (base.startsWith('/'))
                FILE_PROTOCOL
            else
                HTTP_PROTOCOL
            return "$protocol://$base"
        }

        private fun hasProtocol(base: String): Boolean = base.contains(":")

        fun isProtocolAllowed(protocol: String?): Boolean {
            if (protocol == null) {
                return false
            }

            val allowedProtocols = listOf(FILE_PROTOCOL, SDFTREE_PROTOCOL, JNDI_PROTOCOL).map { it.lowercase() }

            return allowedProtocols.contains(protocol.lowercase())
        }

        /**
         * Creates a [URL] from a <em>spec</em> and an optional <em>context</em>.
         *
         * This differs from applying the [URL] constructor directly by wrapping
         * [MalformedURLException] in a [TransformerException].
         *
         * @param [context] the base URL which <em>spec</em> is relative to
         * @param [spec] the URL spec
         * @return [URL]
         */
        @Throws(TransformerException::class)
        fun url(context: URL? = null, spec: String): URL {
            return try {
                URL(context, spec)
            } catch (ex: MalformedURLException) { // throw a [TransformerException] when resolution fails.
                val wrapper = if (context != null) "with base $context and " else null
                val message = "Malformed URL $wrapper href ${spec}}"
                throw TransformerException(message, ex)
            }
        }

        /** Wraps [url] in a [UrlWrapper]. */
        fun wrapper(url: URL): UrlWrapper = UrlWrapper(url)

        /**
         * Resolves spec against url by URL's own rules, so an absolute spec replaces the base and
         * a relative one replaces its last segment.
         */
        @Throws(TransformerException::class)
        fun wrapper(url: URL, spec: String): UrlWrapper = wrapper(url(url, spec))

        @Throws(TransformerException::class)
        fun wrapper(url: String): UrlWrapper = wrapper(url(spec = normalize(url)))
    }

    class UrlWrapper(private val url: URL) {
        private val urlHelper: UrlHelper = UrlHelper()

        /**
         * toURI throws for characters that are not legal in a URI, such as an unencoded space. The
         * URI path comes back decoded, and File.absolutePath resolves a relative path against the
         * working directory.
         */
        @Throws(URISyntaxException::class)
        fun absolutePath(): String {
            val path = url.toURI().path
            val absolutePath = file(path).absolutePath

            return absolutePath
        }

        fun validateLocation(pathValidator: PathValidator): Boolean {
            if (!urlHelper().isProtocolAllowed(url.protocol)) {
                return false
            }

            return try {
                pathValidator.validate(absolutePath())
            } catch (ex: URISyntaxException) {
                log.warn { "Cannot convert URL ($url) to URI: ${ex.message}" }

                false
            }
        }

        fun toExternalForm(): String? = url.toExternalForm()

        fun append(href: String): UrlWrapper = urlHelper().wrapper(url, href)

        fun hasProtocol(protocol: String) = protocol.equals(url.protocol, ignoreCase = true)

        private fun file(path: String): File = File(path)

        private fun urlHelper(): UrlHelper = urlHelper

        override fun toString(): String = url.toString()
    }

    class PathComposer {
        /**
         * Example: base file:/opt/ef/WEBAPP/x.xsl names a file, so the directory /opt/ef/WEBAPP/
         * is used, and href inc/y.xsl gives /opt/ef/WEBAPP/inc/y.xsl. A base that does not exist
         * is not a directory either, so its last segment is dropped the same way. Any '..' in href
         * is not removed here.
         */
        fun getPath(href: String, base: String): String {
            val absoluteBase = file(base.removePrefix("$FILE_PROTOCOL:")).absoluteFile
            log.debug { "base (${absoluteBase.absolutePath}) after absolutization" }

            val realBase = if (!absoluteBase.isDirectory) {
                // base names a file: use the directory containing it
                val result = absoluteBase.absolutePath.substringBeforeLast(File.separator) + File.separator
                log.debug { "base ($result) after calculating basedir" }

                result
            } else absoluteBase.absolutePath // the base path is OK!

            val real = file(realBase, href).absolutePath
            log.debug { "real File ($real)" }

            return real
        }

        private fun file(path: String): File = File(path)

        private fun file(base: String, href: String): File = File(base, href)
    }


    companion object {
        private const val HTTP_PROTOCOL: String = "http"
        private const val FILE_PROTOCOL: String = "file"
        private const val JNDI_PROTOCOL: String = "jndi"
        private const val SDFTREE_PROTOCOL: String = "sdftree"
    }

}
