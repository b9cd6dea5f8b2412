/*
 * Lombok builds the constructor (base64, format) in field order, plus the fluent accessors
 * base64() and format() that RetrieveScreenshot reads.
 */
package com.quaronia.dcvsm.client.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A screenshot of a session: the base64 image data and its format.
 */
@Data
@Accessors(fluent = true)
@AllArgsConstructor
public class Screenshot {

    private String base64;
    private String format;
}
