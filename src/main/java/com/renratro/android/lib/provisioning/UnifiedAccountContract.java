/*
 * Serializable holder for a contract's type and soc strings, both public and null until set.
 */
package com.renratro.android.lib.provisioning;

import java.io.Serializable;

public class UnifiedAccountContract implements Serializable {
    private static final long serialVersionUID = -1733453273065090449L;
    public String type;
    public String soc;
}
