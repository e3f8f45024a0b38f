/*
 * Exposes battery information to React Native JavaScript as promise-based bridge methods.
 * getBatteryChargingStatus runs a device-info query and reduces the platform status code to one
 * BatteryStatus name. getProperties and getExtras each build a new provider over a battery-changed
 * receiver and the battery manager, then read a snapshot from it. Each field of that snapshot goes
 * through a BatteryDataMapper, and the resulting (value, unit) pair becomes a nested map, so
 * JavaScript receives objects keyed by snake_case names. Every path settles its promise either
 * with a map or by rejecting with this module's tag.
 */
package com.renratro.hekarn.modules

import android.os.BatteryManager
import android.os.Build

import com.renratro.diag.deviceinfo.DeviceInfo
import com.renratro.hekarn.constants.BatteryStatus
import com.renratro.hekarn.core.hardware.battery.AndroidBatteryChangedReceiver
import com.renratro.hekarn.core.hardware.battery.AndroidBatteryManager
import com.renratro.hekarn.core.hardware.battery.BatteryDataMapper
import com.renratro.hekarn.core.hardware.battery.BatteryDataProvider
import com.renratro.hekarn.core.hardware.battery.BatteryDataRetriever
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.instrumentation.InstrumentInjector

class BatteryModule(private val reactContext: ReactApplicationContext) :
  HekaNativeModule(reactContext, "BatteryModule") {

  private val tag = BatteryModule::class.simpleName

  override fun getConstants(): Map<String, Any> {
    // Maps each enum name to itself, for example "CHARGING" to "CHARGING", so JavaScript can
    // compare against the same strings that getBatteryChargingStatus resolves.
    return mapOf("BatteryStatus" to BatteryStatus.values().associate { it.name to it.name })
  }

  @ReactMethod
  fun getBatteryChargingStatus(promise: Promise) {
    // Failures passed to the second subscribe callback reject the promise there; the catch only
    // handles exceptions thrown synchronously while building or executing the query.
    try {
      DeviceInfo.getBatteryDeviceInfo()
        .subscribe({ batterySettings ->
          InstrumentInjector.log_d(tag, "batteryStatus: ${batterySettings.batteryStatus}")

          // Platform codes collapse to four values: 2 becomes CHARGING, 3 (discharging) and 4 (not
          // charging) both become UNPLUGGED, 5 becomes FULL, and any other code, such as 1 for
          // unknown, becomes UNKNOWN.
          val result = when (batterySettings.batteryStatus) {
            BatteryManager.BATTERY_STATUS_CHARGING -> BatteryStatus.CHARGING
            BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_STATUS_DISCHARGING -> BatteryStatus.UNPLUGGED
            BatteryManager.BATTERY_STATUS_FULL -> BatteryStatus.FULL
            else -> BatteryStatus.UNKNOWN
          }

          val map = Arguments.createMap()
          map.putString("batteryStatus", result.name)

          promise.resolve(map)
        }, {
          promise.rejectWithException(tag, it!!)
        })
        .execute(reactContext)
    } catch (e: Exception) {
      promise.rejectWithException(tag, e)
    }
  }

  @ReactMethod
  fun getProperties(promise: Promise) {
    try {
      // A new provider is assembled on every call, and the last argument tells it whether the
      // device runs below Android 8.0 (API 26).
      val properties = BatteryDataProvider.Base(
        BatteryDataRetriever.Base(
          AndroidBatteryChangedReceiver.Base(reactContext),
          AndroidBatteryManager.Base(reactContext),
        ),
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O,
      )
        .provideProperties()
      val mapper = BatteryDataMapper.Base()
      val map = Arguments.createMap()
      // These keys are the keys JavaScript sees; each value is mapped by its key and wrapped by
      // toReadableMap before being nested in the result.
      mapOf(
        "status" to properties.status,
        "capacity" to properties.capacity,
        "charge_counter" to properties.chargeCounter,
        "current_average" to properties.currentAverage,
        "current_now" to properties.currentNow,
      )
        .mapValues { toReadableMap(mapper.map(it.key, it.value)) }
        .forEach { (key, value) -> map.putMap(key, value) }
      promise.resolve(map)
    } catch (e: Exception) {
      promise.rejectWithException(tag, e)
    }
  }

  @ReactMethod
  fun getExtras(promise: Promise) {
    try {
      val extras = BatteryDataProvider.Base(
        BatteryDataRetriever.Base(
          AndroidBatteryChangedReceiver.Base(reactContext),
          AndroidBatteryManager.Base(reactContext),
        ),
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O,
      )
        .provideExtras()
      val mapper = BatteryDataMapper.Base()
      val map = Arguments.createMap()
      // Follows the same flow as getProperties, except that the plugType field is published under
      // the key charging_type.
      mapOf(
        "status" to extras.status,
        "level" to extras.level,
        "scale" to extras.scale,
        "health" to extras.health,
        "temperature" to extras.temperature,
        "voltage" to extras.voltage,
        "charging_type" to extras.plugType,
      )
        .mapValues { toReadableMap(mapper.map(it.key, it.value)) }
        .forEach { (key, value) -> map.putMap(key, value) }
      promise.resolve(map)
    } catch (e: Exception) {
      promise.rejectWithException(tag, e)
    }
  }

  // Wraps a (value, unit) pair; the unit is only added when present
  private fun toReadableMap(pair: Pair<String, String?>): ReadableMap {
    return Arguments.createMap().apply {
      putString("value", pair.first)
      if (pair.second != null) {
        putString("unit", pair.second)
      }
    }
  }

}
