/*
 * Runs shell commands on one EC2 instance through AWS Systems Manager, using the instance, region,
 * profile and role from the connection parameters. The public runCommand times each run and logs
 * SUCCESS or FAILURE. It hands off to a path that sends an AWS-RunShellScript command, polls with
 * the SDK waiter until the invocation reaches a final state, and turns that invocation into a
 * CommandResult or an exception. Each SDK call builds its own client with its own credentials
 * provider and closes it when the call returns, so no client is shared between calls. Invocation
 * statuses are sorted into finished, still running and unknown, and a still-running status
 * surfaces as InProgressException.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssm

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.common.api.PluginContainer
import software.amazon.awssdk.core.retry.backoff.FixedDelayBackoffStrategy
import software.amazon.awssdk.core.waiters.WaiterOverrideConfiguration
import software.amazon.awssdk.http.SdkHttpFullResponse
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.ssm.SsmClient
import software.amazon.awssdk.services.ssm.model.Command
import software.amazon.awssdk.services.ssm.model.CommandInvocationStatus
import software.amazon.awssdk.services.ssm.model.CommandInvocationStatus.CANCELLED
import software.amazon.awssdk.services.ssm.model.CommandInvocationStatus.CANCELLING
import software.amazon.awssdk.services.ssm.model.CommandInvocationStatus.DELAYED
import software.amazon.awssdk.services.ssm.model.CommandInvocationStatus.FAILED
import software.amazon.awssdk.services.ssm.model.CommandInvocationStatus.IN_PROGRESS
import software.amazon.awssdk.services.ssm.model.CommandInvocationStatus.PENDING
import software.amazon.awssdk.services.ssm.model.CommandInvocationStatus.SUCCESS
import software.amazon.awssdk.services.ssm.model.CommandInvocationStatus.TIMED_OUT
import software.amazon.awssdk.services.ssm.model.GetCommandInvocationRequest
import software.amazon.awssdk.services.ssm.model.GetCommandInvocationResponse
import software.amazon.awssdk.services.ssm.model.SendCommandRequest
import software.amazon.awssdk.services.ssm.model.StartSessionRequest
import java.time.Duration
import java.util.stream.Collectors

/**
 * Run shell commands on a SSM instance
 *
 * It uses either the AWS CLI StartNonInteractiveCommand or the AWS SDK SendCommand to run the commands
 *
 */
