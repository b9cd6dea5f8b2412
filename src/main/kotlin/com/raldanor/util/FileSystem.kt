package com.raldanor.util

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.nio.file.Files
import kotlin.text.Charsets.UTF_8
import org.apache.commons.io.FileUtils

object FileSystem {

    fun appendLine(toFile: String, line: String, encoding: Charset = UTF_8) =
        File(toFile).let { f ->
            f.parentFile?.mkdirs()
            // Parent directories are created first, and the line always ends with "\n", whatever
            // the platform line separator.
            f.appendText(line + "\n", encoding)
        }

    fun writeText(toFile: String, contents: String, encoding: Charset = UTF_8) =
        File(toFile).let { file ->
            file.parentFile?.mkdirs()
            file.writeText(contents, encoding)
        }

    private fun isBinary(file: File): Boolean =
        Files.probeContentType(file.toPath())
            ?.let { !it.startsWith("text") && it != "application/x-yaml" && !it.endsWith("json") && !it.endsWith("xml") }
            ?: false

    /**
     * Returns the contents of the file assuming it is an unicode file.
     * If the file is detected binary throws an IllegalArgumentException.
     */
    fun readText(path: String, file: String, encoding: Charset = UTF_8): String =
        File(path, file).let { f ->
            require(!isBinary(f)) { "File $path/$file should be a text file but it is binary." }

            f.readText(encoding)
        }

    fun copyDir(from: String, to: String) {
        FileUtils.copyDirectory(File(from), File(to))
    }

    fun exists(path: String): Boolean = File(path).exists()
    /**
     * Removes directories together with their contents.
     */
    fun delete(path: String): Boolean =
        File(path).deleteRecursively()

    fun efTmpDir(efRoot: String, efTmpDirProperty: String?): File {
        // the configured directory is used only if it exists, otherwise <efRoot>/tmp
        val efTmpFile = if (efTmpDirProperty.isNullOrBlank()) null else file(efTmpDirProperty).takeIf { it.exists() }
        val tmpDir = efTmpFile ?: file(efRoot, "tmp")
        // If the chosen directory is not a writable directory, java.io.tmpdir is used, or /tmp
        // when that property is blank.
        return tmpDir.let { tmp ->
            if (tmp.isWritableDir()) {
                tmp
            } else {
                File(
                    getSystemProperty("java.io.tmpdir").orEmpty().ifBlank { "/tmp" }
                )
            }
        }
    }

    /**
     * Returns a new File instance for the given pathname string.
     *
     * @param pathname the pathname string
     */
    fun file(pathname: String): File = File(pathname)
    fun file(base: String, pathname: String): File = File(base, pathname)

    /**
     * Returns the child of this file with the given name
     */
    fun File.child(child: String): File = File(this, child)

    /**
     * Returns the input stream associated with this file.
     */
    fun File.inputStream(): InputStream = FileInputStream(this)

    fun File?.isReadable(): Boolean = this != null && this.exists() && this.canRead()
    fun File?.isWritable(): Boolean = this != null && this.exists() && this.canWrite()
    /**
     * The !! cannot throw here or below, because isReadable or isWritable has already returned
     * false for null.
     */
    fun File?.isReadableFile(): Boolean = this.isReadable() && this!!.isFile
    fun File?.isReadableDir(): Boolean = this.isReadable() && this!!.isDirectory
    fun File?.isWritableDir(): Boolean = this.isWritable() && this!!.isDirectory

    /**
     * Blank lines are dropped; a missing or unreadable file yields fallback rather than an
     * exception.
     */
    fun File?.readNotEmptyLines(charset: Charset = Charset.defaultCharset(), fallback: List<String> = emptyList()): List<String> =
        if (this.isReadableFile()) {
            this!!.readLines(charset).filter(String::isNotBlank)
        } else {
            fallback
        }

    private fun getSystemProperty(key: String): String? = System.getProperty(key)

    /**
     * lists the files in dir accepted by the provided filter
     *
     * @return a list of files
     */
    fun filterFiles(fileFilter: (File) -> Boolean, dir: File): List<File> =
        dir.listFiles { f: File -> fileFilter(f) }?.toList() ?: emptyList()
}
