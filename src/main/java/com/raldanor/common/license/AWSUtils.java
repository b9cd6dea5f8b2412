package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * AWS Utilities
 */
public class AWSUtils {
    /**
     * Each attempt can wait up to 4000 ms to connect and 3000 ms to read. Three attempts plus two
     * 1 s pauses come to about 23 s per URL.
     */
    private static final int HTTP_CONNECTION_TRIALS = 3;
    private static final int HTTP_READ_TIMEOUT_MS = HTTP_CONNECTION_TRIALS*1000;
    private static final int HTTP_CONNECTION_TIMEOUT_MS = HTTP_READ_TIMEOUT_MS + 1000;
    private static final String AWS_URL_INSTANCE_ID = "http://169.254.169.254/latest/meta-data/instance-id";
    private static final String AWS_URL_INSTANCEID_DOCUMENT = "http://169.254.169.254/latest/dynamic/instance-identity/document";
    // Fields to check on the instance document
    private static final String AWS_INSTANCE_DOCUMENT_FIELD_INSTANCEID = "instanceId";
    private static final String AWS_INSTANCE_DOCUMENT_FIELD_REGION = "region";
    
    /**
     * SimpleDateFormat is not thread-safe. It is used only inside getStackCreationTimeImpl, which
     * runs under lock. The pattern requires milliseconds, and X accepts "Z" or a numeric offset.
     */
    private static final DateFormat ISO8601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
    
    // Bash script using the aws cli to look up the CloudFormation stack of the instance
    // and print its creation time as a property
    private static final String AWS_SCRIPT = 
            "export AWS_DEFAULT_REGION=%s\n" // Set in AWSUtils.java
            + "export AWS_DEFAULT_OUTPUT=text\n"
            + "awsInstanceId=%s\n" // Set in AWSUtils.java
            + "awsStackId=$(aws ec2 describe-instances --instance-ids \"${awsInstanceId}\" "
            + "--query 'Reservations[0].Instances[0].Tags[?Key==`aws:cloudformation:stack-id`].Value')\n"
            + "awsStackCreationTime=$(aws cloudformation describe-stacks --stack-name \"${awsStackId}\" "
            + "--query 'Stacks[0].CreationTime')\n"
            + "\n"
            + "echo \"AWS_DEFAULT_REGION=${AWS_DEFAULT_REGION}\"\n"
            + "echo \"awsInstanceId=${awsInstanceId}\"\n"
            + "echo \"awsStackId=${awsStackId}\"\n"
            + "echo \"awsStackCreationTime=${awsStackCreationTime}\"\n";
    
    // Cached stack creation time
    private static final Object lock = new Object();
    /**
     * The field is volatile so the unlocked first check in getStackCreationTime sees a fully
     * published Date. A failure is not cached, so the next call retries.
     */
    private static volatile Date stackCreationTime = null;
    /**
     * JVM start time, used to validate the stack creation time.
     */
    private static final Date jvmStartTime = new Date( ManagementFactory.getRuntimeMXBean().getStartTime() );

    /**
     * If not already cached, create the stackCreationTime
     * @return
     * @throws SystemValidationException if some AWS infrastructure data is missing
     */
    static Date getStackCreationTime() throws SystemValidationException {
        if ( stackCreationTime == null ) {
            synchronized ( lock ) {
                if ( stackCreationTime == null ) {
                    // The HTTP queries and the subprocess run while the lock is held, so
                    // concurrent callers wait for them.
                    final Date tmpStackCreationTime = getStackCreationTimeImpl();
                    // Perform rudimentary errors checking
                    if ( !jvmStartTime.after( tmpStackCreationTime ) ) {
                        getLog().error( 
                                String.format( "Invalid AWS Cloudformation stack creationTime (%s) or invalid JVM startTime (%s)",
                                        tmpStackCreationTime, jvmStartTime ) );
                        throw new SystemValidationException( "Invalid refererence time from AWS infrastructure" );
                    }
                    stackCreationTime = tmpStackCreationTime;
                }
            }
        }
        return stackCreationTime;
    }

