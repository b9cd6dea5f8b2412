/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the operating system of a server. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import lombok.Data;

@Data
public class Os {

    private String family;
}