class SsmBackend(
    private val container: PluginContainer,
    private val connectionParams: SsmConnectionParams
) {

    /**
     * Builds a new SsmClient each time it is called. Callers wrap it in use, so it is closed after
     * one request. Because credentialsProvider() is called here too, each client gets its own
     * TemporaryCredentialsProvider instance.
     */
    private fun client() =
        SsmClient
            .builder()
            .credentialsProvider(credentialsProvider())
            .region(
                Region.of(
                    connectionParams
                        .region
                )
            )
            .build()

    /**
     * Run a series of commands on the EC2 Instance.
     *
     * Log the outcome of invoking SSM Command
     */
    fun runCommand(vararg commands: String): String {

        // This label is used only in the two MONITORING debug lines below, so the success and
        // failure entries can be matched up in the log.
        val desc =
            "runCommand"

        // Wall-clock start in milliseconds; the elapsed time is the difference taken at logging
        // time. For example, a start of 1000 and an end of 3500 logs 2500 msec.
        val startTimestamp =
            System.currentTimeMillis()

        try {

            val result =
                runCommand2(
                    *commands
                )

            log()
                .debug(
                    "MONITORING: $desc executed in ${System.currentTimeMillis() - startTimestamp} msec with outcome SUCCESS"
                )

            return result
        } catch (ex: Exception) {

            // Any exception is logged at debug level with its class and message and then rethrown
            // unchanged, so callers see the same exception they would get without this timing
            // wrapper. That includes CommandFailureException, InProgressException and SDK errors
            // from runCommand2.
            log()
                .debug(
                    "MONITORING: $desc executed in ${System.currentTimeMillis() - startTimestamp} msec with outcome FAILURE, exception ${ex::class} and error message ${ex.message}"
                )

            throw ex
        }
    }

    /**
     * Run a shell command (one line) on the EC2 instance
     *
     * @return stdout
     * @throw exception in case of failure
     */
    @Suppress(
        "UNUSED"
    )
    private fun runCommand0(vararg commands: String): String {

        val response =
            client()
                .use { ssmClient ->

                    ssmClient
                        .startSession(
                            StartSessionRequest
                                .builder()
                                .documentName(
                                    "AWS-StartNonInteractiveCommand"
                                )
                                .target(
                                    connectionParams.instanceId
                                )
                                .parameters(
                                    mapOf(
                                        "commands" to commands.asList()
                                    )
                                )
                                .build()
                        )
                }

        val httpResponse =
            response
                .sdkHttpResponse()

        val fullHttpResponse =
            httpResponse as SdkHttpFullResponse

        if (fullHttpResponse.isSuccessful) {

            return fullHttpResponse
                .content()
                .get()
                .bufferedReader()
                .lines()
                .collect(
                    Collectors
                        .joining(
                            ","
                        )
                )
        } else {

            throw RuntimeException()
        }
    }

    /**
     * Run a shell command (one line) on the EC2 instance
     *
     * @return stdout
     * @throw exception in case of failure
     */
    private fun runCommand2(vararg commands: String): String {

        // SendCommand returns as soon as the command is queued, so only its id is kept and the
        // outcome is read by polling below. A failure to send throws before the try block, so it
        // bypasses the failure-state handling in the catch.
        val commandId =
            sendCommand(
                *commands
            ).commandId()

        // The waiter is configured for at most 200 attempts spaced 500 ms apart, which is about
        // 100 seconds of polling at most. Each attempt issues a GetCommandInvocation for this
        // instance and command id.
        try {

            // The waiter polls GetCommandInvocation every 500 ms at a fixed delay, with no growing
            // backoff, as many times as keeps its default wait (20 polls 5 s apart), and the
            // client is closed once the wait ends.
            val result =
                client()
                    .use { ssmClient ->

                        ssmClient
                            .waiter()
                            .waitUntilCommandExecuted(
                                GetCommandInvocationRequest
                                    .builder()
                                    .instanceId(
                                        connectionParams.instanceId
                                    )
                                    .commandId(
                                        commandId
                                    )
                                    .build(),
                                WaiterOverrideConfiguration
                                    .builder()
                                    .maxAttempts(
                                        200
                                    )
                                    .backoffStrategy(
                                        FixedDelayBackoffStrategy.create(
                                            Duration
                                                .ofMillis(
                                                    500
                                                )
                                        )
                                    )
                                    .build()
                            )
                    }

            // When the waiter ends by matching an exception acceptor, that exception is carried
            // here. It is logged and thrown, and the catch block below then inspects its message
            // like any other exception from the try.
            result
                .matched()
                .exception()
                .ifPresent {

                    log()
                        .error(
                            "runCommand2 with commandId ${commandId} failed",
                            it
                        )

                    throw it
                }

            // On a response match, the last GetCommandInvocation response is present. It is parsed
            // by the same rules as getCommandResult, so a status that is still pending or running
            // would throw InProgressException from inside map.
            val commandInvocationResponse =
                result
                    .matched()
                    .response()

            return commandInvocationResponse
                .map(
                    ::parseCommandInvocationResponse
                )
                .map {

                    // success is true only for SUCCESS. CANCELLED, CANCELLING, TIMED_OUT and
                    // FAILED reach the else branch, and their stderr text becomes the exception
                    // message.
                    if (it.success) {

                        it.output
                    } else {

                        log()
                            .error(
                                "runCommand2 with commandId ${commandId} failed with error ${it.error}"
                            )

                        throw Exception(
                            it.error
                        )
                    }
                }
                .orElseThrow {

                    // An empty Optional means the waiter matched without a response object, so the
                    // error names the command id instead of carrying any output.
                    Exception(
                        "runCommand2 with commandId ${commandId} failed, no response found"
                    )
                }
        } catch (ex: Exception) {

            val message =
                ex.message

            // The SDK waiter reports a failure acceptor only with a message ending so (newer SDKs
            // name the matcher before it), so the text is the sole signal that the command
            // finished in a non-success state rather than failing to send or poll. In that case
            // the invocation is fetched again to attach its stdout and stderr. Any other exception
            // is rethrown unchanged.
            if (
                message != null
                && message.endsWith(
                    "transitioned the waiter to failure state"
                )
            ) {
                // if we end up here, it means the SSM command was executed, but returned error code != 0
                // get the standard output and error message for this command
                val result =
                    getCommandResult(
                        commandId
                    )

                // getCommandResult fetches the invocation once, with no waiting. If its status
                // were not yet final, InProgressException would propagate from here instead of
                // CommandFailureException.
                log()
                    .error(
                        "Command with id ${commandId} failed with: ${result.output} ${result.error}"
                    )

                // The waiter exception is kept as the cause, so the failure-state message stays
                // available to callers alongside the attached stdout and stderr.
                throw CommandFailureException(
                    stdout = result.output,
                    stderr = result.error,
                    ex
                )
            }

            // Send, poll and other SDK errors whose message lacks the failure-state suffix reach
            // the caller untouched.
            throw ex
        }
    }

    /**
     * Run a shell command (one line) on the EC2 instance
     *
     * @return stdout
     * @throw exception in case of failure
     */
    @Suppress(
        "UNUSED"
    )
    private fun runCommand1(vararg commands: String): String {
        val credentialsProvider = credentialsProvider()

        require(commands.size == 1) {

            "command size must be 1"
        }

        val commandToLaunch =
            commands[0]

        val command =
            """
                |unbuffer aws ssm start-session --target "${connectionParams.instanceId}" \
                |--document-name AWS-StartNonInteractiveCommand --parameters 'command="$commandToLaunch"' \
                |--region ${connectionParams.region}
            """
                .trimMargin()

        val result =
            shellCommand()
                .execBash(
                    credentialsProvider
                        .credentialsMap(),
                    command
                )

        if (result.exitValue == 0) {

            // remove the first line: Starting session with SessionId: <session id>
            // remove the last line if any: Exiting session with sessionId: <session id>

            val stdout =
                result
                    .stdout
                    .lines()

            val startSsmSession =
                stdout
                    .indexOfFirst {
                        it
                            .startsWith(
                                "Starting session with SessionId: "
                            )
                    }

            val stopSsmSession =
                stdout
                    .indexOfLast {
                        it
                            .startsWith(
                                "Exiting session with sessionId: "
                            )
                    }
                    .let {
                        if (it == -1) stdout.size else it
                    }

            return stdout
                .slice(
                    (startSsmSession + 1)
                        .until(
                            stopSsmSession
                        )
                )
                .joinToString(
                    "\n"
                )
        } else {

            throw Exception(
                """
                |SSM command failed
                |*** Stdout: ${result.stdout}
                |*** Stderr: ${result.stderr}
            """
                    .trimMargin()
            )
        }
    }

    private fun shellCommand() =
        ShellCommand

    /**
     * Passes the given lines, in order, as the commands parameter of the AWS-RunShellScript
     * document, targeting only the configured instance. It returns the Command description from
     * the response after logging its id. The client is closed once the request returns, which is
     * before the command has run, so results must be fetched by id later.
     */
    fun sendCommand(vararg commands: String): Command =
        client()
            .use { ssmClient ->

                ssmClient
                    .sendCommand(
                        SendCommandRequest
                            .builder()
                            .documentName(
                                "AWS-RunShellScript"
                            )
                            .instanceIds(
                                connectionParams.instanceId
                            )
                            .parameters(
                                mapOf(
                                    "commands" to commands.asList()
                                )
                            )
                            .build()
                    )
            }
            .command()
            .also {

                log()
                    .debug(
                        "[SSM] Command [${it.commandId()}] sent"
                    )
            }

    /**
     * Takes one snapshot of the invocation with no waiting. A finished command returns its status
     * and output, a pending, delayed or running one throws InProgressException, and a status
     * outside both known lists throws RuntimeException. Callers that want to wait must retry on
     * InProgressException themselves.
     */
    @Throws(InProgressException::class)
    fun getCommandResult(
        commandId: String
    ): CommandResult {

        val commandInvocationResponse =
            client()
                .use { ssmClient ->

                    ssmClient
                        .getCommandInvocation(
                            GetCommandInvocationRequest
                                .builder()
                                .instanceId(
                                    connectionParams.instanceId
                                )
                                .commandId(
                                    commandId
                                )
                                .build()
                        )
                }

        return parseCommandInvocationResponse(
            commandInvocationResponse
        )
    }

    /**
     * success is true only when the final status is SUCCESS. output and error hold the standard
     * output and standard error text that GetCommandInvocation reported for the invocation.
     */
    data class CommandResult(
        val success: Boolean,
        val output: String,
        val error: String
    )

    /**
     *
     * @param commandInvocationResponse
     * @return the result of the finished command; throws InProgressException while it is still running
     */
    private fun parseCommandInvocationResponse(
        commandInvocationResponse: GetCommandInvocationResponse
    ): CommandResult {

        /**
         * status() maps a status string the SDK does not recognise to an enum value that is in
         * neither list in finalStatus. That is what sends such responses to the null branch below.
         */
        val status =
            commandInvocationResponse
                .status()

        when (
            finalStatus(
                status
            )
        ) {

            // A finished invocation always yields a CommandResult, even when it failed. Failure is
            // reported through success=false here, and callers such as runCommand2 decide whether
            // to throw.
            true ->
                return (status == CommandInvocationStatus.SUCCESS).let {

                    val output =
                        commandInvocationResponse
                            .standardOutputContent()

                    val error =
                        commandInvocationResponse
                            .standardErrorContent()

                    CommandResult(
                        success = it,
                        output = output,
                        error = error
                    )
                }

            false ->
                throw InProgressException()

            // statusAsString is used because the raw string is the only way to show a status the
            // enum does not know.
            null ->
                throw RuntimeException(
                    "SsmBackend.getCommandResult(): Unknown status ${commandInvocationResponse.statusAsString()}"
                )
        }
    }

    /**
     * This is a three-valued check: true for states treated as final, false for states that may
     * still change, and null for anything else. CANCELLING counts as final here, so a command that
     * is still being cancelled is reported as finished with success false.
     */
    private fun finalStatus(
        status: CommandInvocationStatus
    ): Boolean? {

        if (
            status in listOf(
                SUCCESS,
                CANCELLED,
                CANCELLING,
                TIMED_OUT,
                FAILED
            )
        ) {

            return true
        } else if (
            status in listOf(
                DELAYED,
                PENDING,
                IN_PROGRESS
            )
        ) {

            return false
        } else {

            return null
        }
    }

    /**
     * Built from the profile, region and SSM role in the connection parameters. A new provider is
     * made on every client() call, so providers are not reused across requests.
     */
    private fun credentialsProvider() =
        TemporaryCredentialsProvider(
            container,
            connectionParams.profileName,
            connectionParams.region,
            connectionParams.ssmRoleArn
        )

    /**
     * Every message from this class goes to the plugin container's logger, so levels and output
     * follow that logger's configuration.
     */
    private fun log() =
        container.log()
}
