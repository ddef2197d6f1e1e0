/*
 * Stand-in for the PDE class of this name, which no PDE served by the registry holds together with
 * IProduct#getVersion(). It has only the members that SetVersion calls.
 */
package org.eclipse.pde.internal.core.converter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Writes manifest headers to a writer.
 */
public class PluginConverter {

    private static final String MANIFEST_VERSION = "Manifest-Version";

    /**
     * @param context the bundle context, not used
     */
    public PluginConverter(final BundleContext context) {
    }

    /**
     * Writes every header as a "Name: value" line, Manifest-Version first. Values are written as
     * given, so continuation lines in them stay as they are.
     *
     * @param headers the manifest headers
     * @param out the writer, left open
     * @throws IOException on error
     */
    public void writeManifest(final Map<?, ?> headers, final Writer out) throws IOException {
        Object manifestVersion = headers.get(MANIFEST_VERSION);
        if (manifestVersion != null) {
            out.write(MANIFEST_VERSION + ": " + manifestVersion + "\n");
        }
        for (Map.Entry<?, ?> entry : headers.entrySet()) {
            if (!MANIFEST_VERSION.equals(entry.getKey())) {
                out.write(entry.getKey() + ": " + entry.getValue() + "\n");
            }
        }
        out.flush();
    }
}
