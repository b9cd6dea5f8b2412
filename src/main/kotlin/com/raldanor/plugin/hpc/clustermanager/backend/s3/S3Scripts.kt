package com.raldanor.plugin.hpc.clustermanager.backend.s3

import org.apache.avalon.framework.logger.Logger

class S3Scripts(
    private val log: Logger,
    private val connectionParams: S3ConnectionParams
) {
    // Expanded by the remote shell, falls back to /tmp when TMPDIR is unset
    private val tmpdir = "\${TMPDIR:-/tmp}"

    private fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    private fun quoteForTrap(value: String): String =
        quote(value).replace(Regex("[\\\\\$`\"]")) { "\\" + it.value }

    fun copyFromLocalDirScript(from: String, to: String, fileName: String): String {

        return """
        |set -e;
        |trap "[ ! -e '$tmpdir/'${quoteForTrap(fileName)} ] || rm -f '$tmpdir/'${quoteForTrap(fileName)}" EXIT;
        |cd ${quote(from)}; 
        |tar --exclude='.[^/]*' -cvzf "$tmpdir/"${quote(fileName)} '.'; 
        |aws s3 cp "$tmpdir/"${quote(fileName)} ${quote("s3://${connectionParams.bucketName}/$to/")}
        """.trimMargin()
    }

    fun copyToRemoteDirScript(from: String, to: String, fileName: String): String {
        return """
        |set -e;
        |trap "[ ! -e '$tmpdir/'${quoteForTrap(fileName)} ] || rm -f '$tmpdir/'${quoteForTrap(fileName)}" EXIT;
        |aws s3 cp ${quote("s3://${connectionParams.bucketName}/$from/$fileName")} "$tmpdir" ;
        |mkdir -p ${quote(to)};
        |tar -xzvf "$tmpdir/"${quote(fileName)} -C ${quote(to)};
        |aws s3 rm ${quote("s3://${connectionParams.bucketName}/$from/$fileName")}
        |""".trimMargin()
    }

    fun copyFromRemoteDirScript(fileNames: String, from: String, to: String, tar: String): String {
        val files = fileNames.lines().joinToString(" ") { quote(it) }
        return """
            |set -e;
            |trap "[ ! -e '$tmpdir/'${quoteForTrap(tar)} ] || rm -f '$tmpdir/'${quoteForTrap(tar)}" EXIT;
            |cd ${quote(from)};
            |tar --exclude='.[^/]*' -cvzf "$tmpdir/"${quote(tar)} $files ;
            |aws s3 cp "$tmpdir/"${quote(tar)} ${quote("s3://${connectionParams.bucketName}/$to/")}
            |""".trimMargin()
    }

    fun copyToLocalScript(fileName: String, from: String, to: String): String {
        return """
        |set -e;
        |trap "[ ! -e '$tmpdir/'${quoteForTrap(fileName)} ] || rm -f '$tmpdir/'${quoteForTrap(fileName)}" EXIT;
        |aws s3 cp ${quote("s3://${connectionParams.bucketName}/$from/$fileName")} "$tmpdir"; 
        |tar -xzvf "$tmpdir/"${quote(fileName)} -C ${quote(to)}; 
        |aws s3 rm ${quote("s3://${connectionParams.bucketName}/$from/$fileName")}
        """.trimMargin()
    }

    fun removeFolderScript(folder: String): String {
        return """
        |set -e;
        |aws s3 rm --recursive ${quote("s3://${connectionParams.bucketName}/$folder/")}
        """.trimMargin()
    }

    fun tarFileName(serviceName: String, identifier: String): String {
        return "EF.$serviceName.$identifier.tar.gz"
    }
}
