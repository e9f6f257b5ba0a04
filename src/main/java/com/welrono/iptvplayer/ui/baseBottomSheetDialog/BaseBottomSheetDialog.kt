/*
 * Bottom sheet fragment that opens its sheet fully expanded and treats any other settled state as
 * a request to close. Once the view exists, it takes the behavior from the view's parent, forces
 * the expanded state and registers a callback that hides and dismisses the sheet. Subclasses must
 * call super.onViewCreated before using bottomSheetBehavior or makeNotDraggable, since the
 * lateinit field is assigned there.
 */
package com.welrono.iptvplayer.ui.baseBottomSheetDialog

import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class BaseBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Assigned only in onViewCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parent: View = view.parent as View
        // BottomSheetBehavior.from needs a view whose layout params carry the behavior, which is
        // the sheet container around the content view, not the content view itself.
        bottomSheetBehavior = BottomSheetBehavior.from(parent)
        // Set before the callback is added, so the callback does not see this initial change.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        setBottomSheetCallBack()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState) as BottomSheetDialog
    }

    private fun setBottomSheetCallBack() {
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Any state other than expanded or dragging hides the sheet and dismisses it shortly after
                if (newState != BottomSheetBehavior.STATE_EXPANDED && newState != BottomSheetBehavior.STATE_DRAGGING) {
                    // Example: a drag released partway reports STATE_SETTLING, which is neither
                    // kept state, so the sheet is hidden from that point.
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    lifecycleScope.launch {
                        // Gives the hide transition time to run before the fragment is dismissed;
                        // a sheet in the background is dismissed when it resumes, a destroyed one
                        // not at all.
                        delay(350)
                        whenResumed { dismiss() }
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    fun getScreenHeight(): Int {
        // Reads system resources rather than this fragment's context, so it returns the display
        // height in pixels.
        return Resources.getSystem().displayMetrics.heightPixels
    }

    fun makeNotDraggable() {
        // Needs onViewCreated to have run first, because it uses the lateinit behavior.
        bottomSheetBehavior.isDraggable = false
    }

}
