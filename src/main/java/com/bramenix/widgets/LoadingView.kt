/*
 * Builds its children in code: init stacks the ProgressBar over the text view, centred. The
 * (Context, AttributeSet) constructor is the one that layout inflation calls, and setLoadingText
 * changes only the text.
 */
package com.bramenix.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A progress spinner with a text under it. */
class LoadingView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val textView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(ProgressBar(context))
        addView(textView)
    }

    fun setLoadingText(text: String) {
        textView.text = text
    }
}
