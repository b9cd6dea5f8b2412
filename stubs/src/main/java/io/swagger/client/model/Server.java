/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * a desktop server the broker commands, with its host and its usage. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class Server {

    private String id;
    private String hostname;
    private String ip;
    private String port;
    private String webUrlPath;
    private Os os;
    private CpuInfo cpuInfo;
    private CpuLoadAverage cpuLoadAverage;
    private List<Gpu> gpus;
    private Aws aws;
    private Long memoryTotalBytes;
    private Long memoryUsedBytes;
    private Long swapTotalBytes;
    private Long swapUsedBytes;
    private Map<String, String> tags;
    private String state;
    private Integer virtualSessionCount;
    private Integer consoleSessionCount;
}
