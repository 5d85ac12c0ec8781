/*
 * Adapts a plain function into a LiveData Observer that forwards each value to that function. It
 * counts as equal to any Observer that is also a FunctionAdapter wrapping the same function, and
 * its hash comes from that function too.
 */
package org.velvitia.kiosk

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class MainActivityObserverAdapter(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
                this.functionDelegate == other.functionDelegate

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int =
        functionDelegate.hashCode()

    override fun onChanged(value: Any?) {
        function(value)
    }
}
