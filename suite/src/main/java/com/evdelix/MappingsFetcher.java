package com.evdelix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.messages.UPNPResponseException;

/**
 * Reads the gateway's existing port mappings, by index from 0, until the gateway has no more or
 * the maximum is reached.
 */
public final class MappingsFetcher {

	/** UPnP errors for an index past the end of the mapping table. */
	private static final int ARRAY_INDEX_INVALID = 713;
	private static final int NO_SUCH_ENTRY = 714;

	private final InternetGatewayDevice gateway;
	private final int max;

	public MappingsFetcher(InternetGatewayDevice gateway, int max) {
		this.gateway = gateway;
		this.max = max;
	}

	public final Collection<PortMappingEntry> fetch() throws MappingException {
		List<PortMappingEntry> entries = new ArrayList<PortMappingEntry>();
		try {
			for (int index = 0; index < max; index++) {
				ActionResponse entry = gateway.getGenericPortMappingEntry(index);
				if (entry == null) {
					break;
				}
				entries.add(new PortMappingEntry(Integer.parseInt(entry.getOutActionArgumentValue("NewExternalPort"))));
			}
		} catch (UPNPResponseException e) {
			if (e.getDetailErrorCode() != ARRAY_INDEX_INVALID && e.getDetailErrorCode() != NO_SUCH_ENTRY) {
				throw new MappingException("reading the port mappings failed", e);
			}
		} catch (IOException | NumberFormatException e) {
			throw new MappingException("reading the port mappings failed", e);
		}
		return entries;
	}
}
