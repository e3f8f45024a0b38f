/*
 * Resolves a view by React tag, cast unchecked to the requested type; a null manager yields null.
 */
package com.renratro.hekarn.util.ext

import android.view.View
import com.facebook.react.uimanager.NativeViewHierarchyManager

@Suppress("UNCHECKED_CAST")
internal fun <T : View?> NativeViewHierarchyManager?.resolveViewAs(tag: Int): T? = this?.resolveView(tag) as T?
