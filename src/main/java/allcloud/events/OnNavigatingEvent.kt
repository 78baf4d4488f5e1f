/*
 * Carries one Fragment reference, fixed at construction, and nothing else.
 */
package allcloud.events

import androidx.fragment.app.Fragment

class OnNavigatingEvent(val fragment: Fragment)
