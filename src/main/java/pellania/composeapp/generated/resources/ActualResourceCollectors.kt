/*
 * Builds lazily computed maps from key to drawable, string, string-array, plural and font
 * resources as extension properties on Res; only the drawable map is handed to collector
 * functions, so the other four stay empty.
 */
package pellania.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Computed once on first access under Kotlin's default synchronized lazy, then shared by every
 * caller.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy { 
  val map = mutableMapOf<String, DrawableResource>()
  _collectCommonMainDrawable0Resources(map)
  // Runs after the common collector, so if both put the same key, this call's entry is the one
  // kept.
  _collectJvmMainDrawable0Resources(map)
  map
}

internal val Res.allStringResources: Map<String, StringResource> by lazy { 
  val map = mutableMapOf<String, StringResource>()
  map
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { 
  val map = mutableMapOf<String, StringArrayResource>()
  map
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { 
  val map = mutableMapOf<String, PluralStringResource>()
  map
}

internal val Res.allFontResources: Map<String, FontResource> by lazy { 
  val map = mutableMapOf<String, FontResource>()
  map
}
