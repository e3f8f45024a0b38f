package ai.milera.sdk.gi.model.config

/** The "success" block of an action; no member of it is read. */
class Success
