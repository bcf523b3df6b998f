/* Stand-in for Expo's ExpoReactHostFactory (the host): builds the React host from the packages. */
package expo.modules

import android.content.Context

import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    ReactHost(context, packages)
}
