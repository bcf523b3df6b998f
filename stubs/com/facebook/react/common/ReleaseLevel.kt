/* Stand-in for React Native's ReleaseLevel (the host). */
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
