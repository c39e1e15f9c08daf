/*
 * Exposes name-keyed maps of the module's resources as extension properties on Res. Each map is
 * built once, on first access, through its lazy delegate. Only the drawable map is filled, by
 * _collectCommonMainDrawable0Resources.
 */
package world.invibe.ximera.shared

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesDelegate =
  lazy { mutableMapOf<String, DrawableResource>().apply { _collectCommonMainDrawable0Resources(this) } }
public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

/**
 * This apply block and the three below add no entries, so the string, string-array, plural and
 * font maps stay empty.
 */
private val allStringResourcesDelegate = lazy { mutableMapOf<String, StringResource>().apply { } }
public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate = lazy { mutableMapOf<String, StringArrayResource>().apply { } }
public val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate = lazy { mutableMapOf<String, PluralStringResource>().apply { } }
public val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate

private val allFontResourcesDelegate = lazy { mutableMapOf<String, FontResource>().apply { } }
public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
