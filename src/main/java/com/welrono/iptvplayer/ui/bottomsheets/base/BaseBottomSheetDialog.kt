package com.welrono.iptvplayer.ui.bottomsheets.base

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

/**
 * Any state other than expanded or dragging hides the sheet and then dismisses it.
 */
open class BaseBottomSheetDialog: BottomSheetDialogFragment() {
    lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    private fun setBottomSheetCallBack() {
        bottomSheetBehavior.addBottomSheetCallback(
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Any state other than expanded or dragging hides and dismisses the sheet
                    if (newState != BottomSheetBehavior.STATE_EXPANDED &&
                        newState != BottomSheetBehavior.STATE_DRAGGING
                    ) {
                        // Hiding before the delayed dismiss() lets the sheet slide out before the
                        // dialog is removed 350 ms later, or on resume when it went to the
                        // background meanwhile; a destroyed sheet is not dismissed.
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                        lifecycleScope.launch {
                            delay(350)
                            whenResumed { dismiss() }
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            }
        )
    }

    /**
     * Only valid after onViewCreated has assigned bottomSheetBehavior; earlier calls hit the
     * uninitialized lateinit.
     */
    fun makeNotDraggable() {
        bottomSheetBehavior.isDraggable = false
    }

    /**
     * Full display height in pixels, taken from system resources rather than from this window.
     */
    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState) as BottomSheetDialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The behavior belongs to the parent container that BottomSheetDialog wraps the content
        // in, which only exists once the view is attached.
        bottomSheetBehavior = BottomSheetBehavior.from(view.parent as View)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        setBottomSheetCallBack()
    }
}
