// Stand-in for the Cling UPnP library, which no registry serves: the type the suite's listener names.
package org.teleal.cling.registry;

import java.util.Collection;

public interface Registry {

	Collection<?> getDevices();
}
