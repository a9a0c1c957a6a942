package com.dalsaza.airstream.httpserver;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps request paths to the file handlers of one host, by the longest matching path prefix.
 */
public final class RequestRouter {
	private final String name;
	private final Map<String, FileHandler> handlers = new ConcurrentHashMap<String, FileHandler>();
	private volatile boolean directoryListing;

	public RequestRouter(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	/** Other host names served by this router; none. */
	public final Set<String> getAliases() {
		return Collections.emptySet();
	}

	public final void addHandler(String context, FileHandler handler) {
		handlers.put(MediaHttpServer.stripTrailingSlashes(context, '/'), handler);
	}

	/** The handler whose context is the longest prefix of the path, whole segments only. */
	public final FileHandler findHandler(String path) {
		String best = null;
		for (String context : handlers.keySet()) {
			if (path.startsWith(context) && (path.length() == context.length() || path.charAt(context.length()) == '/')
					&& (best == null || context.length() > best.length())) {
				best = context;
			}
		}
		return best == null ? null : handlers.get(best);
	}

	/** The index file served for a folder path; none, so folders are listed. */
	public final String getDefaultIndex() {
		return null;
	}

	public final void setEnabled(boolean enabled) {
		this.directoryListing = enabled;
	}

	public final boolean isDirectoryListing() {
		return directoryListing;
	}
}
