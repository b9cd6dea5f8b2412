/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the load averages of a server. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import lombok.Data;

@Data
public class CpuLoadAverage {

    private Float oneMinute;
    private Float fiveMinutes;
    private Float fifteenMinutes;
}
