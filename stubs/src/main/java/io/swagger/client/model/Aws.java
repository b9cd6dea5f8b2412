/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the cloud instance of a server. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import lombok.Data;

@Data
public class Aws {

    private String region;
    private String ec2InstanceType;
    private String ec2InstanceId;
}
