// Stand-in for the Cling UPnP library, which no registry serves: the type the suite's listener names.
package org.teleal.cling.model.meta;

public interface LocalDevice {

	String getDisplayString();
}
