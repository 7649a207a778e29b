package compose.mask

import androidx.compose.ui.Modifier
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.isAccessible

object ComposeReflectionUtils {

    /**
     * Get a property value from a modifier instance.
     * The property may be private, so it is made accessible via reflection first.
     */
    fun getPropertyValue(instance: Modifier, propertyName: String): Any? {
        // Throws when no member has that name. The caller catches this per modifier.
        val property = instance::class.members.first { it.name == propertyName } as KProperty1<Any, *>
        property.isAccessible = true
        return property.get(instance)
    }

    fun makeFieldAccessible(fieldName: String) {
        // Any failure, such as the class not being present, is swallowed, so this never throws.
        runCatching {
            val cls = Class.forName("androidx.compose.foundation.BackgroundElement")
            cls.getDeclaredField(fieldName).apply { isAccessible = true }
        }
    }
}
