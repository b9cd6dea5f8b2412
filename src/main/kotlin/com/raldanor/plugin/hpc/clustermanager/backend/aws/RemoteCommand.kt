/*
 * Builds lists of bash lines for remote execution. The two lines from assumeRole come first: each
 * call assumes the role under a session name holding a fresh random UUID, splits the three
 * tab-separated credential fields of the text output with cut, and exports them. The script or
 * command then runs under those credentials after being decoded from Base64. fallbackOutputToS3
 * and parseOutputWithFallbackToS3 work as a pair. The first wraps a command so that a large output
 * is parked in S3 behind a marker line; the second recognises that line in the returned output and
 * fetches the real text. Every user-supplied value is single-quoted through quote.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Backend
import java.util.Base64
import java.util.UUID
import org.apache.avalon.framework.logger.Logger
import software.amazon.awssdk.arns.Arn

/**
 * Builds the shell lines that an SSM command runs as root on a head node, and reads their output.
 *
 * Each line is a complete command, so callers may send the lines one by one or join them with
 * ";". Scripts travel Base64-encoded, so they need no quoting.
 */
class RemoteCommand(private val log: Logger) {

    /**
     * Runs the script as root with the credentials of the role, assumed with the session policy
     * through the instance profile of the head node.
     */
    fun runScriptWithCredentials(script: String, roleArn: String, policy: String): List<String> =
        assumeRole(roleArn, policy) + "echo ${base64(script)} | base64 -d | bash"

    /**
     * Runs the commands as user, in userHome, with the credentials of the role assumed with the
     * session policy.
     */
    fun runScriptAsUserWithCredentials(
        commands: String,
        user: String,
        userHome: String,
        roleArn: String,
        sessionPolicy: String
    ): List<String> =
        assumeRole(roleArn, sessionPolicy) + listOf(
            "sudo -u ${quote(user)} mkdir -p ${quote(userHome)}",
            "echo ${base64(commands)} | base64 -d | sudo -u ${quote(user)} env HOME=${quote(userHome)} " +
                "AWS_ACCESS_KEY_ID=\"\$AWS_ACCESS_KEY_ID\" AWS_SECRET_ACCESS_KEY=\"\$AWS_SECRET_ACCESS_KEY\" " +
                "AWS_SESSION_TOKEN=\"\$AWS_SESSION_TOKEN\" bash"
        ).also {
            // The lines carry the commands only in Base64, and the log line names only the user.
            log.debug("Remote script prepared for user $user")
        }

    /**
     * Runs the command and prints its standard output; an output longer than maxLength is
     * uploaded to outputPath in the bucket instead, and a line naming it is printed. The exit
     * value is the command's.
     */
    fun fallbackOutputToS3(command: String, s3BucketArn: String, outputPath: String, maxLength: Int): List<String> {
        val s3Uri = "s3://${Arn.fromString(s3BucketArn).resourceAsString()}/$outputPath"
        // EF_EXIT is captured right after the command, before the size test and cleanup overwrite
        // $?, and the last line exits with it. wc -c counts bytes: with maxLength 1000, a
        // 1001-byte output goes to S3 and a 1000-byte output is printed. If the copy fails,
        // neither the marker nor the output is printed.
        return listOf(
            "EF_OUTPUT=\$(mktemp)",
            "echo ${base64(command)} | base64 -d | bash > \"\$EF_OUTPUT\"",
            "EF_EXIT=\$?",
            "if [ \$(wc -c < \"\$EF_OUTPUT\") -gt $maxLength ]; then " +
                "aws s3 cp --quiet \"\$EF_OUTPUT\" ${quote(s3Uri)} && echo ${quote("$S3_OUTPUT_MARKER $s3BucketArn $outputPath")}; " +
                "else cat \"\$EF_OUTPUT\"; fi",
            "rm -f \"\$EF_OUTPUT\"",
            "exit \$EF_EXIT"
        )
    }

    /**
     * The output itself, or the text read (and deleted) from S3 when the output names it.
     */
    fun parseOutputWithFallbackToS3(output: String, s3Backend: S3Backend): String =
        output.trim().split(" ").let { words ->
            if (words.size == 3 && words[0] == S3_OUTPUT_MARKER) {
                // Only output that trims to exactly three space-separated words, starting with the
                // marker, is read as an S3 reference: marker, bucket ARN, path. Any other output
                // is returned as received, without trimming.
                log.debug("Reading command output from ${words[2]} in bucket ${words[1]}")
                // A null read result becomes an empty string.
                s3Backend.readTextAndDelete(words[1], words[2]).orEmpty()
            } else {
                output
            }
        }

    // The credentials are exported for the lines that follow
    private fun assumeRole(roleArn: String, policy: String): List<String> = listOf(
        "EF_CREDENTIALS=\$(aws sts assume-role --role-arn ${quote(roleArn)} --role-session-name ef-hpcc-${UUID.randomUUID()} " +
            "--policy ${quote(policy)} --query 'Credentials.[AccessKeyId,SecretAccessKey,SessionToken]' --output text)",
        "export AWS_ACCESS_KEY_ID=\$(echo \"\$EF_CREDENTIALS\" | cut -f1) " +
            "AWS_SECRET_ACCESS_KEY=\$(echo \"\$EF_CREDENTIALS\" | cut -f2) " +
            "AWS_SESSION_TOKEN=\$(echo \"\$EF_CREDENTIALS\" | cut -f3)"
    )

    /**
     * The Base64 alphabet holds no characters bash treats as special, so the encoded text reaches
     * the remote shell as one plain word.
     */
    private fun base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

    /**
     * Closes the quote, adds an escaped quote and reopens it: O'Brien becomes 'O'\''Brien', which
     * bash reads back as O'Brien.
     */
    private fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    private companion object {
        /**
         * The same constant is echoed by fallbackOutputToS3 and checked by
         * parseOutputWithFallbackToS3, so both sides always agree.
         */
        const val S3_OUTPUT_MARKER = "EF_S3_OUTPUT"
    }
}
