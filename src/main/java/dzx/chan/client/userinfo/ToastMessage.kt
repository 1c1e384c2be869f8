/*
 * Describes a toast to show as a sealed set of variants, each fixing a ToastType and a default
 * display time that grows with severity: 3000 ms for info and success, 4000 for warning, 5000 for
 * error and zero for none. Because the hierarchy is sealed, a when over ToastMessage can cover all
 * five variants without an else branch.
 */
package dzx.chan.client.userinfo

import com.dokar.sonner.ToastType
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

sealed class ToastMessage {
    abstract val message: String
    abstract val type: ToastType
    abstract val duration: Duration

    data class InfoMessage(
        override val message: String,
        override val type: ToastType = ToastType.Info,
        override val duration: Duration = 3000.milliseconds
    ) : ToastMessage() {
        /**
         * Replaces the generated data-class text so the printed prefix is the short variant name,
         * e.g. Info(message=hi, ...).
         */
        override fun toString(): String = "Info(message=$message, type=$type, duration=$duration)"
    }
    
    data class SuccessMessage(
        override val message: String,
        override val type: ToastType = ToastType.Success,
        override val duration: Duration = 3000.milliseconds
    ) : ToastMessage() {
        override fun toString(): String = "Success(message=$message, type=$type, duration=$duration)"
    }
    
    data class WarningMessage(
        override val message: String,
        override val type: ToastType = ToastType.Warning,
        override val duration: Duration = 4000.milliseconds
    ) : ToastMessage() {
        override fun toString(): String = "Warning(message=$message, type=$type, duration=$duration)"
    }
    
    data class ErrorMessage(
        override val message: String,
        override val type: ToastType = ToastType.Error,
        override val duration: Duration = 5000.milliseconds
    ) : ToastMessage() {
        override fun toString(): String = "Error(message=$message, type=$type, duration=$duration)"
    }
    
    /**
     * Every parameter has a default, so NoneMessage() builds an empty toast with Normal type and
     * zero duration.
     */
    data class NoneMessage(
        override val message: String = "",
        override val type: ToastType = ToastType.Normal,
        override val duration: Duration = 0.milliseconds
    ) : ToastMessage() {
        override fun toString(): String = "None(message=$message, type=$type, duration=$duration)"
    }
}
