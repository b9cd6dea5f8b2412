/*
 * Holds the spooler that received an upload and a message. Both are set together through the
 * all-arguments constructor.
 */
package com.raldanor.rest.system;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The answer to an upload: the spooler the file went to and a message.
 */
@Data
@AllArgsConstructor
public class SpoolerUploadResponse {

    private String spoolerUri;
    private String message;
}
