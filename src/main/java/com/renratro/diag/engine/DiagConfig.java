package com.renratro.diag.engine;

/**
 * Settings handed to DiagEngine; the engine takes none of them yet.
 */
public class DiagConfig {
}
