package com.quaronia.dcvsm.grid;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for clusterType, the type of the grid:cluster element the {@link ObjectFactory}
 * declares. The cluster list itself is written by {@link GridListClusters}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clusterType", namespace = "http://www.raldanor.com/2000/GRID")
public class ClusterType
{
}
