/*
 * Lists one folder of an application's remote spooler and returns it as GridML file-list XML,
 * echoing the vroot and path as attributes. The nested classes only shape that XML for JAXB. The
 * application id comes from the vroot, so the request's vroot decides whose spooler is read.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

/**
 * The files of a folder of the remote spooler of an application, whose id the vroot (the remote
 * spooler URI hpc:host:/path:<application id>:Remote of the .rspooler file) holds.
 */
class BrowseRspoolerAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val vroot = env.vroot()
        val path = env.path()
        // For example, vroot hpc:node1:/data:a42:Remote gives application id a42; a vroot with
        // fewer than three colons throws IndexOutOfBoundsException.
        val files = env.clusterManager().browseRspooler(applicationId(vroot), path, env.sortBy())
        return Utils.marshalToXml(FileList(vroot, path, files))
    }

    /**
     * Every constructor parameter has a default, so Kotlin also generates the no-argument
     * constructor JAXB needs.
     */
    @XmlRootElement(name = "file-list", namespace = GRID_NAMESPACE)
    class FileList(
        @field:XmlAttribute val vroot: String? = null,
        @field:XmlAttribute val path: String? = null,
        files: List<SpoolerFileInfo> = listOf()
    ) {
        /**
         * Each SpoolerFileInfo becomes one file element under the root element.
         */
        @field:XmlElement(name = "file", namespace = GRID_NAMESPACE)
        val files = files.map { File(it) }
    }

    /**
     * Every field is nullable so JAXB can build an empty instance, and null fields are left out of
     * the XML.
     */
    class File(file: SpoolerFileInfo? = null) {
        @field:XmlAttribute
        val type = file?.type?.toString()

        @field:XmlAttribute
        val name = file?.name

        @field:XmlAttribute
        val size = file?.size

        /**
         * ZonedDateTime.toString gives ISO-8601 text with the offset, followed by a bracketed zone
         * id for region zones.
         */
        @field:XmlAttribute(name = "last-modified")
        val lastModified = file?.lastModified?.toString()
    }
}

/**
 * The application id of a remote spooler URI hpc:host:/path:<application id>:Remote.
 */
internal fun applicationId(rspoolerUri: String) = rspoolerUri.split(":")[3]
