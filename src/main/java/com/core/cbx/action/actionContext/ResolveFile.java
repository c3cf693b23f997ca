package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * The type Resolve file.
 */
public class ResolveFile extends BaseSystemActionContext {

    /**
     * Both values are stored as given; protocal keeps its spelling throughout, down to the getter.
     */
    private final String path;

    private final String protocal;

    /**
     * Instantiates a new Resolve file.
     *
     * @param fileSrc the file src
     * @param procal  the procal
     */
    public ResolveFile(final String fileSrc, final String procal) {

        this.path = fileSrc;
        // Note the argument order: the file source comes first, then the protocol.
        this.protocal = procal;
    }

    /**
     * Gets protocal.
     *
     * @return the protocal
     */
    public String getProtocal() {
        return this.protocal;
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