    /**
     * Create the stackCreationTime using AWS Cli through an external process
     * @return stackCreationTime
     * @throws SystemValidationException if some AWS infrastructure data is missing
     */
    private static Date getStackCreationTimeImpl() throws SystemValidationException {
        // Check preconditions to execute the aws query tools:
        // Query instance metadata for instance-id and region (blocking)
        Date creationTime = null;
        String awsStackCreationTime = "";
        try {
            // Both metadata values are fetched and cross-checked before anything is sent to the
            // CLI.
            final JsonObject awsInstanceDoc = httpGetInstanceIdDocument();
            final String awsInstanceId = httpGetInstanceId();
            final String awsRegion = awsInstanceDoc.get( AWS_INSTANCE_DOCUMENT_FIELD_REGION ).getAsString();
            checkAwsInstanceProperties( awsInstanceId, awsRegion, awsInstanceDoc );

            // Run a script to call out the aws cli from the bash
            // AWS cli must be installed on the host in a location accessed from the standard PATH
            final Process process = submitScript( String.format( AWS_SCRIPT, awsRegion, awsInstanceId ) );
            // Stream with the info gathered from the AWS cli
            final String stdout = readStream( process.getInputStream() );
            // Stream with errors gathered from stderr
            final String stderr = readStream( process.getErrorStream() );
            // waitFor is called only after both streams have been read to end of file.
            final int exitCode = process.waitFor();
            // Any stderr output counts as a failure, even with exit code 0.
            if ( exitCode != 0 || stderr.length() > 0 ) {
                getLog().error( String.format(
                        "Error retrieving AWS info, exitCode(%d), error message:\n%s", exitCode, stderr ) );
            } else {
                if ( getLog().isDebugEnabled() ) {
                    getLog().debug( String.format( "Output retrieving AWS info:\n%s", stdout ) );
                }
                // Extract the creationTime value and parse it:
                awsStackCreationTime = getStackCreationTimeFrom( stdout );
                if ( awsStackCreationTime != null ) {
                    creationTime = ISO8601_DATE_FORMAT.parse( awsStackCreationTime );
                } else {
                    getLog().error( String.format(
                            "Missing property (awsStackCreationTime) in output:\n%s", stdout ) );
                }
            }
        } catch ( final IOException | InterruptedException exc ) {
            getLog().error( "Error executing the process to retrieve AWS info: "+ exc.getMessage(), exc );
        } catch ( final ParseException exc ) {
            getLog().error( String.format(
                    "Error parsing time (%s): %s", awsStackCreationTime, exc.getMessage() ) );
        }
        
        // Every logged failure above leaves creationTime null, and all of them end in this one
        // exception. SystemValidationException from the metadata checks propagates directly.
        if ( creationTime == null ) {
            // If any error occurred, throw the exception
            throw new SystemValidationException( "Could not retrieve AWS infrastructure data" );
        }
        
        return creationTime;
    }

    /**
     * Extract the awsStackCreationTime from the script output
     * @param stdout
     * @return the AWS stack creation date/time
     * @throws IOException
     */
    private static String getStackCreationTimeFrom( final String stdout ) throws IOException {
        final Properties props = new Properties();
        final Reader reader = new StringReader( stdout );
        props.load( reader );
        final String awsStackCreationTime = props.getProperty( "awsStackCreationTime" );
        return awsStackCreationTime;
    }

    /**
     * Pass the script to a bash process and return the process
     * @param script
     * @return the external process
     * @throws IOException
     */
    private static Process submitScript( final String script ) throws IOException {
        // bash reads the script from stdin, and closing stdin gives it end of file, so it runs the
        // script and exits. /bin/bash must exist.
        final ProcessBuilder procBuilder = new ProcessBuilder( "/bin/bash" );
        final Process process = procBuilder.start();

        // create the writer with which you write down the commands to the tool
        final BufferedWriter stdin = new BufferedWriter( new OutputStreamWriter( process.getOutputStream() ) );
        // write the script
        stdin.write( script );
        stdin.flush();
        stdin.close();

        return process;
    }

    /**
     * Validate the properties retrieved from the instance metadata queries and
     * recheck awsInstanceId (entered in the aws cli script)
     * @param awsInstanceId
     * @param awsRegion
     * @param awsInstanceDoc
     * @throws SystemValidationException 
     */
    private static void checkAwsInstanceProperties( final String awsInstanceId, final String awsRegion,
            final JsonObject awsInstanceDoc ) throws SystemValidationException {
        // The document must carry instanceId. Both ids must be non-void and equal before the
        // region is checked.
        final String awsInstanceIdFromDoc = awsInstanceDoc.get( AWS_INSTANCE_DOCUMENT_FIELD_INSTANCEID ).getAsString();
        // Check that the id from the instance document matches the
        // "awsInstanceId" we pass as a parameter to the script
        if ( !Utils.isVoid( awsInstanceId ) && !Utils.isVoid( awsInstanceIdFromDoc )
                && awsInstanceId.equals( awsInstanceIdFromDoc ) ) {
            // Without the region we cannot call out the aws cli
            if ( Utils.isVoid( awsRegion ) ) {
                getLog().error( String.format(
                        "Invalid AWS instance region (%s), instance properties (%s)", awsRegion, awsInstanceDoc ) );
                throw new SystemValidationException( "AWS instance metadata are missing or mismatching" );
            }
        } else {
            getLog().error( String.format(
                    "AWS instance id mismatch, awsInstanceId (%s), awsInstanceIdFromDoc (%s), " +
                    "instance properties (%s)",
                    awsInstanceId, awsInstanceIdFromDoc, awsInstanceDoc ) );
            throw new SystemValidationException( "AWS instance metadata are missing or mismatching" );
        }
    }

