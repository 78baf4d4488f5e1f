/*
 * Empty Kotpref model that declares no stored preference properties.
 */
package allcloud.main

import com.chibatching.kotpref.KotprefModel

object Pref: KotprefModel()
