package ir.calvitix.safirmehr

import android.webkit.ValueCallback

/**
 * What UpdateDialog runs when its dialog is dismissed or cancelled.
 */
typealias DismissCallback = () -> Unit

/**
 * The callback handed to evaluateJavascript when the script's result is not needed.
 */
class IgnoreResultCallback(private val id: Int) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {}
}
