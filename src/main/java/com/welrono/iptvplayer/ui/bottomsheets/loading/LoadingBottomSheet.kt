/*
 * Shows a full-screen, non-draggable loading sheet whose progress bar creeps upward at random
 * intervals until it reaches at least 85. It builds on the base sheet, whose onViewCreated sets up
 * the bottom sheet behavior used here. A delayed dismissal that finds the state already saved sets
 * isDismiss to false, and onResume then dismisses the sheet.
 */
package com.welrono.iptvplayer.ui.bottomsheets.loading

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.welrono.iptvplayer.R
import com.welrono.iptvplayer.ui.bottomsheets.base.BaseBottomSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoadingBottomSheet : BaseBottomSheetDialog() {

    private var progressBar: ProgressBar? = null
    /**
     * False only while a dismissal is waiting for the next onResume.
     */
    private var isDismiss = true

    private val TAG = "UI_STATE"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.loading_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run first, since makeNotDraggable needs the behavior the base class sets here.
        super.onViewCreated(view, savedInstanceState)
        makeNotDraggable()
        setFullScreen()
        requestPLibSettings()
        initProgressBarView()
        updateProgressBarInLoopAfterDelay()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setFullScreen() {
        val loadingUI = view?.findViewById<ConstraintLayout>(R.id.loadingUI)
        loadingUI?.minHeight = screenHeight
    }

    private fun requestPLibSettings() {

    }

    private fun initProgressBarView() {
        progressBar = view?.findViewById(R.id.progressIndicator)
        progressBar?.setProgress(0, true)
    }

    private fun updateProgressBarInLoopAfterDelay() {
        CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                // Progress is read as 0 when the bar is missing; the loop ends once it reaches 85.
                if(progressBar?.progress ?: 0 >= 85) {
                    break
                }
                // Each step waits 0.5 to 2.5 seconds and then adds 10 to 30, so from 70 a step of
                // 20 gives 90 and the loop stops above 85.
                delay((500..2500).random().toLong())
                val randomValue = (10..30).random()
                progressBar?.let {
                    it.setProgress(it.progress + randomValue, true)
                }
            }
        }
    }

    private fun completeProgress() {
        progressBar?.setProgress(100, true)
    }


    override fun onResume() {
        // Completes a dismissal deferred by dismissAfterDelay.
        if(!isDismiss) {
            dismiss()
        }

        super.onResume()
    }

    private fun dismissAfterDelay(){
        CoroutineScope(Dispatchers.Main).launch {
            delay(1500)
            Log.d("requestPLibSettingsAndroid", "dismissDelay")
            // Fragments cannot be dismissed this way after state is saved, so the dismissal is
            // deferred to onResume instead.
            if(!isStateSaved) {
                Log.d("requestPLibSettingsAndroid", "dismissAfterDelay")
                dismiss()
                return@launch
            }
            isDismiss = false
        }
    }
}
