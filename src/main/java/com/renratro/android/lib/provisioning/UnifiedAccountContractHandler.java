package com.renratro.android.lib.provisioning;

import android.content.Context;

/**
 * Callback invoked with the contract type it must handle.
 */
public interface UnifiedAccountContractHandler {
    /**
     * Called when this handler should handle the specified contract type.
     */
    public void onContractUpdated(Context context, final String type);

}
