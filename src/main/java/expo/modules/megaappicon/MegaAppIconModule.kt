/*
 * Reads and switches the launcher icon by enabling one activity alias per icon key through
 * PackageManager. Each key maps to an alias named AppIcon plus the key under the app's package.
 * setIcon enables one alias and disables the rest, and getIcon reports the first alias that is
 * enabled, falling back to the default key.
 */
package expo.modules.megaappicon

import android.content.ComponentName
import android.content.pm.PackageManager

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val MEGA_DEFAULT = "9"
private val MEGA_ICONS = listOf("9", "7", "10", "12")


class MegaAppIconModule : Module() {

  // The context is read again on every access, and requireNotNull throws IllegalArgumentException
  // when the React context is null.
  private val context
    get() = requireNotNull(appContext.reactContext) { "React context is not available" }

  // For example, the key "7" in package p gives the component p.AppIcon7.
  private fun alias(key: String) = ComponentName(
    context.packageName,
    "${context.packageName}.AppIcon$key"
  )

  override fun definition() = ModuleDefinition {
    Name("MegaAppIcon")

    Function("getIcon") {
      val pm = context.packageManager
      for (key in MEGA_ICONS) {
        val state = try {
          pm.getComponentEnabledSetting(alias(key))
        } catch (_: Exception) {
          // Any error while reading a setting ends the lookup at once and returns the default key.
          return@Function MEGA_DEFAULT
        }
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return@Function key
        // The default alias in its manifest state counts as active when no other alias is enabled
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && key == MEGA_DEFAULT) {
          // "9" is first in the list, so while it is still in its manifest state the other aliases
          // are checked here; if one is enabled the loop continues and returns that one later.
          if (MEGA_ICONS.none { it != MEGA_DEFAULT && pm.getComponentEnabledSetting(alias(it)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }) {
            return@Function MEGA_DEFAULT
          }
        }
      }
      MEGA_DEFAULT
    }

    Function("setIcon") { key: String ->
      if (key !in MEGA_ICONS) return@Function false
      val pm = context.packageManager

      // The chosen alias is enabled before the others are disabled, so no point is reached where
      // every alias is disabled; DONT_KILL_APP keeps the process running.
      pm.setComponentEnabledSetting(
        alias(key),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
      )
      // Afterwards only the chosen alias is explicitly enabled, so getIcon returns that key.
      MEGA_ICONS.forEach { other ->
        if (other != key) {
          pm.setComponentEnabledSetting(
            alias(other),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
          )
        }
      }
      true
    }
  }
}
