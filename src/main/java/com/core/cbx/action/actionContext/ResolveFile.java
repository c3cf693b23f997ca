package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * The type Resolve file.
 */
public class ResolveFile extends BaseSystemActionContext {

    /**
     * Both values are stored as given.
     */
    private final String path;

    private final String protocol;

    /**
     * Instantiates a new Resolve file.
     *
     * @param fileSrc the file src
     * @param protocol the protocol
     */
    public ResolveFile(final String fileSrc, final String protocol) {

        this.path = fileSrc;
        // Note the argument order: the file source comes first, then the protocol.
        this.protocol = protocol;
    }

    /**
     * Gets protocol.
     *
     * @return the protocol
     */
    public String getProtocol() {
        return this.protocol;
    }

    /**
     * Gets path.
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }
}
