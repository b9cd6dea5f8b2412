/*
 * Adapts a PicoContainer to ServiceLocator: locate returns the container's component of the
 * requested type, and init forces every component to be built, first in this container and then in
 * each ancestor.
 */
package com.raldanor.server.pico;

import com.raldanor.common.utils.ServiceLocator;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;

public class PicoLocator implements ServiceLocator {
	private final MutablePicoContainer itsContainer;

	public PicoLocator(MutablePicoContainer container) {
		itsContainer = container;
	}

	@Override
	public <T> T locate(Class<T> key) {
		return (T) itsContainer.getComponentInstanceOfType(key);
	}

	@Override
	public void init() {
		initComponents(itsContainer);
	}

	private void initComponents(PicoContainer container) {
		if (container != null) {
			System.out.println("Initializing container " + container + "...");
			container.getComponentInstances(); // just need to instantiate them
			System.out.println("Initialized container " + container + ".");
			// The recursion climbs one level per call and stops when getParent returns null at the
			// root.
			initComponents(container.getParent());
		}
	}
}
