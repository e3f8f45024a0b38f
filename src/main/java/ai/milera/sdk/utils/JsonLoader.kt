/*
 * Parses test_configuration.json from the app's assets with Gson on every call; the result is not
 * cached.
 */
package ai.milera.sdk.utils

import ai.milera.sdk.api.TestConfiguration

import android.content.Context

import com.google.gson.Gson

/** Reads the health checks' settings from the bundled asset. */
object JsonLoader {
    private const val TEST_CONFIGURATION = "test_configuration.json"

    /**
     * A missing asset makes open throw. use closes the reader whether parsing succeeds or fails.
     */
    fun loadTestConfiguration(context: Context): TestConfiguration =
        context.assets.open(TEST_CONFIGURATION).bufferedReader().use {
            Gson().fromJson(it, TestConfiguration::class.java)
        }
}
