package com.renratro.diag.diagnostics.screen.layers;

/**
 * A touch layer that decides when the test is done and then runs the completion delegate.
 */
public interface TouchScreenControlLayer extends TouchScreenLayer {
    /**
     * A Runnable, so completion carries no result; the layer only signals that it has finished.
     */
    void setCompletionDelegate(Runnable completionDelegate);
}
