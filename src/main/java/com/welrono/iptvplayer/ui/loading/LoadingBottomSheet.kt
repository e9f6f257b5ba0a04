/*
 * Full-screen loading sheet that shows a progress bar with random advances while a settings
 * request runs, and closes itself once the request returns. On view creation it marks the loading
 * screen as shown, locks dragging, stretches the layout, starts the request and starts the
 * progress loop. Either listener callback fills the bar and schedules dismissal. If the fragment's
 * state is already saved when that fires, isDismiss is cleared and onResume dismisses instead.
 */
package com.welrono.iptvplayer.ui.loading

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.welrono.iptvplayer.R
import com.welrono.iptvplayer.singleton.Singleton
import com.welrono.iptvplayer.ui.baseBottomSheetDialog.BaseBottomSheetDialog
import com.pentaloop.plib.PLibMCAApi
import com.pentaloop.plib.interfaces.SettingsServerResponseListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoadingBottomSheet : BaseBottomSheetDialog() {

    var progressBar: ProgressBar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.loading_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run first: it assigns the behavior that makeNotDraggable uses.
        super.onViewCreated(view, savedInstanceState)
        Singleton.isLoadingScreenOnScreen.postValue(true)
        makeNotDraggable()
        setFullScreen()
        // The listener reaches progressBar only through safe calls, so a response that arrives
        // before initProgressBarView leaves the bar unfilled without failing.
        requestPLibSettings()
        initProgressBarView()
        updateProgressBarInLoopAfterDelay()
    }

    private fun initProgressBarView(){
        progressBar = view?.findViewById(R.id.progressIndicator)
        progressBar?.setProgress(0, true)
    }

    private fun updateProgressBarInLoopAfterDelay(){
        // This scope is not tied to the fragment's lifecycle, so the loop is not cancelled with
        // the view.
        CoroutineScope(Dispatchers.Main).launch {
            // Elvis binds tighter than the comparison. Example: steps of 30 reach 90 in three
            // passes, while steps of 10 need nine passes.
            while (progressBar?.progress ?: 0 < 85) {
                // Each pass waits a random 0.5 to 2.5 seconds, bounds inclusive.
                delay((500..2500).random().toLong())
                val randomValue = (10..30).random()
                progressBar?.setProgress(
                    (progressBar?.progress ?: 0) + randomValue,
                    true
                )
            }
        }
    }

    private fun completeProgress(){
        progressBar?.setProgress(100, true)
    }

    val TAG = "UI_STATE"
    /**
     * True means no dismissal is pending; false means one was deferred to onResume.
     */
    var isDismiss = true
    override fun onResume() {
        // Runs before super.onResume, so a deferred dismissal happens as soon as the sheet returns
        // to the foreground.
        if (this.isDismiss == false){
            dismiss()
        }
        super.onResume()
    }

    private fun requestPLibSettings(){
        // Both callbacks act the same way, so a failed request closes the sheet just as a
        // successful one does.
        PLibMCAApi.getMCAAppSettings(requireActivity() , "com.welrono.iptvplayer.new",
            "1.3.11", object : SettingsServerResponseListener {
                override fun onErrorResponse(exception: Exception?) {
                    Log.d("requestPLibSettingsAndroid", "onError: $exception")
                    completeProgress()
                    dismissAfterDelay()
                }

                override fun onSuccessResponse(body: String?, from: String?) {
                    Log.d("requestPLibSettingsAndroid", "onSuccess: $body")
                    completeProgress()
                    dismissAfterDelay()
                }

            }
        )
    }

    private fun dismissAfterDelay(){
        // Scoped to this sheet, so a sheet destroyed before the delay ends is not dismissed again.
        lifecycleScope.launch {
            delay(1500)
            Log.d("requestPLibSettingsAndroid", "dismissDelay")
            // Calling dismiss() after the state is saved throws IllegalStateException, so that
            // case sets the flag instead.
            if (isStateSaved == false) {
                Log.d("requestPLibSettingsAndroid", "dismissAfterDelay")
                dismiss()
            }else{
                // State already saved: dismiss on the next resume instead
                isDismiss = false
            }
        }
    }

    private fun setFullScreen() {
        val loadingUI = view?.findViewById<ConstraintLayout>(R.id.loadingUI)
        // Sets the layout's minimum height to the display height, so the content covers at least
        // the full screen.
        loadingUI?.minHeight = getScreenHeight()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the true posted in onViewCreated.
        Singleton.isLoadingScreenOnScreen.postValue(false)
    }

}
