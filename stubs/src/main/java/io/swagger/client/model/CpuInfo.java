/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the processors of a server. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import lombok.Data;

@Data
public class CpuInfo {

    private String vendor;
    private String modelName;
    private String architecture;
    private Integer numberOfCpus;
    private Integer physicalCoresPerCpu;
}
