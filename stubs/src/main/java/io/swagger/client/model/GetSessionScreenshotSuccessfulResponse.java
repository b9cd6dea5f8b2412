/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * a screenshot taken. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import lombok.Data;

@Data
public class GetSessionScreenshotSuccessfulResponse {

    private SessionScreenshot sessionScreenshot;
}