    /**
     * Query the instance id from the AWS instance metadata, used to double check
     * the id in the instance document
     * @return
     * @throws SystemValidationException 
     */
    private static String httpGetInstanceId() throws SystemValidationException {
        String iid = null;
        try {
            // Throws only after the last retry has failed.
            iid = reliableHttpGet( AWS_URL_INSTANCE_ID );
        } catch ( final IOException exc ) {
            getLog().error( "Error querying instance metadata server: "+ exc.getMessage() );
            throw new SystemValidationException(
                    "Could not retrieve AWS instance metadata", exc );
        }
        
        return iid;
    }
    
    /**
     * AWS instance metadata document:
     * <code>http://169.254.169.254/latest/dynamic/instance-identity/document</code>
     * @return
     * @throws SystemValidationException 
     */
    private static JsonObject httpGetInstanceIdDocument() throws SystemValidationException {
        try {
            final String iiDoc = reliableHttpGet( AWS_URL_INSTANCEID_DOCUMENT );
            final JsonObject jsonObj;
            // Null means a non-200 answer, and an empty object is returned in that case.
            if ( iiDoc != null ) {
                jsonObj = new JsonParser().parse( iiDoc ).getAsJsonObject();
            } else {
                jsonObj = new JsonObject();
            }

            return jsonObj;
        } catch ( final IOException exc ) {
            getLog().error( "Error querying instance metadata server for instance properties: "+ exc.getMessage() );
            throw new SystemValidationException(
                    "Could not retrieve AWS instance metadata", exc );
        }
    }

    /**
     * Make <code>HTTP_CONNECTION_TRIALS</code> trials to bypass occasional failures.
     * @param httpUrl
     * @return
     * @throws IOException 
     */
    private static String reliableHttpGet( final String httpUrl ) throws IOException {
        // Only IOExceptions are retried. A non-200 response returns null at once.
        int nTrials = 0;
        while ( nTrials < HTTP_CONNECTION_TRIALS ) {
            try {
                return httpGet( httpUrl );
            } catch ( java.io.IOException ioe ) {
                getLog().debug( String.format(
                        "Query instance metadata failed for (%d) times", nTrials+1 ) );
                if ( nTrials == HTTP_CONNECTION_TRIALS-1 ) {
                    // We do rethrow the last exception if we are at the last trial
                    throw ioe;
                }
                // Wait a bit until the next trial
                try {
                    // An interrupt during the pause is swallowed, and the next attempt still runs.
                    Thread.sleep( 1000 );
                } catch ( InterruptedException ex ) {
                    // Ignore, we don't care
                }
            }
            ++nTrials;
        }
        
        return "";
    }
    
    /**
     * http client GET that works for text
     * @param httpUrl
     * @return 
     * @throws IOException 
     */
    private static String httpGet( final String httpUrl ) throws IOException {
        String result;
        final URL url = new URL( httpUrl );
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout( HTTP_CONNECTION_TIMEOUT_MS );
        connection.setReadTimeout( HTTP_READ_TIMEOUT_MS );
        connection.setRequestMethod( "GET" );
        // throws exc if timeout
        final String response = readStream( connection.getInputStream() );
        final int httpCode = connection.getResponseCode();
        connection.disconnect();

        if ( getLog().isDebugEnabled() ) {
            getLog().debug( String.format(
                    "HTTP GET to (%s), exitCode(%d), response:\n%s", httpUrl, httpCode, response ) );
        }

        if ( httpCode == HttpURLConnection.HTTP_OK ) {
            result = response;
        } else {
            result = null;
            getLog().error( String.format(
                    "Error in HTTP GET to (%s), exitCode(%d), response:\n%s", httpUrl, httpCode, response ) );
        }

        return result;
    }
    
    /**
     * Read an input stream from a connection, only for strings
     * @param stream
     * @return
     * @throws IOException
     */
    private static String readStream( final InputStream stream ) throws IOException {
        final BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) ); 
        String line;
        final StringBuilder sb = new StringBuilder();
        while ( (line = reader.readLine() ) != null ) {
            sb.append( line ).append( '\n' );
        }
        // Uses the platform default charset. Lines are joined with '\n', and leading and trailing
        // whitespace is trimmed.
        return sb.toString().trim();
    }
    
    private static Log getLog() {
        return LogFactory.getLog( AWSUtils.class );
    }
}
