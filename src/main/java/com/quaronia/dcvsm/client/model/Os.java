/*
 * Lombok generates fluent accessors, so family() reads the value and family(value) sets it.
 */
package com.quaronia.dcvsm.client.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The operating system of a server
 */
@Data
@Accessors(fluent = true)
@NoArgsConstructor
public class Os {

    private String family;
}
