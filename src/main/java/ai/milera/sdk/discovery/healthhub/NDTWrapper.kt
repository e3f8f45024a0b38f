package ai.milera.sdk.discovery.healthhub

import java.util.Collections

/** NDT7 samples in arrival order; the test's callbacks fill them from its threads. */
data class NDTWrapper(
    val downloadSpeedNDT7: MutableList<String> = Collections.synchronizedList(ArrayList()),
    val uploadSpeedNDT7: MutableList<String> = Collections.synchronizedList(ArrayList()),
    val downloadSpeedAppNDT7: MutableList<String> = Collections.synchronizedList(ArrayList()),
    val uploadSpeedAppNDT7: MutableList<String> = Collections.synchronizedList(ArrayList())
)
