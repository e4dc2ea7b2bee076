/*
 * A horizontal strip laid out in code: a thumbnail, then a title above a description. The
 * countdown runs on a main-looper Handler. startCountdown cancels any pending tick, sets
 * remainingSeconds and runs tick at once. tick reposts itself each second, passing every value to
 * the registered listener, and stops once the count passes zero; stopCountdown only removes the
 * pending tick.
 */
package com.valrebex.player.controls

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The continuous-play popup: the next video's thumbnail and title, and a description that its
 * owner rewrites on each second of the countdown before the next video starts.
 */
class ContinuousPopupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val thumbnailImageView = ImageView(context)
    private val titleTextView = TextView(context)
    val descriptionTextView = TextView(context)

    var title: String?
        get() = titleTextView.text?.toString()
        set(value) {
            titleTextView.text = value
        }

    private var onRemainingTimeUpdated: ((Int) -> Unit)? = null
    private var remainingSeconds = 0
    private val countdownHandler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            onRemainingTimeUpdated?.invoke(remainingSeconds)
            // Post-decrement: startCountdown(3) reports 3, 2, 1 and 0 about a second apart and
            // stops with remainingSeconds at -1, while startCountdown(0) reports only 0.
            if (remainingSeconds-- > 0) countdownHandler.postDelayed(this, 1000)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.argb(0xCC, 0, 0, 0))
        // Sizes are dp times density, truncated: at density 2 the padding is 16 px and the
        // thumbnail 192 by 108 px, a 16:9 box.
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(thumbnailImageView, LayoutParams((96 * resources.displayMetrics.density).toInt(),
            (54 * resources.displayMetrics.density).toInt()))
        val texts = LinearLayout(context).apply { orientation = VERTICAL; setPadding(padding, 0, 0, 0) }
        titleTextView.setTextColor(Color.WHITE)
        descriptionTextView.setTextColor(Color.LTGRAY)
        texts.addView(titleTextView)
        texts.addView(descriptionTextView)
        addView(texts)
    }

    fun setOnRemainingTimeUpdatedListener(listener: (Int) -> Unit) {
        onRemainingTimeUpdated = listener
    }

    /** Counts [seconds] down to 0, telling the listener once a second. */
    fun startCountdown(seconds: Int) {
        // Removing first keeps two countdowns from ticking at once.
        countdownHandler.removeCallbacks(tick)
        remainingSeconds = seconds
        tick.run()
    }

    fun stopCountdown() {
        countdownHandler.removeCallbacks(tick)
    }
}
