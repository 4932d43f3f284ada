/*
 * Lists where the payment screen can go next, each wrapped in a NavigationEvent; the data classes
 * compare by value, and UpiCollectScreen carries nothing.
 */
package navigation

import core.NavigationDestination
import state.PaymentState

data class NavigationEvent(val destination: NavigationDestination)

data class ErrorScreen(val message: String) : NavigationDestination

data class IntentApp(val url: String, val app: String) : NavigationDestination

data class RedirectScreen(val url: String, val paymentState: PaymentState) : NavigationDestination

data class ResultScreen(val body: String?) : NavigationDestination

object UpiCollectScreen : NavigationDestination
