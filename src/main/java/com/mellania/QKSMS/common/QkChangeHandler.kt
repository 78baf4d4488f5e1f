/*
 * Slides Conductor controller views sideways over 250 ms with a decelerating curve. On push, the
 * new view comes in from the right while the old one drifts left by a quarter of its width. On pop
 * the motion runs the other way. The moving view is raised by 8 dp of translationZ so it draws
 * above the other. resetFromView clears these offsets afterwards, and copy keeps the
 * removesFromViewOnPush setting.
 */
package com.mellania.QKSMS.common

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler
import com.mellania.QKSMS.common.util.extensions.dpToPx

class QkChangeHandler @JvmOverloads constructor(
        removesFromViewOnPush: Boolean = true
) : AnimatorChangeHandler(250, removesFromViewOnPush) {

    override fun getAnimator(
            container: ViewGroup,
            from: View?,
            to: View?,
            isPush: Boolean,
            toAddedToContainer: Boolean
    ): Animator {
        val animator = AnimatorSet()
        animator.interpolator = DecelerateInterpolator()

        if (isPush) {
            // Animate the incoming controller's view into place
            if (to != null) {
                to.translationZ = 8.dpToPx(to.context).toFloat()
                // For a width of 1080 px, the view starts at 1080 and ends at 0.
                animator.play(ObjectAnimator.ofFloat(to, View.TRANSLATION_X, to.width.toFloat(), 0f))
            }

            if (from != null) {
                // A single value animates from the current translation, here toward -270 for 1080
                // px.
                animator.play(ObjectAnimator.ofFloat(from, View.TRANSLATION_X, -from.width / 4f))
            }

        } else {
            // Animate the outgoing controller out
            if (from != null) {
                // Leaves from its current offset toward its full width, off the right edge.
                from.translationZ = 8.dpToPx(from.context).toFloat()
                animator.play(ObjectAnimator.ofFloat(from, View.TRANSLATION_X, from.width.toFloat()))
            }

            if (to != null) {
                // Starts from the outgoing view's current offset so the two stay in step. to.width
                // / 4 is integer division, e.g. 0 minus 1082/4 gives -270, then slides to 0.
                val startingX = from?.translationX ?: 0f
                animator.play(ObjectAnimator.ofFloat(to, View.TRANSLATION_X, startingX - to.width / 4, 0f))
            }
        }

        return animator
    }

    /**
     * Undoes the translation and elevation set in getAnimator, so a reused view shows no leftover
     * offset.
     */
    override fun resetFromView(from: View) {
        from.translationX = 0f
        from.translationZ = 0f
    }

    override fun copy(): ControllerChangeHandler {
        return QkChangeHandler(removesFromViewOnPush())
    }

}
