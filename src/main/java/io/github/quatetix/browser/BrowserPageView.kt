package io.github.quatetix.browser

import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.webkit.WebView

/** Keeps page long-press selection and Android's system context menu mutually exclusive. */
class BrowserPageView(context: Context) : WebView(context) {

    /** Invalidate asynchronous messages from an older press. */
    internal var gestureEpoch = 0L
        private set
    /**
     * True from ACTION_DOWN until a terminal event or cancelContextPress. It decides whether a
     * menu must wait for release.
     */
    private var down = false
    private var suppressRelease = false
    private var afterRelease: (() -> Unit)? = null
    private var lastTouch: MotionEvent? = null

    /**
     * Whether Android should show Aurora's pull target.
     *
     * If a long-press choice is pending, touch events are intentionally swallowed until the
     * single post-release reveal is delivered, so no pull is reported meanwhile.
     */
    fun canPullRefresh(): Boolean = !canScrollVertically(-1) && !suppressRelease

    /**
     * Surface a synchronous Android menu only after its releasing gesture has ended.
     * Without a press in progress, reveal it on the next frame unless a newer press began.
     */
    fun contextAfterRelease(show: () -> Unit) {
        // Captured before posting, so an ACTION_DOWN in the meantime drops this reveal.
        val epoch = gestureEpoch
        if (!down) {
            post {
                if (epoch == gestureEpoch) show()
            }
            return
        }

        afterRelease = show
        // From here every touch event is consumed until UP or CANCEL arrives, and pull refresh
        // stays off.
        suppressRelease = true
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val terminal =
            event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL

        if (suppressRelease) {
            if (terminal) {
                // WebView sees the release as a cancel, so the held press ends without a click or
                // a selection change.
                val cancel = MotionEvent.obtain(event).also { it.action = MotionEvent.ACTION_CANCEL }
                super.onTouchEvent(cancel)
                cancel.recycle()
                super.cancelLongPress()
                val request = afterRelease
                // From API 33, an UP carrying FLAG_CANCELED is an abandoned gesture and gets no
                // reveal.
                val released =
                    event.actionMasked == MotionEvent.ACTION_UP &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            event.flags and MotionEvent.FLAG_CANCELED == 0)
                // A completed release keeps the epoch, so the reveal posted below still matches
                // unless a new press starts first.
                cancelContextPress(invalidate = !released)
                val reveal = gestureEpoch
                if (released && request != null) {
                    post {
                        if (reveal == gestureEpoch) request()
                    }
                }
            }
            return true
        }

        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Bumping here invalidates any reveal still queued from an earlier press.
            gestureEpoch += 1
            down = true
        }
        lastTouch?.recycle()
        lastTouch = MotionEvent.obtain(event)
        val handled = super.onTouchEvent(event)

        if (terminal) {
            val request = afterRelease
            val released =
                event.actionMasked == MotionEvent.ACTION_UP &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        event.flags and MotionEvent.FLAG_CANCELED == 0)
            // Invalidate an abandoned press, but keep the epoch after a completed release.
            cancelContextPress(invalidate = !released)
            val reveal = gestureEpoch
            if (released && request != null) {
                post {
                    if (reveal == gestureEpoch) request()
                }
            }
        }
        return handled
    }

    /** Invalidate a context press after obscuring or replacing this view. */
    fun cancelContextPress(invalidate: Boolean = true) {
        if (invalidate) gestureEpoch += 1
        down = false
        suppressRelease = false
        afterRelease = null
        lastTouch?.recycle()
        lastTouch = null
    }

    override fun onDetachedFromWindow() {
        // Bumps the epoch so a reveal queued before detaching never runs.
        cancelContextPress()
        super.onDetachedFromWindow()
    }
}
